/*
 * Drains an input stream line by line on its own thread. Each line is appended to an optional
 * output file and passed to ScanLogger under the scan id, and the stream is closed at the end.
 */
package com.sydanor.discoveryagentclient;

import ch.qos.logback.classic.Logger;

import com.sydanor.discoveryagentclient.scanLogs.ScanLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

class StreamConsumer extends Thread {
	public static final String AN_ERROR_OCCURRED_WHILE_PROCESSING = "An error occurred while processing";

	final InputStream is;
	final String type;
	final String scanId;
	final File outputFile;
	
	private static Logger logger = (Logger) org.slf4j.LoggerFactory.getLogger(StreamConsumer.class);

	StreamConsumer(InputStream is, String type, String scanId,
			File outputFile) {
		this.is = is;
		this.type = type;
		this.scanId = scanId;
		this.outputFile = outputFile;
	}

	@Override
	public void run() {
		PrintWriter out = null;
		try (InputStreamReader isr = new InputStreamReader(is);BufferedReader br = new BufferedReader(isr)){
			Thread.currentThread().setName("StreamConsumer");
			String line = null;

			while ((line = br.readLine()) != null) {
				try {
					if (outputFile != null) {
						// The file is opened and closed for every line, so each line is on disk
						// before the next read. A write failure is logged and the line is still
						// sent to the scan log.
						out = new PrintWriter(new BufferedWriter(new FileWriter(outputFile, true)));
						out.println(line);
						out.close();
					}

				} catch (IOException ioe) {
					logger.error(AN_ERROR_OCCURRED_WHILE_PROCESSING, ioe);
				}

				// Without a scan id, lines go only to the file, or nowhere if there is no file
				// either.
				if (scanId != null) {
					ScanLogger.getInstance().log(scanId, line);
				}
			}

		} catch (IOException ioe) {
			logger.error(AN_ERROR_OCCURRED_WHILE_PROCESSING, ioe);
		}finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					logger.error(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
				}
			}
		}
	}
}

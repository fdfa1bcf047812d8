/*
 * A single background thread forwards scan log entries to the server one by one, in the order they
 * were queued. getInstance creates it lazily with double-checked locking on the volatile field,
 * and the constructor starts the thread. Callers of log never wait on the network.
 */
package com.sydanor.discoveryagentclient.scanLogs;

import ch.qos.logback.classic.Logger;

import com.sydanor.discoveryagentclient.ClientUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ScanLogger extends Thread {

	public static volatile ScanLogger scanLoggerInstance = null;
	private static BlockingQueue<ScanLog> queue = null;
	private static Logger logger = (Logger) org.slf4j.LoggerFactory.getLogger(ScanLogger.class);

	private ScanLogger() {
		// The queue is assigned before start(), so run never takes from a null queue.
		queue = new LinkedBlockingQueue<>();
		start();
	}

	public static ScanLogger getInstance() {

		if (scanLoggerInstance == null) {
			synchronized (ScanLogger.class) {
				if (scanLoggerInstance == null) {
					scanLoggerInstance = new ScanLogger();
				}

			}
		}
		return scanLoggerInstance;
	}

	public void log(String scanId, String log) {
		// Entries with a null scan id or text are printed to the console and dropped.
		if (scanId == null || log == null) {
			System.out.println("Error, Invalid log " + scanId + " " + log);
			return;
		}
		// The linked queue is unbounded, so add never blocks the caller.
		queue.add(new ScanLog(scanId, log));
	}

	@Override
	public void run() {
		Thread.currentThread().setName("ScanLogger");

		// The loop never ends; an interrupt is only logged, and waiting resumes.
		while (true) {
			try {

				ScanLog scanLog = queue.take();
				// Each entry is sent with the session id current at send time, not at queue time.
				ClientUtils.sendScanLogToServer(ClientUtils.getSessionId(), scanLog);

			} catch (InterruptedException e) {
				logger.error("An error occurred while processing", e);
			}

		}

	}

}

/*
 * Runs one command over a Telnet session that TelnetMachineLogin has already logged in, and
 * returns the text printed between the echoed command line and the next shell prompt.
 * runCommand(String) hands the work to a worker instance built with the command, sharing the
 * TelnetMachine and debug buffer, and waits at most five seconds. The worker writes the command,
 * reads until the output ends with the recorded prompt, and strips the first and last lines.
 */
package com.sydanor.discoveryagentclient.telnetfacade;

import com.sydanor.discoveryagentclient.ClientLogger;

import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TelnetMachineRunCommand implements Callable<String> {
    private static final String CLASSNAME = TelnetMachineRunCommand.class.getSimpleName();
    private static final ClientLogger logger = ClientLogger.getLogger();

    public static final String AN_ERROR_OCCURRED_WHILE_PROCESSING = "An error occurred while processing";

    private final TelnetMachine telnetMachine;
    private String command;
    private final boolean isDebug;
    private StringBuffer debugStringBuffer;

    /**
     * The caller's instance leaves the command field unset; the command is passed to
     * runCommand(String) instead.
     */
    public TelnetMachineRunCommand(TelnetMachine telnetMachine, boolean isDebug) {
        this.telnetMachine = telnetMachine;
        this.isDebug = isDebug;
        if (isDebug) {
            debugStringBuffer = new StringBuffer();
        }
    }

    public TelnetMachineRunCommand(TelnetMachine telnetMachine, String command, boolean isDebug, StringBuffer debugStringBuffer) {
        this.telnetMachine = telnetMachine;
        this.command = command;
        this.isDebug = isDebug;
        this.debugStringBuffer = debugStringBuffer;
    }

    @Override
    public String call() {
        return runCommand();
    }

    private String runCommand() {
        try {
            // The streams are fetched again from the client, replacing the wrappers set during
            // login.
            telnetMachine.inputStream = telnetMachine.telnetClient.getInputStream();
            telnetMachine.printStream = new PrintStream(telnetMachine.telnetClient.getOutputStream());
            write(command);
            String output = readFromInputStream(telnetMachine.prompt);
            if (output != null) {
                // For example, 'ls\r\na\r\nb\r\nuser@box:~$' gives the text between the first and
                // last newline, trimmed to 'a\r\nb'. With one newline or none, the result is
                // empty.
                output = output.contains("\n") ? output.substring(output.indexOf("\n"), output.lastIndexOf("\n")).trim() : "";
            }
            return output;

        } catch (Exception e) {
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
        }

        return null;
    }

    public String readFromInputStream(String pattern) {
        try {
            if (isDebug && debugStringBuffer == null) {
                debugStringBuffer = new StringBuffer();
            }
            // A null or empty recorded prompt throws here, and the read returns null. The output
            // must end with exactly the recorded prompt, so a changed prompt keeps the read going
            // until end of stream or the caller's timeout.
            char lastChar = pattern.charAt(pattern.length() - 1);
            StringBuilder sb = new StringBuilder();
            char ch = (char) telnetMachine.inputStream.read();
            while (true) {
                if (ch == (char) -1) return null; // end of stream: the server closed the connection
                sb.append(ch);
                if (isDebug) {
                    debugStringBuffer.append(ch);
                }
                if (ch == lastChar && sb.toString().endsWith(pattern)) {
                    return sb.toString();
                }
                ch = (char) telnetMachine.inputStream.read();
            }
        } catch (Exception e) {
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
        }

        return null;
    }

    public void write(String value) {
        try {
            telnetMachine.printStream.println(value);
            telnetMachine.printStream.flush();
        } catch (Exception e) {
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
        }
    }

    public String runCommand(String command) {
        logger.logInfo(CLASSNAME, "Going to run command " + command + " on " + telnetMachine.host + " using telnet");
        ExecutorService service = Executors.newSingleThreadExecutor();
        int commandTimeoutInSeconds = 5;
        try {
            // The worker shares this instance's debug buffer so that the finally block below can
            // log the worker's console output.
            Future<String> f = service.submit(new TelnetMachineRunCommand(telnetMachine, command, isDebug, debugStringBuffer));
            return f.get(commandTimeoutInSeconds, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            logger.logInfo(CLASSNAME, "Could not run command within 5 seconds");
            try {
                telnetMachine.inputStream.close();
                telnetMachine.printStream.close();
            } catch (Exception e2) {
                logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e2);
            }
            return null;
        } catch (Exception e) {
            logger.logInfo(CLASSNAME, "Exception happened while running command");
            try {
                telnetMachine.inputStream.close();
                telnetMachine.printStream.close();
            } catch (Exception e2) {
                logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e2);
            }
            return null;
        } finally {
            service.shutdown();
            if (isDebug && debugStringBuffer != null) {
                logger.logInfo(CLASSNAME, "Telnet host " + telnetMachine.host + " console output is " + debugStringBuffer);
            }
        }
    }
}

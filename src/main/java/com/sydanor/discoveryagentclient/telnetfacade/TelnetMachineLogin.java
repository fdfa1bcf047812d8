/*
 * Logs in to a Telnet host by reading server output one character at a time until a username
 * prompt, a password prompt and then a shell prompt appear. It answers the first two prompts with
 * the stored username and password. login runs this dialogue on a worker thread through a second
 * instance that shares the same TelnetMachine and debug buffer, and gives up after five seconds.
 * The TelnetMachine carries the client, both streams, the recorded prompt and the connected flag
 * between this class, its callers and TelnetMachineRunCommand.
 */
package com.sydanor.discoveryagentclient.telnetfacade;

import com.sydanor.discoveryagentclient.ClientLogger;

import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.net.telnet.TelnetClient;

public class TelnetMachineLogin implements Callable<TelnetMachine> {
    private static final String CLASSNAME = TelnetMachineLogin.class.getSimpleName();
    private static final ClientLogger logger = ClientLogger.getLogger();

    public static final String AN_ERROR_OCCURRED_WHILE_PROCESSING = "An error occurred while processing";

    private TelnetMachine telnetMachine;
    private final boolean isDebug;
    /**
     * StringBuffer is synchronized, which suits the worker thread appending to it while login's
     * finally block reads it on the calling thread.
     */
    private StringBuffer debugStringBuffer;

    /**
     * Used for the worker instance, so its console output goes into the caller's buffer. When
     * debugging, a null buffer is created on the first read.
     */
    public TelnetMachineLogin(TelnetMachine telnetMachine, boolean isDebug, StringBuffer debugStringBuffer) {
        this.telnetMachine = telnetMachine;
        this.isDebug = isDebug;
        this.debugStringBuffer = debugStringBuffer;
    }

    public TelnetMachineLogin(TelnetMachine telnetMachine, boolean isDebug) {
        this.telnetMachine = telnetMachine;
        this.isDebug = isDebug;
        if (isDebug) {
            debugStringBuffer = new StringBuffer();
        }
    }

    @Override
    public TelnetMachine call() {
        boolean isConnected = connect();
        telnetMachine.setIsConnected(isConnected);
        return telnetMachine;
    }

    private boolean connect() {
        try {
            telnetMachine.telnetClient = new TelnetClient();
            // The 10-second connect timeout is longer than login's 5-second wait. A slow connect
            // therefore ends in login's timeout path before the streams are assigned.
            telnetMachine.telnetClient.setConnectTimeout(10000);
            telnetMachine.telnetClient.connect(telnetMachine.host, telnetMachine.port);

            telnetMachine.inputStream = telnetMachine.telnetClient.getInputStream();
            telnetMachine.printStream = new PrintStream(telnetMachine.telnetClient.getOutputStream());

            String readerOut;

            String[] userNamePatterns = new String[]{"login:", "Username:"};
            // The username and password read results are ignored, so only the final prompt read
            // decides success.
            readFromInputStream(userNamePatterns, false);
            write(telnetMachine.username);

            String[] passwordPatterns = new String[]{"Password:", "password:"};
            readFromInputStream(passwordPatterns, false);
            write(telnetMachine.password);

            String[] promptPatterns = new String[]{"$", "#", ">"};
            // The prompt patterns are single characters, so the first '$', '#' or '>' after the
            // password ends the read, and the line containing it becomes telnetMachine.prompt.
            readerOut = readFromInputStream(promptPatterns, true);
            if (readerOut == null) {
                return false;
            }

        } catch (IOException e) {
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
            return false;
        }

        return true;
    }

    public String readFromInputStream(String[] patterns, boolean recordPattern) {
        try {
            if (isDebug && debugStringBuffer == null) {
                debugStringBuffer = new StringBuffer();
            }
            StringBuilder sb = new StringBuilder();
            boolean characterMatches = false;
            // read returns -1 at end of stream, which the char cast turns into 0xFFFF; the loop
            // compares against the same cast value.
            char ch = (char) telnetMachine.inputStream.read();
            while (true) {
                if (ch == (char) -1) return null; // end of stream: the server closed the connection
                sb.append(ch);
                if (isDebug) {
                    debugStringBuffer.append(ch);
                }
                // The last-character test gates the costlier endsWith scan. For example, login:
                // and Username: both end in ':', so 'host login:' is checked only when ':'
                // arrives, and it matches then.
                for (String thisPattern : patterns) {
                    char lastPatternChar = thisPattern.charAt(thisPattern.length() - 1);
                    if (ch == lastPatternChar) {
                        characterMatches = true;
                        break;
                    }
                }
                if (characterMatches) {
                    for (String pattern : patterns) {
                        if (sb.toString().endsWith(pattern)) {
                            if (recordPattern) {
                                telnetMachine.prompt = extractInlinePrompt(sb.toString());
                            }
                            return sb.toString();
                        }
                    }
                }
                characterMatches = false;
                ch = (char) telnetMachine.inputStream.read();
            }
        } catch (Exception e) {
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
        }

        return null;
    }

    private String extractInlinePrompt(String string) {
        // Keeps the text after the last newline; for example, 'Welcome\r\nuser@box:~$' gives
        // 'user@box:~$'.
        return string.split("\n")[(string.split("\n").length) - 1];
    }

    public void write(String value) {
        try {
            // println appends the platform line separator. PrintStream signals write errors
            // through checkError instead of throwing, so failures seldom reach this catch.
            telnetMachine.printStream.println(value);
            telnetMachine.printStream.flush();
        } catch (Exception e) {
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
        }
    }

    public TelnetMachine login() {
        logger.logInfo(CLASSNAME, "Going to try login on " + telnetMachine.host + " using telnet");
        ExecutorService service = Executors.newSingleThreadExecutor();
        int credentialTryingTimeInSeconds = 5;
        try {
            // A fresh instance runs the dialogue while sharing telnetMachine and the debug buffer.
            // call returns that same machine, so the assignment keeps the reference unchanged.
            Future<TelnetMachine> f = service.submit(new TelnetMachineLogin(telnetMachine, isDebug, debugStringBuffer));
            telnetMachine = f.get(credentialTryingTimeInSeconds, TimeUnit.SECONDS);
            return telnetMachine;
        } catch (TimeoutException e) {
            logger.logInfo(CLASSNAME, "Could not validate credential within 5 seconds");
            try {
                telnetMachine.inputStream.close();
                telnetMachine.printStream.close();
            } catch (Exception e2) {
                logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e2);
            }
            return telnetMachine;
        } catch (Exception e) {
            logger.logInfo(CLASSNAME, "Exception happened while checking credential");
            try {
                telnetMachine.inputStream.close();
                telnetMachine.printStream.close();
            } catch (Exception e2) {
                logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e2);
            }
            return telnetMachine;
        } finally {
            service.shutdown();
            if (isDebug && debugStringBuffer != null) {
                logger.logInfo(CLASSNAME, "Telnet host " + telnetMachine.host + " console output is " + debugStringBuffer);
            }
        }
    }

    /**
     * Always returns false. Errors such as unset streams are only logged.
     */
    public Boolean close() {
        try {
            telnetMachine.inputStream.close();
            telnetMachine.printStream.close();
        } catch (Exception e) {
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
        }

        return false;
    }
}

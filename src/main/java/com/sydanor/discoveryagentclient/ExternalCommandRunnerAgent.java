/*
 * Starts external programs and reports their exit codes and output, in variants that differ in how
 * the command is split, where output goes and whether the wait is bounded. The
 * ProcessBuilder-based methods apply an optional working directory and KEY=VALUE environment
 * entries. They then drain stderr and stdout on two StreamConsumer threads, both given the same
 * output file. The runCommandAndGetOutputOld and runCommandArrayAndGetOutput wrappers create that
 * file under user.dir/temp, read it after a zero exit and delete it. The current
 * runCommandAndGetOutput overloads hand the command to CommandRunner with a WindowsCommandRunner
 * listener instead, and instances of this class are Callable tasks so that
 * runCommandAndGetOutputWithThreadPool can run them on a shared, lazily created fixed pool.
 */
package com.sydanor.discoveryagentclient;

import com.sydanor.discoveryagentclient.scanLogs.ScanLogger;
import com.sydanor.discoveryagentclient.sshfacade.CommandResult;
import com.sydanor.discoveryagentclient.windowsFacade.CommandRunner;
import com.sydanor.discoveryagentclient.windowsFacade.WindowsCommandRunner;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Each instance captures one command's arguments for call(), which forwards them unchanged to the
 * String overload of runCommandAndGetOutput.
 */
public class ExternalCommandRunnerAgent implements Callable<CommandResult> {
    private static final String CLASSNAME = "ExternalCommandRunner";
    private static final ClientLogger logger = ClientLogger.getLogger();
    public static final String AN_ERROR_OCCURRED_WHILE_PROCESSING = "An error occurred while processing";
    /**
     * Shared by every pooled call; it stays null until initializeThreadPool runs, either directly
     * or on the first runCommandAndGetOutputWithThreadPool call.
     */
    public static ExecutorService executorService=null;
    final String command;
    final String directory;
    final String[] envp;
    final long delayMilliSeconds;
    final long waitTimeoutInSeconds;
    final boolean isSpecialCommand;
    public ExternalCommandRunnerAgent(String command, String directory, String[] envp, long delayMilliSeconds, long waitTimeoutInSeconds,boolean isSpecialCommand) {
        this.command = command;
        this.directory = directory;
        this.envp = envp;
        this.delayMilliSeconds = delayMilliSeconds;
        this.waitTimeoutInSeconds = waitTimeoutInSeconds;
        this.isSpecialCommand=isSpecialCommand;
    }

    /**
     * Splits on runs of whitespace, so "ls  -l /tmp" becomes ["ls", "-l", "/tmp"] and no single
     * argument can contain a space. Null or blank commands throw IllegalArgumentException. A
     * waitTimeoutInSeconds of 0 waits without limit; any other value bounds the wait.
     */
    public static int runCommand(String command, String directory, String[] envp, String scanId, File outputFile, long waitTimeoutInSeconds) throws IOException, InterruptedException {
        if (command == null || command.trim().isEmpty()) {
            throw new IllegalArgumentException("Command must not be empty.");
        }
        // Split the command into arguments on whitespace
        String[] commandList = command.split("\\s+");
        // Use ProcessBuilder to run the command
        ProcessBuilder processBuilder = getProcessBuilder(directory, envp, commandList);
        // If the program cannot be launched, start() throws IOException, which propagates to the
        // caller.
        Process proc = processBuilder.start();

        // Handle error and output streams
        StreamConsumer errorGobbler = new StreamConsumer(proc.getErrorStream(), "ERROR", scanId, outputFile);
        StreamConsumer outputGobbler = new StreamConsumer(proc.getInputStream(), "OUTPUT", scanId, outputFile);
        // Each pipe is drained on its own thread, so a child that fills one pipe buffer is not
        // blocked while this thread waits for it to exit.
        errorGobbler.start();
        outputGobbler.start();
        // Closing the child's stdin gives it end-of-file at once, so a command that reads input
        // does not wait for data that will never come.
        proc.getOutputStream().close();
        // With no timeout, both readers are joined after exit so that the output file holds
        // everything the child wrote before the method returns.
        if(waitTimeoutInSeconds == 0){
            int exitValue = proc.waitFor();
            errorGobbler.join();
            outputGobbler.join();
            if (exitValue != 0) {
                logger.logInfo(CLASSNAME, "Error Running command , Exit Code : " + exitValue);
            }
            return exitValue;
        }else{
            boolean terminated =proc.waitFor(waitTimeoutInSeconds, TimeUnit.SECONDS);
            // On timeout the child is killed and awaited, which is why exitValue below cannot
            // throw; the reader threads are joined only on the normal-exit path.
            if (!terminated) {
                proc.destroyForcibly().waitFor(); // Kill the process if timed out
                logger.logInfo(CLASSNAME, "Process took more than "+waitTimeoutInSeconds+", So killed the process");
            } else {
                errorGobbler.join();
                outputGobbler.join();
            }
            // Get the exit code and log if there's an error
            int exitValue = proc.exitValue();
            if (exitValue != 0) {
                logger.logInfo(CLASSNAME, "Error Running command , Exit Code : " + exitValue);
            }
            return exitValue;
        }
    }

    /**
     * Builds the process without starting it. With a non-null envp, the current environment is
     * copied in first. Each entry is then split at its first '=' only, so "PATH=/a=b" sets PATH to
     * "/a=b"; entries without '=' are skipped, and later entries override earlier ones.
     */
    @SuppressWarnings("java:S106")
    private static ProcessBuilder getProcessBuilder(String directory, String[] envp, String[] commandList) {
        ProcessBuilder processBuilder = new ProcessBuilder();
        processBuilder.command(commandList);

        // Set the working directory if provided
        if (directory != null) {
            processBuilder.directory(new File(directory));
        }

        // Set environment variables if provided
        // Add additional environment variables if specified
        if (envp != null) {
            processBuilder.environment().putAll(System.getenv());  // Inherit current environment
            for (String env : envp) {
                String[] keyValue = env.split("=", 2);
                if (keyValue.length == 2) {
                    processBuilder.environment().put(keyValue[0], keyValue[1]);
                }
            }
        }
        return processBuilder;
    }

    /**
     * Takes the arguments already split, so each array element reaches the program as one
     * argument, and it always waits without a timeout. The envp entries are added to the builder's
     * default environment, using the same first-'=' split as getProcessBuilder.
     */
    @SuppressWarnings("java:S106")
    public static int runCommandArray(String[] command, String directory, String[] envp, String scanId, File outputFile) throws IOException, InterruptedException {

        logger.logInfo(CLASSNAME, "COMMAND is " + Arrays.toString(command) + " directory = " + directory);

        // Use ProcessBuilder to run the command
        ProcessBuilder processBuilder = new ProcessBuilder();
        processBuilder.command(command);

        // Set the working directory if provided
        if (directory != null) {
            processBuilder.directory(new File(directory));
        }

        // Set environment variables if provided
        // Add additional environment variables if specified
        if (envp != null) {
            for (String env : envp) {
                String[] keyValue = env.split("=", 2);
                if (keyValue.length == 2) {
                    processBuilder.environment().put(keyValue[0], keyValue[1]);
                }
            }
        }

        Process proc = processBuilder.start();

        // Handle error and output streams
        StreamConsumer errorGobbler = new StreamConsumer(proc.getErrorStream(), "ERROR", scanId, outputFile);
        StreamConsumer outputGobbler = new StreamConsumer(proc.getInputStream(), "OUTPUT", scanId, outputFile);
        errorGobbler.start();
        outputGobbler.start();
        proc.getOutputStream().close();

        // Wait for the command to finish processing
        int exitVal = proc.waitFor();
        errorGobbler.join();
        outputGobbler.join();
        // A nonzero exit is logged only when a scanId is given, to both the per-scan log and the
        // client log; the exit code is returned in every case.
        if (exitVal != 0) {
            if (scanId != null) {
                    ScanLogger.getInstance().log(scanId, "*********Error Running command************");
                logger.logInfo(CLASSNAME, "*********Error Running command ************\n");
            }
        }
        return exitVal;
    }

    /**
     * Runs a whitespace-split command and returns only its exit code. It returns -1 if the process
     * cannot start or the wait is interrupted.
     */
    public static  int runCommandAndGetExitCode( String command,String directory,String[] envp){
        try {
            String[] commandList= command.split("\\s+");
            // Use ProcessBuilder to run the command
            ProcessBuilder processBuilder = new ProcessBuilder();
            processBuilder.command(commandList);

            // Set the working directory if provided
            if (directory != null) {
                processBuilder.directory(new File(directory));
            }

            // Set environment variables if provided
            // Add additional environment variables if specified
            if (envp != null) {
                for (String env : envp) {
                    String[] keyValue = env.split("=", 2);
                    if (keyValue.length == 2) {
                        processBuilder.environment().put(keyValue[0], keyValue[1]);
                    }
                }
            }

            // With both streams discarded there is no pipe to fill, so no reader threads are
            // needed before waitFor.
            processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
            Process proc = processBuilder.start();

            // Wait for the command to finish processing
            return  proc.waitFor();
        } catch (IOException | InterruptedException e) {
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
        }
        return -1;
    }


    /**
     * Captures output through a fresh UUID-named .txt file under user.dir/temp. The file's text
     * goes into the result only when the exit code is 0, so output is null otherwise, and the
     * finally block deletes the file on every path.
     */
    public static CommandResult runCommandAndGetOutputOld(String command, String directory,String[] envp,long delayMilliSeconds,long waitTimeoutInSeconds) {

        long start = System.currentTimeMillis();
        File outputFile = null;
        // Stays -1 if runCommand throws before returning; this value is what the failure result
        // after the catch reports.
        int exitCode=-1;
        String output =null;
        try {
            String cwd = System.getProperty("user.dir") + File.separator + "temp";

            // Creates the temp folder on first use; later calls reuse it.
            if (!new File(cwd).exists()) {
                new File(cwd).mkdir();
            }
            String outputFileLocation = cwd + File.separator + ClientUtils.generateNewUUID() + ".txt";
            outputFile = new File(outputFileLocation);
            outputFile.createNewFile();

            exitCode= ExternalCommandRunnerAgent.runCommand(command, null, null, null, outputFile,waitTimeoutInSeconds);
            logger.logInfo(CLASSNAME, "Command Execution Completed , ExitCode " +exitCode);
            if (exitCode == 0) {

                // Optional pause before the file is read: delayMilliSeconds = 500 sleeps half a
                // second, while 0 or a negative value skips the sleep.
                if(delayMilliSeconds>0){
                    Thread.sleep(delayMilliSeconds);
                }

                // Read the output from the file
                output = ClientUtils.readFile(outputFile.getAbsolutePath());

                logger.logInfo(CLASSNAME, "Command execution took  (Old) "+ (System.currentTimeMillis() - start) +" ms");
                return new CommandResult(true, exitCode, output);
            }else{
                return new CommandResult(false, exitCode, output);
            }
        } catch ( IOException | InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // here for code further up the stack to see.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            logger.logError(CLASSNAME, "IOException:: Error executing command = " + e.getMessage());

        } finally {
            // Delete the temporary output file
            if (outputFile != null) {
                outputFile.delete();
            }
        }
        return new CommandResult(false, exitCode, null);
    }

    /**
     * The result object and a StringBuilder are given to the WindowsCommandRunner listener, and
     * that same object is returned after execute. It therefore holds whatever the listener
     * recorded, or the defaults (false, -1, null) if nothing was recorded.
     */
    public static CommandResult runCommandAndGetOutput(String command, String directory, String[] envp,
                                                       long delayMilliSeconds, long waitTimeoutInSeconds,boolean isSpecialCommand) {

        long start = System.currentTimeMillis();
        CommandResult commandResult = new CommandResult(false, -1, null);
        StringBuilder builder = new StringBuilder();
        WindowsCommandRunner windowsCommandRunner =  new WindowsCommandRunner(commandResult, builder);
        CommandRunner commandRunner = new CommandRunner();

        commandRunner.setCommandListener(windowsCommandRunner);
        // The timeout is converted to milliseconds, so 30 seconds becomes 30000; a null directory
        // is passed on as a null File.
        commandRunner.execute(command, envp, directory==null? null:new File(directory),waitTimeoutInSeconds *1000, isSpecialCommand);

        logger.logInfo(CLASSNAME, "Command execution took (New) "+ (System.currentTimeMillis() - start) +" ms");
        return commandResult;
    }

    /** As runCommandAndGetOutput above, with the command given as its arguments, each one passed whole. */
    public static CommandResult runCommandAndGetOutput(List<String> command, String directory, String[] envp,
                                                       long delayMilliSeconds, long waitTimeoutInSeconds,boolean isSpecialCommand) {
        CommandResult commandResult = new CommandResult(false, -1, null);
        CommandRunner commandRunner = new CommandRunner();
        commandRunner.setCommandListener(new WindowsCommandRunner(commandResult, new StringBuilder()));
        // Same flow as the String overload, but without the elapsed-time log line.
        commandRunner.execute(command, envp, directory==null? null:new File(directory),waitTimeoutInSeconds *1000, isSpecialCommand);
        return commandResult;
    }

    /**
     * Runs a command represented as a String array and captures its output.
     * The method executes the command, waits for it to complete, and then reads
     * the output from a temporary file, returning it along with the exit code.
     *
     * @param command The command to be executed, as a String array.
     * @param directory Not used; the command runs without a working directory override.
     * @param envp Not used; the command runs with the inherited environment.
     * @param delayMilliSeconds The delay in milliseconds after the command execution.
     * @return The command's output as a CommandResult object, which includes the
     *         exit code and the captured output.
     */

    public static CommandResult runCommandArrayAndGetOutput( String[] command,String directory,String[] envp,long delayMilliSeconds) {

        File outputFile = null;
        try {
            String cwd = System.getProperty("user.dir") + File.separator + "temp";

            if (!new File(cwd).exists()) {
                new File(cwd).mkdir();
            }
            String outputFileLocation = cwd + File.separator + ClientUtils.generateNewUUID() + ".txt";
            outputFile = new File(outputFileLocation);
            // Runs through runCommandArray with scanId null, so there is no timeout and a nonzero
            // exit is not logged there.
            int exitCode= ExternalCommandRunnerAgent.runCommandArray(command, null, null, null, outputFile);
            if (exitCode == 0) {
                if(delayMilliSeconds>0){
                    Thread.sleep(delayMilliSeconds);
                }

                // Read the output from the file
                String output = ClientUtils.readFile(outputFile.getAbsolutePath());
                return new CommandResult(true, exitCode, output);
            }
        } catch ( IOException | InterruptedException e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);

        } finally {
            // Delete the temporary output file
            if (outputFile != null) {
                outputFile.delete();
            }
        }
        // Reached both for a nonzero exit and for any caught exception; in either case the result
        // reports -1 rather than the program's own exit code.
        return new CommandResult(false, -1, null);
    }

    /**
     * Runs on a pool thread when the task is submitted by runCommandAndGetOutputWithThreadPool.
     */
    @Override
    public CommandResult call() {
        return runCommandAndGetOutput(command, directory, envp,delayMilliSeconds,waitTimeoutInSeconds,isSpecialCommand);
    }

    /**
     * Pool size comes from the numberOfPAExecInstances common property, with a default of 500. A
     * non-numeric value throws NumberFormatException, and a value below 1 makes newFixedThreadPool
     * throw IllegalArgumentException.
     */
    public static void initializeThreadPool(){
        String sNumberOfPAExecInstances = ClientUtils.getCommonProperty("numberOfPAExecInstances", "500").trim();
        int iNumberOfPAExecInstances = Integer.parseInt(sNumberOfPAExecInstances);
        executorService = Executors.newFixedThreadPool(iNumberOfPAExecInstances);
        logger.logInfo(CLASSNAME, "Initialized PA Exec Command Runner thread pool with value : "+sNumberOfPAExecInstances);
    }

    /**
     * Submits one task to the shared pool and blocks for its result. A positive timeout makes the
     * caller wait 10 seconds longer than the limit passed to the command itself, so 30 gives 40
     * seconds; zero or a negative value waits without limit.
     */
    public static CommandResult runCommandAndGetOutputWithThreadPool(String command, String directory,String[] envp,
                                                                     long delayMilliSeconds, long waitTimeoutInSeconds,boolean isSpecialCommand){
        // The pool is created lazily the first time it is needed.
        if(executorService==null){
            initializeThreadPool();
        }
        ExternalCommandRunnerAgent task = new ExternalCommandRunnerAgent(command,directory,envp,delayMilliSeconds,waitTimeoutInSeconds,isSpecialCommand);
        Future<CommandResult> future = executorService.submit(task);
        CommandResult result = new CommandResult(false, -1, null);

        try {
            // get() will block until the result is available
            if(waitTimeoutInSeconds>0){
                // Get result with timeout to avoid hanging indefinitely
                result = future.get(waitTimeoutInSeconds+10, TimeUnit.SECONDS);
            }else{
                result = future.get();

            }

        } catch (TimeoutException e) {
            // On the caller-side timeout, the task is cancelled with interruption and the failure
            // result carries a message in its output field.
            logger.logError(CLASSNAME, "Command execution timed out after " + (waitTimeoutInSeconds+10) + " seconds");
            // Cancel the task if it times out
            future.cancel(true);
            result = new CommandResult(false, -1, "Command execution timed out");
        } catch (InterruptedException | ExecutionException e) {
            // On this path the result stays at the default failure (false, -1, null).
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
            // the caller stopped waiting: the command is stopped too
            future.cancel(true);
        }
        return result;
    }
}

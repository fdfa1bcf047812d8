/*
 * Removes the discovery agent from a Windows host and reports the outcome to the server. run first
 * calls deleteDiscoveryAgentOnWindowsHost, which finds a working credential, writes a delete batch
 * file under user.dir/temp, has it copied to the host and run through a remote command, and turns
 * the command output into a response. run then registers a one-slot queue under requestId in the
 * client's shared response map, sends an acknowledgement carrying the response description, and
 * waits up to 20 seconds for a reply, which it logs.
 */
package com.sydanor.discoveryagentclient;

import com.sydanor.discoveryagentclient.proxy.ProxyResponse;
import com.sydanor.discoveryagentclient.sshfacade.CommandResult;
import com.sydanor.discoveryagentclient.windowsFacade.WindowsAdapter;
import com.sydanor.discoveryagentclient.windowsFacade.WindowsAgentInstallationResponse;
import com.sydanor.discoveryagentclient.windowsFacade.WindowsUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class DeleteAgentThread extends Thread {
    public static final String AN_ERROR_OCCURRED_WHILE_PROCESSING = "An error occurred while processing";
    String ipAddress;
    String agentId;
    String requestId;
    private static final String CLASSNAME = "DeleteAgentThread";
    private static final ClientLogger logger = ClientLogger.getLogger();

    public DeleteAgentThread(String ipAddress, String agentId, String requestId) {
        this.ipAddress = ipAddress;
        this.agentId = agentId;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        // The remote delete runs before agentId is checked, so the host is processed even when no
        // acknowledgement is sent afterwards.
        WindowsAgentInstallationResponse resp = deleteDiscoveryAgentOnWindowsHost(ipAddress);
        if (agentId == null || agentId.trim().isEmpty()) {
            logger.logInfo(CLASSNAME, "Inputs are missing");
            return;
        }
        logger.logInfo(CLASSNAME,
                "Agent delete acknowledgement has to send to server. Agent ID : " + agentId + " , IP Address : "
                        + ipAddress);
        if (Client.getServerChannel() == null) {
            logger.logInfo(CLASSNAME, "Server channel unavailable");
        }
        try {
            // Capacity 1 holds the single expected reply. The queue is registered under requestId
            // before the acknowledgement goes out, so it already exists when a reply for that
            // request arrives.
            BlockingQueue<ProxyResponse> blockingQueue = new ArrayBlockingQueue<>(1);
            Client.getAgentsToEMApplicationResponseQueue().put(requestId, blockingQueue);
            String clientSessionId = ClientUtils.getSessionId();
            String output = resp.getDescription();

            ClientUtils.agentDeleteAcknowledgementToServer(clientSessionId, requestId, agentId, output);

            int timeoutSecs = 20;

            try {
                // poll returns null after 20 seconds with no reply, so on a timeout the log line
                // shows a serialized null.
                ProxyResponse proxyResponse = blockingQueue.poll(timeoutSecs, TimeUnit.SECONDS);
                logger.logInfo(CLASSNAME,"Agent ID : " + agentId+" , " + ClientUtils.serializeObjectToJson(proxyResponse));
            } catch (InterruptedException e) {
                logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
            }
        } catch (Exception e) {
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
        }
    }

    public static WindowsAgentInstallationResponse deleteDiscoveryAgentOnWindowsHost(String host) {
        CredentialResponse credentialResp = WindowsAdapter.getWorkingCredentialForWindowsMachine(host, null);
        // When no working credential is found, the lookup's own message becomes the failure
        // description and no files are written.
        if (!credentialResp.getStatus()) {
            String errorDescription = credentialResp.getResponse();
            return new WindowsAgentInstallationResponse(false, errorDescription, "Error Installing Agent");
        }
        Credential credential = credentialResp.getCredential();
        logger.logInfo(CLASSNAME, "Deleting discovery agent from " + host);
        // The random UUID in the file name keeps concurrent delete threads from overwriting each
        // other's batch file.
        String deleteBatchFileLocation = System.getProperty("user.dir") + File.separator + "temp" + File.separator
                + "sydanor_" + ClientUtils.generateNewUUID() + ".bat";
        String deleteBatchContent = WindowsUtils.createDiscoveryAgentDeleteServiceInitiatorContent();
        ClientUtils.writeTextToFile(deleteBatchContent, deleteBatchFileLocation);
        String sanitizedHost = host.replaceAll("[^a-zA-Z0-9_.-]", "");
        if (sanitizedHost.isEmpty()) {
            throw new IllegalArgumentException("Host name cannot be empty or contain invalid characters.");
        }
        String paExecLogFile = System.getProperty("user.dir") + File.separator + "temp" + File.separator
                + sanitizedHost + ".log";

        File logFile = new File(paExecLogFile);
        try {
            // Get the canonical path to resolve any '..' or symbolic links
            String canonicalPath = logFile.getCanonicalPath();
            String canonicalBasePath = new File(System.getProperty("user.dir") + File.separator + "temp")
                    .getCanonicalPath();

            if (!canonicalPath.startsWith(canonicalBasePath)) {
                logger.logInfo(CLASSNAME, "Potential path traversal attack detected.");
            }
            // createNewFile returns false when the log already exists. An IOException is only
            // logged, and the delete goes on.
            logFile.createNewFile();
        } catch (IOException e) {
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
        }

        // -csrc names the local batch file, the quoted path after it is the file's location on the
        // target, and -lo names the local log file that is read if the command fails.
        String remoteCommand = " -f -c -csrc " + "\"" + deleteBatchFileLocation + "\""
                + " \"" + WindowsUtils.getTargetPath("sydanor_delete.bat") + "\"" + " -lo " + "\""
                + paExecLogFile + "\"";

        logger.logInfo(CLASSNAME, "Step 1 : RemoteCommand = " + remoteCommand);

        String userName;
        if (credential.isWorkgroup()) {
            userName = credential.getUserName();
        } else {
            userName = credential.getDomainName() != null && !credential.getDomainName().isEmpty()
                    ? credential.getDomainName() + "\\" + credential.getUserName()
                    : credential.getUserName();
        }
        String command = WindowsUtils.getPACommandToRunRemoteCommand(userName, credential.getPassword(), host,
                remoteCommand);
        CommandResult commandResult = ExternalCommandRunnerAgent.runCommandAndGetOutput(command, null, null, 5000L, 0L,
                false);

        logger.logInfo(CLASSNAME, "Step 1 : CommandResult output = " + commandResult.getOutput());

        // The 0x3E1C marker is checked before the command result, so it produces the privilege
        // message even when the result reports success.
        if (commandResult.getOutput() != null && commandResult.getOutput().contains("Err=0x3E1C")) {
            logger.logInfo(CLASSNAME, "Step 1 failed on " + host
                    + ". Description : Elevated administrative privilege is not configured");
            return new WindowsAgentInstallationResponse(false,
                    "Elevated administrative privilege is not configured on " + host, "Error Installing Agent");
        } else if (!commandResult.getResult()) {
            // Other failures are explained from the log. If the log parser reports no error
            // (matched case-insensitively), the description is derived from the exit code instead.
            String paexecLog = ClientUtils.readFile(paExecLogFile);
            String errorDescription = WindowsUtils.getExactErrorReasonFromPAExecLogs(paexecLog,
                    commandResult.getExitCode());
            if (errorDescription.equalsIgnoreCase("No error found in logs")) {
                int exitCode = commandResult.getExitCode();
                errorDescription = WindowsUtils.getDescriptionFromCommandExitCode(Integer.toString(exitCode));
            }
            logger.logInfo(CLASSNAME, "Step 1 failed on " + host + ". Description : " + errorDescription);
            return new WindowsAgentInstallationResponse(false, errorDescription, "Error Installing Agent");
        }

        // run sends this "Deleted" description as the acknowledgement output.
        return new WindowsAgentInstallationResponse(true, "Deleted", "Agent deleted successfully");
    }

}

/*
 * Finds a working SSH or VMware credential for a host by trying Telnet logins, and runs single
 * commands over Telnet using the credential associated with the host. findOutWorkingCredential
 * tries the host's stored association first and falls back to
 * determineCredentialForAHostUsingTelnet. That search tries credentials matching the IP, then,
 * unless the Linux configuration is MATCHING, the remaining ones. Each attempt goes through
 * canLogin, which opens a connection via TelnetMachineLogin and closes it again, so a probe leaves
 * no session open. A success is recorded with CredentialUtils.associateCredentialWithHost, and
 * executeCommand reads that association back to log in on port 23 and run the command through
 * TelnetMachineRunCommand.
 */
package com.sydanor.discoveryagentclient.telnetfacade;

import com.sydanor.discoveryagentclient.ClientConstants.CredentialTypes;
import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialUtils;
import com.sydanor.discoveryagentclient.sshfacade.CommandResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TelnetExecuter {
    private static final String CLASSNAME = TelnetExecuter.class.getSimpleName();
    private static final ClientLogger logger = ClientLogger.getLogger();

    public static final String AN_ERROR_OCCURRED_WHILE_PROCESSING = "An error occurred while processing";

    /**
     * This is useful method for finding out working credential for telnet.
     * This method tries the associated credential first, then tries the others one by one.
     * If there is no associated credential, then it tries to check all credentials and finds the first working credential.
     *
     * @param ip        Telnet host
     * @param port      Telnet port
     * @param debugMode If debug mode on, then telnet console output will be logged
     * @return boolean
     */
    public static boolean findOutWorkingCredential(String ip, int port, boolean debugMode) {
        // Only SSH and VMware credentials are used for Telnet. An association of any other type is
        // logged and ignored here but stays stored, because the disassociation below only happens
        // for those two types.
        Credential credential = CredentialUtils.getAssociatedCredential(ip);
        if (credential != null && !credential.getCredentialType().equals(CredentialTypes.SSH) && !credential.getCredentialType().equals(CredentialTypes.VM_WARE)) {
            logger.logInfo(CLASSNAME, "The associated credential not belongs to SSH/VMWare (belongs to " + credential.getCredentialType() + ") , so skipping");
            credential = null;
        }

        boolean isTelnetEnabled = false;
        if (credential != null) {
            try {
                // Exceptions from the probe are only logged, so a throwing login still falls
                // through to the full search below.
                isTelnetEnabled = canLogin(ip, port, credential, debugMode);
                if (isTelnetEnabled) {
                    CredentialUtils.associateCredentialWithHost(ip, credential.getCredentialProfileId());
                    return true;
                }
            } catch (Exception e) {
                logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
            }
        }

        // Reached when there was no usable association or its login failed or threw. The failed
        // association is removed before the search, so if nothing works the host ends with no
        // association rather than a stale one.
        if (!isTelnetEnabled) {
            if (credential != null && (credential.getCredentialType().equals(CredentialTypes.SSH) || credential.getCredentialType().equals(CredentialTypes.VM_WARE))) {
                CredentialUtils.disAssociateCredentialWithHost(ip);
            }
            isTelnetEnabled = determineCredentialForAHostUsingTelnet(ip, port, debugMode);
            return isTelnetEnabled;
        } else {
            return true;
        }
    }

    /**
     * This method tries credential until will find the working credential for Telnet.
     *
     * @param ip        Target IP address
     * @param port      Telnet port
     * @param debugMode If debug mode on, then telnet console output will be logged
     * @return boolean
     */
    public static boolean determineCredentialForAHostUsingTelnet(String ip, int port, boolean debugMode) {
        try {
            // Any value other than MATCHING, compared case-insensitively, extends the search to
            // every stored credential after the IP-matching ones; with MATCHING only IP-matching
            // credentials are tried.
            boolean canUseAllCredentials = !"MATCHING".equalsIgnoreCase(CredentialUtils.LINUX_CREDENTIAL_CONFIGURATION);
            List<Credential> credentialsMatchingIPAddress = CredentialUtils.getAllCredentialsMatchingIPAddress(ip, CredentialTypes.SSH);
            // VMware matches are appended to the list returned for SSH, so that list must be
            // modifiable, and SSH matches are tried first.
            credentialsMatchingIPAddress.addAll(CredentialUtils.getAllCredentialsMatchingIPAddress(ip, CredentialTypes.VM_WARE));
            // Profile ids already tried, whether they failed or threw, so the second pass does not
            // retry them.
            List<String> checkedCredentialList = new ArrayList<>();
            for (Credential credentialMatchingIPaddress : credentialsMatchingIPAddress) { //looping the ip matching credentials
                if (credentialMatchingIPaddress != null) {
                    try {
                        logger.logInfo(CLASSNAME, "Trying credential (using telnet) " + credentialMatchingIPaddress.getCredentialProfileId() + " on host " + ip);
                        boolean isTelnetEnabled = canLogin(ip, port, credentialMatchingIPaddress, debugMode);
                        if (isTelnetEnabled) {
                            CredentialUtils.associateCredentialWithHost(ip, credentialMatchingIPaddress.getCredentialProfileId());
                            return true;
                        }
                    } catch (Exception e) {
                        logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
                    }
                    checkedCredentialList.add(credentialMatchingIPaddress.getCredentialProfileId());
                }
            }

            if (canUseAllCredentials) {
                List<Credential> allCredentials = CredentialUtils.getAllCredentials();
                // Example: with matches A and B and stored credentials A, B, C, only C is tried
                // here, and only if it is SSH or VMware.
                for (Credential credential : allCredentials) {
                    if (checkedCredentialList.contains(credential.getCredentialProfileId())) {
                        continue;
                    }

                    if (credential.getCredentialType().equals(CredentialTypes.SSH) || credential.getCredentialType().equals(CredentialTypes.VM_WARE)) {
                        try {
                            logger.logInfo(CLASSNAME, "Trying credential (using telnet) " + credential.getCredentialProfileId() + " on host " + ip);
                            boolean isTelnetEnabled = canLogin(ip, port, credential, debugMode);
                            if (isTelnetEnabled) {
                                CredentialUtils.associateCredentialWithHost(ip, credential.getCredentialProfileId());
                                return true;
                            }
                        } catch (Exception e) {
                            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
                        }
                    }
                }
                return false;
            } else {
                return false;
            }
        } catch (Exception e) {
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
        }
        return false;
    }

    /**
     * Getting client telnet connection for provided credential
     *
     * @param hostName       Hostname
     * @param port           Port of the Telnet connection
     * @param credential     Username/Password
     * @param isDebugEnabled If debug mode on, then telnet console output will be logged
     * @return boolean
     */
    public static boolean canLogin(String hostName, int port, Credential credential, boolean isDebugEnabled) {
        // credential must be non-null, since its username is read before any connection is made.
        logger.logInfo(CLASSNAME, "Trying to check Telnet connection on " + hostName + ":" + port + " using username " + credential.getUserName());
        TelnetMachine telnetMachine = new TelnetMachine(hostName, port, credential.getUserName(), credential.getPassword());
        TelnetMachineLogin telnetMachineLogin = new TelnetMachineLogin(telnetMachine, isDebugEnabled);
        // login waits at most five seconds for the whole dialogue. The connected flag is set only
        // if a shell prompt was seen within that time.
        telnetMachineLogin.login();

        logger.logInfo(CLASSNAME, "Telnet connection on " + hostName + " : " + telnetMachine.getIsConnected());
        logger.logInfo(CLASSNAME, "Stopping Prompt of host " + hostName + " is : " + telnetMachine.prompt);
        // A successful login is only a probe, so the session is closed before success is reported.
        if (telnetMachine.getIsConnected()) {
            telnetMachineLogin.close();
            return true;
        }
        // The streams are set only once the TCP connect succeeded; when the connect itself failed
        // there is nothing to close.
        if (telnetMachine.inputStream != null) {
            telnetMachineLogin.close();
        }
        return false;
    }

    /**
     * @param hostname  Hostname
     * @param command   Command to run
     * @param isDebugEnabled If debug mode on, then telnet console output will be logged
     * @return com.sydanor.discoveryagentclient.sshfacade.CommandResult
     */
    public static CommandResult executeCommand(String hostname, String command, boolean isDebugEnabled) {
        // Returned unchanged when no credential works, the login fails, or the command output is
        // null or only whitespace.
        CommandResult commandResult = new CommandResult(false, -1, "Either no working credential or telnet not enabled");
        Credential credential = CredentialUtils.getAssociatedCredential(hostname);
        boolean startLogin;
        // Port 23 is fixed here, unlike canLogin. Without an SSH or VMware association, a full
        // credential search runs first.
        if (credential == null || (!credential.getCredentialType().equals(CredentialTypes.SSH) && !credential.getCredentialType().equals(CredentialTypes.VM_WARE))) {
            startLogin = determineCredentialForAHostUsingTelnet(hostname, 23, isDebugEnabled);
            // pick up the credential that was just associated with the host
            credential = CredentialUtils.getAssociatedCredential(hostname);
        } else {
            // An existing association is used without a probe. If its login then fails, the
            // default failure result is returned and the association is kept.
            startLogin = true;
        }

        if (startLogin) {
            // startLogin is true on the search path only after a credential was associated, so the
            // re-read association is expected here; requireNonNull throws NullPointerException if
            // it is absent.
            logger.logInfo(CLASSNAME, "Trying to check Telnet connection on " + hostname + ":" + 23 + " using username " + Objects.requireNonNull(credential).getUserName());
            TelnetMachine telnetMachine = new TelnetMachine(hostname, 23, credential.getUserName(), credential.getPassword());
            TelnetMachineLogin telnetMachineLogin = new TelnetMachineLogin(telnetMachine, isDebugEnabled);
            telnetMachineLogin.login();

            logger.logInfo(CLASSNAME, "Telnet connection on " + hostname + " : " + telnetMachine.getIsConnected());
            logger.logInfo(CLASSNAME, "Stopping Prompt of host " + hostname + " is : " + telnetMachine.prompt);
            if (telnetMachine.getIsConnected()) {
                TelnetMachineRunCommand telnetMachineRunCommand = new TelnetMachineRunCommand(telnetMachine, isDebugEnabled);
                String commandOutput = telnetMachineRunCommand.runCommand(command);
                // Exit code 0 is reported for any non-blank output, because no exit status is read
                // from the session. Null or blank output, as after a timeout, falls through to the
                // failure result.
                if (commandOutput != null && !commandOutput.trim().isEmpty()) {
                    commandResult = new CommandResult(true, 0, commandOutput);
                    telnetMachineLogin.close();
                    return commandResult;
                } else {
                    telnetMachineLogin.close();
                }
            } else if (telnetMachine.inputStream != null) {
                telnetMachineLogin.close();
            }
        }
        return commandResult;
    }
}

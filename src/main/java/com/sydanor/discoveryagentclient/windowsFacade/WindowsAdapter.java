package com.sydanor.discoveryagentclient.windowsFacade;

import com.sydanor.discoveryagentclient.ClientConstants;
import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialResponse;
import com.sydanor.discoveryagentclient.CredentialUtils;
import com.sydanor.discoveryagentclient.ExternalCommandRunnerAgent;
import com.sydanor.discoveryagentclient.cyberark.CyberArkUtils;
import com.sydanor.discoveryagentclient.sshfacade.CommandResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class WindowsAdapter implements Callable<CredentialResponse> {



    final Credential credential;
    final String host;
    final String remoteCommand;
    final Long waitTimeoutInSeconds;

    public WindowsAdapter(Credential credential, String host, String remoteCommand, Long waitTimeoutInSeconds) {
        this.credential = credential;
        this.host = host;
        this.remoteCommand = remoteCommand;
        this.waitTimeoutInSeconds = waitTimeoutInSeconds;
    }

    private static final String CLASSNAME = "WindowsAdapter";

    private final static ClientLogger logger = ClientLogger.getLogger();

    public static Credential getCredentialForAWorkgroupHost(String host) {
        Credential credential = CredentialUtils.getAssociatedCredential(host);
        if (credential == null) {
            credential = determineWindowsCredentialForWorkgroupHost(host);
            if (credential == null) {
                logger.logInfo(CLASSNAME, "No  Credentials Match For Windows host " + host);
                return null;
            }
            CredentialUtils.associateCredentialWithHost(host, credential.getCredentialProfileId());
        }
        return credential;
    }

    public static CredentialResponse getCredentialResponseForAWorkgroupHost(String host) {
        Credential credential = CredentialUtils.getAssociatedCredential(host);
        CredentialResponse credentialResponse = new CredentialResponse(credential, "", true);
        if(credential != null && !credential.getCredentialType().equals(ClientConstants.CredentialTypes.WINDOWS)){
            logger.logInfo(CLASSNAME, "The associated credential not belongs to Windows (belongs to " + credential.getCredentialType() + ") , so skipping");
            credential = null;
        }
        if (credential == null) {
            logger.logInfo(CLASSNAME, "We dont have credential for this host, lets try out all and determine ");
            credentialResponse = determineWindowsCredentialResponseForWorkgroupHost(host);
            if (!credentialResponse.getStatus()) {
                logger.logInfo(CLASSNAME, credentialResponse.getResponse() + " > " + host);
                return credentialResponse;
            }
            CredentialUtils.associateCredentialWithHost(host, credentialResponse.getCredential().getCredentialProfileId());
        }
        return credentialResponse;
    }


    public static Credential determineWindowsCredentialForWorkgroupHost(String host) {
        logger.logInfo(CLASSNAME, "Determining windows Credentials for Workgroup Host : " + host);

        Credential credential = CredentialUtils.getCredentialsMatchingIPAddress(host);
        if (credential != null && credential.getCredentialType().equals(ClientConstants.CredentialTypes.WINDOWS)) {
            String username = credential.getUserName();
            if (username.contains("\\")) {
                // We got Domain Credential
                return null;
            }
            if (validateCredentialForHost(credential, host)) return credential;
        }

        List<Credential> allCredentials = CredentialUtils.getAllCredentials();

        for (Credential cred : allCredentials) {
            if (cred.getCredentialType().equals(ClientConstants.CredentialTypes.WINDOWS)) {
                String username = cred.getUserName();
                if (username.contains("\\")) {
                    continue;
                }
                if (validateCredentialForHost(cred, host)) return cred;
            }
        }
        return null;
    }

    public static CredentialResponse determineWindowsCredentialResponseForWorkgroupHost(String host) {
        logger.logInfo(CLASSNAME, "Determining windows Credentials for WORKGROUP Host : " + host);

        Credential credential = CredentialUtils.getCredentialsMatchingIPAddress(host);
        CredentialResponse credentialResponse = new CredentialResponse(null, "No working credentials found for this host" , false);
        try {
            if (credential != null && credential.getCredentialType().equals(ClientConstants.CredentialTypes.WINDOWS)) {

                String username = credential.getUserName();
                if (username.contains("\\")) {
                    // We got Domain Credential
                    return new CredentialResponse(null, "Detected domain credential for workgroup machine from IP Range", false);
                }
                credentialResponse = validateCredentialResponseForHost(credential, host, null);
                if (credentialResponse.getResponse().equals(ClientConstants.PA_EXEC_ERROR_CODES.get("5"))) {
                    return credentialResponse;
                }
                if (credentialResponse.getResponse().equals(ClientConstants.PA_EXEC_ERROR_CODES.get("53"))) {
                    return credentialResponse;
                }
                if (credentialResponse.getStatus()) return credentialResponse;

            }

            logger.logInfo(CLASSNAME, "Credential for this host " + host + " was not present or was not correct");
            List<Credential> allCredentials = CredentialUtils.getAllCredentials();
            for (Credential cred : allCredentials) {
                if (cred.getCredentialType().equals(ClientConstants.CredentialTypes.WINDOWS)) {

                    credentialResponse = validateCredentialResponseForHost(cred, host, null);
                    if (credentialResponse.getResponse().equals(ClientConstants.PA_EXEC_ERROR_CODES.get("5"))) {
                        return credentialResponse;
                    }
                    if (credentialResponse.getResponse().equals(ClientConstants.PA_EXEC_ERROR_CODES.get("53"))) {
                        return credentialResponse;
                    }
                    if (credentialResponse.getStatus()) return credentialResponse;
                }
            }

            return credentialResponse;
        } catch (Exception e) {
            logger.logInfo(CLASSNAME, "Error occured :  " + e.getMessage());
            logger.logErrorPrintStackTrace("An error occurred while processing", e);
        }
        return credentialResponse;
    }


    public static boolean validateCredentialForHost(Credential credential, String host) {
        logger.logInfo(CLASSNAME, "Validating Credential " + credential.getName());
        int exitCode = runCommandAndGetExitCode(credential, host, "hostname");

        return exitCode == 0;

    }

    public static CredentialResponse validateCredentialResponseForHost(Credential credential, String host, String credentialTryingTimeInSecondsString) {
        logger.logInfo(CLASSNAME, "Validating Credential " + credential.getName() + "with id " + credential.getCredentialProfileId());
        CredentialResponse credentialResponse = new CredentialResponse(credential, "", false);

        try (ExecutorService service = Executors.newSingleThreadExecutor()) {

            if (credentialTryingTimeInSecondsString == null) {

                credentialTryingTimeInSecondsString = ClientUtils.getCommonProperty("credentialTryingTimeInSeconds", "60").trim();
                credentialTryingTimeInSecondsString = credentialTryingTimeInSecondsString.isEmpty() ? "60" : credentialTryingTimeInSecondsString;
            }
            int credentialTryingTimeInSeconds = Integer.parseInt(credentialTryingTimeInSecondsString);
            try {
                Future<CredentialResponse> f = service.submit(new WindowsAdapter(credential, host, "hostname", (long) credentialTryingTimeInSeconds));
                credentialResponse = f.get(credentialTryingTimeInSeconds, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                logger.logInfo(CLASSNAME, "Could not validate credential "+credential.getName()+" within "+credentialTryingTimeInSeconds+" seconds for "+host);
                credentialResponse.setResponse("Could not validate credential within " + credentialTryingTimeInSeconds + " seconds");
                return credentialResponse;
            } catch (Exception e) {
                credentialResponse.setResponse("Error in validate credential " + e.getMessage());
                return credentialResponse;
            } finally {
                service.shutdownNow();
            }

            return credentialResponse;
        }


    }


    public static int runCommandAndGetExitCode(Credential credential, String host, String remoteCommand) {

        String userName;
        if (credential.isWorkgroup()) {
            userName = credential.getUserName();
        } else {
            userName = ((credential.getDomainName() == null || credential.getDomainName().isEmpty()) ?
                    credential.getUserName() : credential.getDomainName() + "\\" + credential.getUserName());
        }


        String command = WindowsUtils.getPACommandToRunRemoteCommand(userName, credential.getPassword(),
                host, remoteCommand);

        int exitCode = -1;
        try {
            logger.logInfo(CLASSNAME, "Trying Credential > " + userName + " on Host >" + host + " for command " + remoteCommand );

            exitCode = ExternalCommandRunnerAgent.runCommand(command, null, null, null, null, 0L);
            logger.logInfo(CLASSNAME, "Power Admin Command Exit Code " + exitCode);
        } catch (IOException e) {
            logger.logInfo(CLASSNAME, "IOException: Error running windows remote command on host " + host + e.getMessage());

        } catch (InterruptedException e) {
            logger.logInfo(CLASSNAME, "InterruptedException: Error running windows remote command on host " + host + e.getMessage());

        }
        return exitCode;
    }


    public static CredentialResponse runCommandAndGetCredentialResponse(Credential credential, String host, String remoteCommand, long waitTimeoutInSeconds) {
        long startMillis = System.currentTimeMillis();
        String paExecLogFile = System.getProperty("user.dir") + File.separator + "temp" + File.separator + host + "_" + startMillis + ".log";


        String userName;
        if (credential.isWorkgroup()) {
            userName = credential.getUserName();
        } else {
            userName = ((credential.getDomainName() == null || credential.getDomainName().isEmpty()) ?
                    credential.getUserName() : credential.getDomainName() + "\\" + credential.getUserName());
        }


        String command = WindowsUtils.getPACommandToRunRemoteCommandWithLogs(userName, credential.getPassword(),
                host, paExecLogFile, remoteCommand);

        CredentialResponse credentialResponse = new CredentialResponse(credential, "", false );
        try {
            logger.logInfo(CLASSNAME, "Trying Credential - " + credential.getName() + " on Host > " + host + " for command -> " + remoteCommand );

            CommandResult commandResult = ExternalCommandRunnerAgent.runCommandAndGetOutputWithThreadPool(command, null, null, 0L,
                    waitTimeoutInSeconds, false);
            int exitCode = commandResult.getExitCode();
            String paexecLog = ClientUtils.readFile(paExecLogFile);
            String errorDescription = "";
            if(exitCode == 0){
                credentialResponse.setStatus(true);
            }else{
                credentialResponse.setStatus(false);
                errorDescription = WindowsUtils.getExactErrorReasonFromPAExecLogs(paexecLog, exitCode);
                credentialResponse.setResponse(errorDescription);
            }
            if(errorDescription.equals(ClientConstants.PA_EXEC_ERROR_CODES.get("GENERIC"))){
                logger.logInfo(CLASSNAME, "Unknown Error, Track this error \n" + paexecLog);
            }
            logger.logInfo(CLASSNAME, "PAExec command exit code : "+ exitCode + " , error from PAExec : "+ errorDescription + " , attempt duration : " + (System.currentTimeMillis() - startMillis) / 1000 + " second(s)");
        } catch (Exception e) {
            logger.logInfo(CLASSNAME, "IOException: Error running windows remote command on host " + host + e.getMessage());
            credentialResponse.setResponse("Error running windows remote command " + e.getMessage());
        }
        return credentialResponse;
    }

    public static CredentialResponse getWorkingCredentialForWindowsMachine(final String host, String domain) {
        if(domain == null){
            domain = WindowsUtils.getDomainNameOfRemoteMachine(host);
        }
        logger.logInfo(CLASSNAME, "Found domain to be " + domain + ", for host " + host);

        //for host not available, use "ALL" as domain
        boolean NA = false;
        if(domain == null) {
            NA = true;
            domain = "NOT_AVAILABLE";
        }
        boolean DA = (!domain.equalsIgnoreCase("WORKGROUP") && "ALL".equalsIgnoreCase(CredentialUtils.WINDOWS_DOMAIN_CREDENTIAL_CONFIGURATION));
        boolean DM = (!domain.equalsIgnoreCase("WORKGROUP") && "MATCHING".equalsIgnoreCase(CredentialUtils.WINDOWS_DOMAIN_CREDENTIAL_CONFIGURATION));
        boolean WA = (domain.equalsIgnoreCase("WORKGROUP") && "ALL".equalsIgnoreCase(CredentialUtils.WINDOWS_WORKGROUP_CREDENTIAL_CONFIGURATION));
        boolean WM = (domain.equalsIgnoreCase("WORKGROUP") && "MATCHING".equalsIgnoreCase(CredentialUtils.WINDOWS_WORKGROUP_CREDENTIAL_CONFIGURATION));

        // IDs of credentials already tried for this host, so none is tried twice
        ArrayList<String> triedCredentials = new ArrayList<>();
        ArrayList<String> errorCollection = new ArrayList<>();
        ArrayList<Credential> lowPrivilegeCredential = new ArrayList<>();
        Credential credential  =CredentialUtils.getAssociatedCredential(host);
        if(credential != null && (credential.getCredentialType().equals(ClientConstants.CredentialTypes.WINDOWS) ||
                credential.getCredentialType().equals(ClientConstants.CredentialTypes.WINDOWS_AD_DOMAIN_CONTROLLER) ||
                credential.getCredentialType().equals(ClientConstants.CredentialTypes.CYBER_ARK))){
            String credentialTryingTimeForAssociatedInSeconds = ClientUtils.getCommonProperty("credentialTryingTimeForAssociatedInSeconds","300").trim();
            credentialTryingTimeForAssociatedInSeconds = credentialTryingTimeForAssociatedInSeconds.isEmpty()?"300":credentialTryingTimeForAssociatedInSeconds;

            CredentialResponse credentialResponse = validateCredentialResponseForHost(credential, host, credentialTryingTimeForAssociatedInSeconds);
            triedCredentials.add(credentialResponse.getCredential().getCredentialProfileId());
            if (credentialResponse.getStatus()) {
                logger.logInfo(CLASSNAME, "Checking for privilege " + credentialResponse.getCredential().getCredentialProfileId() + " "+ host);
                int exitCode = runCommandAndGetExitCode(credentialResponse.getCredential(), host, "netstat -bno");
                if(exitCode == 0){
                    logger.logInfo(CLASSNAME, "Associated credential " + credentialResponse.getCredential().getCredentialProfileId() + " worked for host " + host);
                    return credentialResponse;
                }else{
                    CredentialUtils.disAssociateCredentialWithHost(host);
                    lowPrivilegeCredential.add(credentialResponse.getCredential());
                    logger.logInfo(CLASSNAME, "Associated credential " + credentialResponse.getCredential().getCredentialProfileId() + " has low privilege " + host);
                }
            } else {

                if (!credentialResponse.getResponse().contains("Could not validate credential within")) {
                    CredentialUtils.disAssociateCredentialWithHost(host);
                    logger.logInfo(CLASSNAME, "Associated credential " + credentialResponse.getCredential().getCredentialProfileId() + " not worked for host " + host + ".So disassociating it.");
                }
                errorCollection.add(credentialResponse.getResponse() + "|" + credential.getCredentialProfileId());
            }
        }
        
        /*
         * Try the CyberArk credentials before the regular ones when configured to check them at start
         */
		 if(CyberArkUtils.SHOULD_CYBERARK_CREDENTIAL_CHECK && CyberArkUtils.CYBERARK_CREDENTIAL_CHECK_AT_START && !CyberArkUtils.allCyberArkCredentials.isEmpty()) {
			 CredentialResponse cyberArkResponseAtStart = CyberArkUtils.checkCyberArkCredential(host, "windows", -1, triedCredentials, lowPrivilegeCredential, domain);
		 	if(null!=cyberArkResponseAtStart && cyberArkResponseAtStart.getStatus()) {
		 		return cyberArkResponseAtStart;
		 	}
		 }
		 

        List<Credential> ipAssociatedCredentials = CredentialUtils.getAllCredentialsMatchingIPAddress(host,ClientConstants.CredentialTypes.WINDOWS);
        ipAssociatedCredentials.addAll(CredentialUtils.getAllCredentialsOfADomain(domain));
        if(!ipAssociatedCredentials.isEmpty()){
              ipAssociatedCredentials = sortCredentials(ipAssociatedCredentials);
         }
        for (Credential ipAssociatedCredential : ipAssociatedCredentials) {
        		if(!ipAssociatedCredential.getCredentialType().equals(ClientConstants.CredentialTypes.WINDOWS) && !ipAssociatedCredential.getCredentialType().equals(ClientConstants.CredentialTypes.WINDOWS_AD_DOMAIN_CONTROLLER)) {
        			continue;
        		}
                if (triedCredentials.contains(ipAssociatedCredential.getCredentialProfileId()))
                        continue;
                CredentialResponse credentialResponse = validateCredentialResponseForHost(ipAssociatedCredential, host, null);
                triedCredentials.add(credentialResponse.getCredential().getCredentialProfileId());

                if (credentialResponse.getStatus()) {
                    logger.logInfo(CLASSNAME, "Credential " + credentialResponse.getCredential().getCredentialProfileId() + " worked for host " + host);
                    logger.logInfo(CLASSNAME, "Checking for privilege " + credentialResponse.getCredential().getCredentialProfileId()+ " "+ host);
                    int exitCode = runCommandAndGetExitCode(ipAssociatedCredential, host, "netstat -bno");
                    if(exitCode == 0){
    			    	CredentialUtils.associateCredentialWithHost(host, ipAssociatedCredential.getCredentialProfileId());
                        return credentialResponse;
                    }else{
                        lowPrivilegeCredential.add(credentialResponse.getCredential());
                        logger.logInfo(CLASSNAME, "Credential " + credentialResponse.getCredential().getCredentialProfileId() + " has low privilege " + host);
                    }
                }
                errorCollection.add(credentialResponse.getResponse()+"|"+ipAssociatedCredential.getCredentialProfileId());
        }
        if (WM) {
            String errorForWM = getUsefulErrorMessageFromListOfMessage(errorCollection);

            logger.logInfo(CLASSNAME, "Host : " + host + ", Domain : " + domain+ ", User Configuration : MATCHING");
            logger.logInfo(CLASSNAME, errorForWM + " " + host);
            return new CredentialResponse(null, errorForWM, false);
        }
        int domainMappedCredentialsNumber = 0;
        if (DM || DA || WA || NA) {
            List<Credential> sameDomainCredentials = CredentialUtils.getAllCredentialsOfADomain(domain);
            if(!sameDomainCredentials.isEmpty()){
                sameDomainCredentials = sortCredentials(sameDomainCredentials);
            }
            for (Credential sameDomainCredential : sameDomainCredentials) {
                if (triedCredentials.contains(sameDomainCredential.getCredentialProfileId())) continue;

                CredentialResponse credentialResponse = validateCredentialResponseForHost(sameDomainCredential, host, null);
                triedCredentials.add(credentialResponse.getCredential().getCredentialProfileId());

                if (credentialResponse.getStatus()) {
                    logger.logInfo(CLASSNAME, "Credential " + credentialResponse.getCredential().getCredentialProfileId() + " worked for host " + host);
                    logger.logInfo(CLASSNAME, "Checking for privilege " + credentialResponse.getCredential().getCredentialProfileId()+ " "+ host);
                    int exitCode = runCommandAndGetExitCode(sameDomainCredential, host, "netstat -bno");
                    if(exitCode == 0){
                        CredentialUtils.associateCredentialWithHost(host, sameDomainCredential.getCredentialProfileId());
                        return credentialResponse;
                    }else{
                        lowPrivilegeCredential.add(credentialResponse.getCredential());
                        logger.logInfo(CLASSNAME, "Credential " + credentialResponse.getCredential().getCredentialProfileId() + " has low privilege " + host);
                    }
                }

                if (sameDomainCredentials.size() == 1) {
                    CredentialUtils.getCredentialDisplayableIDFromCredential(credentialResponse.getCredential());
                }
                errorCollection.add(credentialResponse.getResponse()+"|"+sameDomainCredential.getCredentialProfileId());
                domainMappedCredentialsNumber++;
            }

        }

        if (DA || WA || NA) {
            List<Credential> otherDomainCredentials = CredentialUtils.getAllCredentialsOfAnotherDomain(domain);
            if(!otherDomainCredentials.isEmpty()){
                otherDomainCredentials = sortCredentials(otherDomainCredentials);
            }
            for (Credential otherDomainCredential : otherDomainCredentials) {
                if (triedCredentials.contains(otherDomainCredential.getCredentialProfileId())) continue;
                CredentialResponse credentialResponse = validateCredentialResponseForHost(otherDomainCredential, host, null);
                triedCredentials.add(credentialResponse.getCredential().getCredentialProfileId());

                if (credentialResponse.getStatus()) {
                    logger.logInfo(CLASSNAME, "Credential " + credentialResponse.getCredential().getCredentialProfileId() + " worked for host " + host);
                    int exitCode = runCommandAndGetExitCode(otherDomainCredential, host, "netstat -bno");

                    if(exitCode == 0){
                        CredentialUtils.associateCredentialWithHost(host, otherDomainCredential.getCredentialProfileId());
                        return credentialResponse;
                    }else{
                        lowPrivilegeCredential.add(credentialResponse.getCredential());
                        logger.logInfo(CLASSNAME, "Credential " + credentialResponse.getCredential().getCredentialProfileId() + " has low privilege " + host);
                    }
                }

                errorCollection.add(credentialResponse.getResponse()+"|"+otherDomainCredential.getCredentialProfileId());
            }

        }

        if (DA || WA || NA) {
            List<Credential> workgroupCredentials = CredentialUtils.getAllWorkgroupCredentials();
            if(!workgroupCredentials.isEmpty()){
                workgroupCredentials = sortCredentials(workgroupCredentials);
            }
            for (Credential workgroupCredential : workgroupCredentials) {
                if (triedCredentials.contains(workgroupCredential.getCredentialProfileId())) continue;
                CredentialResponse credentialResponse = validateCredentialResponseForHost(workgroupCredential, host, null);
                triedCredentials.add(credentialResponse.getCredential().getCredentialProfileId());

                if (credentialResponse.getStatus()) {
                    logger.logInfo(CLASSNAME, "Credential " + credentialResponse.getCredential().getCredentialProfileId() + " worked for host " + host);
                    int exitCode = runCommandAndGetExitCode(workgroupCredential, host, "netstat -bno");
                    if(exitCode == 0){
                        CredentialUtils.associateCredentialWithHost(host, workgroupCredential.getCredentialProfileId());
                        return credentialResponse;
                    }else{
                        lowPrivilegeCredential.add(credentialResponse.getCredential());
                        logger.logInfo(CLASSNAME, "Credential " + credentialResponse.getCredential().getCredentialProfileId() + " has low privilege " + host);
                    }
                }
                errorCollection.add(credentialResponse.getResponse()+"|"+workgroupCredential.getCredentialProfileId());

            }
        }

        if(!lowPrivilegeCredential.isEmpty()){
            CredentialResponse credentialResponse = new CredentialResponse();
            if(lowPrivilegeCredential.get(0) != null &&  lowPrivilegeCredential.get(0).isActive()){
                credentialResponse.setCredential(lowPrivilegeCredential.get(0));
                credentialResponse.setStatus(true);
                CredentialUtils.associateCredentialWithHost(host, lowPrivilegeCredential.get(0).getCredentialProfileId());
            }
            return credentialResponse;
        }
        
        
        /*
         * Try the CyberArk credentials after the regular ones when not configured to check them at start
         */
        if(CyberArkUtils.SHOULD_CYBERARK_CREDENTIAL_CHECK && !CyberArkUtils.CYBERARK_CREDENTIAL_CHECK_AT_START && !CyberArkUtils.allCyberArkCredentials.isEmpty()) {
        	
       	 	CredentialResponse cyberArkResponse = CyberArkUtils.checkCyberArkCredential(host, "windows", -1, triedCredentials, lowPrivilegeCredential, domain);
        	if(null!=cyberArkResponse && cyberArkResponse.getStatus()) {
        		return cyberArkResponse;
        	}
       }

        if (DM) {
            String errorForDM = getUsefulErrorMessageFromListOfMessage(errorCollection);
            logger.logInfo(CLASSNAME, "Host : " + host + ", Domain : " + domain+ ", User Configuration : MATCHING");
            logger.logInfo(CLASSNAME, errorForDM + " " + host);

            return new CredentialResponse(null, errorForDM, false);
        }
        
        if (NA) {
            String errorForNA = getUsefulErrorMessageFromListOfMessage(errorCollection);
            logger.logInfo(CLASSNAME, "Host : " + host + ", Domain : " + domain+ ", User Configuration : ALL");
            logger.logInfo(CLASSNAME, errorForNA + " " + host);

            return new CredentialResponse(null, errorForNA, false);
        }
        
        String returnErrorMsg = getUsefulErrorMessageFromListOfMessage(errorCollection);
        logger.logInfo(CLASSNAME, "Host : " + host + ", Domain : " + domain+ ", User Configuration : ALL");
        logger.logInfo(CLASSNAME, returnErrorMsg + " " + host);

        return new CredentialResponse(null, returnErrorMsg, false );

    }
    
    public static CredentialResponse getWorkingCredentialForWindows(final String host, String domain) {
        if(domain == null){
            domain = WindowsUtils.getDomainNameOfRemoteMachine(host);
        }
        logger.logInfo(CLASSNAME, "domain "+domain);
        logger.logInfo(CLASSNAME, "host "+host);
        logger.logInfo(CLASSNAME, "Found domain to be " + domain + ", for host " + host);
        
        
        //for host not available, use "ALL" as domain
        boolean NA = false;
        if(domain == null) {
            NA = true;
            domain = "NOT_AVAILABLE";
        }
        boolean DA = (!domain.equalsIgnoreCase("WORKGROUP") && "ALL".equalsIgnoreCase(CredentialUtils.WINDOWS_DOMAIN_CREDENTIAL_CONFIGURATION));
        boolean DM = (!domain.equalsIgnoreCase("WORKGROUP") && "MATCHING".equalsIgnoreCase(CredentialUtils.WINDOWS_DOMAIN_CREDENTIAL_CONFIGURATION));
        boolean WA = (domain.equalsIgnoreCase("WORKGROUP") && "ALL".equalsIgnoreCase(CredentialUtils.WINDOWS_WORKGROUP_CREDENTIAL_CONFIGURATION));
        boolean WM = (domain.equalsIgnoreCase("WORKGROUP") && "MATCHING".equalsIgnoreCase(CredentialUtils.WINDOWS_WORKGROUP_CREDENTIAL_CONFIGURATION));

        // IDs of credentials already tried for this host, so none is tried twice
        ArrayList<String> triedCredentials = new ArrayList<>();
        ArrayList<String> errorCollection = new ArrayList<>();
        Credential credential  =CredentialUtils.getAssociatedCredential(host);
        if(credential != null){
            String  credentialTryingTimeForAssociatedInSeconds = ClientUtils.getCommonProperty("credentialTryingTimeForAssociatedInSeconds","300").trim();
            credentialTryingTimeForAssociatedInSeconds = credentialTryingTimeForAssociatedInSeconds.isEmpty()?"300":credentialTryingTimeForAssociatedInSeconds;
            
            
            CredentialResponse credentialResponse = validateCredentialResponseForHost(credential, host, credentialTryingTimeForAssociatedInSeconds);
            triedCredentials.add(credentialResponse.getCredential().getCredentialProfileId());
            if (credentialResponse.getStatus()) {
                logger.logInfo(CLASSNAME, "Associated credential " + credentialResponse.getCredential().getCredentialProfileId() + " worked for host " + host);
                return credentialResponse;
            } else {

                if (!credentialResponse.getResponse().contains("Could not validate credential within")) {
                    logger.logInfo(CLASSNAME, "Associated credential " + credentialResponse.getCredential().getCredentialProfileId() + " not worked for host " + host+ ".So deassociating it.");
                    CredentialUtils.disAssociateCredentialWithHost(host);
                }
                errorCollection.add(credentialResponse.getResponse()+"|"+credential.getCredentialProfileId());
            }

        }

        List<Credential> ipAssociatedCredentials = CredentialUtils.getAllCredentialsMatchingIPAddress(host,ClientConstants.CredentialTypes.WINDOWS);
        ipAssociatedCredentials.addAll(CredentialUtils.getAllCredentialsOfADomain(domain));
        for (Credential ipAssociatedCredential : ipAssociatedCredentials) {
        		if(!ipAssociatedCredential.getCredentialType().equals(ClientConstants.CredentialTypes.WINDOWS) && !ipAssociatedCredential.getCredentialType().equals(ClientConstants.CredentialTypes.WINDOWS_AD_DOMAIN_CONTROLLER)) {
        			continue;
        		}
                if (triedCredentials.contains(ipAssociatedCredential.getCredentialProfileId()))
                        continue;
                CredentialResponse credentialResponse = validateCredentialResponseForHost(ipAssociatedCredential, host, null);
                triedCredentials.add(credentialResponse.getCredential().getCredentialProfileId());

                if (credentialResponse.getStatus()) {
                    logger.logInfo(CLASSNAME, "Credential " + credentialResponse.getCredential().getCredentialProfileId() + " worked for host " + host);
			    CredentialUtils.associateCredentialWithHost(host, credentialResponse.getCredential().getCredentialProfileId());
				    return credentialResponse;
                }
                errorCollection.add(credentialResponse.getResponse()+"|"+ipAssociatedCredential.getCredentialProfileId());
        }
        if (WM) {
            String errorForWM = getUsefulErrorMessageFromListOfMessage(errorCollection);

            logger.logInfo(CLASSNAME, "Host : " + host + ", Domain : " + domain+ ", User Configuration : MATCHING");
            logger.logInfo(CLASSNAME, errorForWM + " " + host);

            return new CredentialResponse(null, errorForWM, false );
        }


        if (DM || DA || WA || NA) {
            List<Credential> sameDomainCredentials = CredentialUtils.getAllCredentialsOfADomain(domain);
            for (Credential sameDomainCredential : sameDomainCredentials) {
                if (triedCredentials.contains(sameDomainCredential.getCredentialProfileId())) continue;

                CredentialResponse credentialResponse = validateCredentialResponseForHost(sameDomainCredential, host, null);
                triedCredentials.add(credentialResponse.getCredential().getCredentialProfileId());

                if (credentialResponse.getStatus()) {
                    logger.logInfo(CLASSNAME, "Credential " + credentialResponse.getCredential().getCredentialProfileId() + " worked for host " + host);
				    CredentialUtils.associateCredentialWithHost(host, credentialResponse.getCredential().getCredentialProfileId());
				    return credentialResponse;
                }

                if (sameDomainCredentials.size() == 1) {
                    CredentialUtils.getCredentialDisplayableIDFromCredential(credentialResponse.getCredential());
                }
                errorCollection.add(credentialResponse.getResponse()+"|"+sameDomainCredential.getCredentialProfileId());

            }

        }

        if (DA || WA || NA) {
            List<Credential> otherDomainCredentials = CredentialUtils.getAllCredentialsOfAnotherDomain(domain);
            for (Credential otherDomainCredential : otherDomainCredentials) {
                if (triedCredentials.contains(otherDomainCredential.getCredentialProfileId())) continue;
                CredentialResponse credentialResponse = validateCredentialResponseForHost(otherDomainCredential, host, null);
                triedCredentials.add(credentialResponse.getCredential().getCredentialProfileId());

                if (credentialResponse.getStatus()) {
                    logger.logInfo(CLASSNAME, "Credential " + credentialResponse.getCredential().getCredentialProfileId() + " worked for host " + host);
				    CredentialUtils.associateCredentialWithHost(host, credentialResponse.getCredential().getCredentialProfileId());
				    return credentialResponse;
                }

                errorCollection.add(credentialResponse.getResponse()+"|"+otherDomainCredential.getCredentialProfileId());

            }

        }
        if (DA || WA || NA) {
            List<Credential> workgroupCredentials = CredentialUtils.getAllWorkgroupCredentials();
            for (Credential workgroupCredential : workgroupCredentials) {
                if (triedCredentials.contains(workgroupCredential.getCredentialProfileId())) continue;
                CredentialResponse credentialResponse = validateCredentialResponseForHost(workgroupCredential, host, null);
                triedCredentials.add(credentialResponse.getCredential().getCredentialProfileId());

                if (credentialResponse.getStatus()) {
                    logger.logInfo(CLASSNAME, "Credential " + credentialResponse.getCredential().getCredentialProfileId() + " worked for host " + host);
				    CredentialUtils.associateCredentialWithHost(host, credentialResponse.getCredential().getCredentialProfileId());
				    return credentialResponse;
                }
                errorCollection.add(credentialResponse.getResponse()+"|"+workgroupCredential.getCredentialProfileId());

            }

        }

        if (DM) {
            String errorForDM = getUsefulErrorMessageFromListOfMessage(errorCollection);
            logger.logInfo(CLASSNAME, "Host : " + host + ", Domain : " + domain+ ", User Configuration : MATCHING");
            logger.logInfo(CLASSNAME, errorForDM + " " + host);

            return new CredentialResponse(null, errorForDM, false);
        }
        
        if (NA) {
            String errorForNA = getUsefulErrorMessageFromListOfMessage(errorCollection);
            logger.logInfo(CLASSNAME, "Host : " + host + ", Domain : " + domain+ ", User Configuration : ALL");
            logger.logInfo(CLASSNAME, errorForNA + " " + host);

            return new CredentialResponse(null, errorForNA, false);
        }
        
        String returnErrorMsg = getUsefulErrorMessageFromListOfMessage(errorCollection);
        logger.logInfo(CLASSNAME, "Host : " + host + ", Domain : " + domain+ ", User Configuration : ALL");
        logger.logInfo(CLASSNAME, returnErrorMsg + " " + host);

        return new CredentialResponse(null, returnErrorMsg, false );

    }

    public static String getUsefulErrorMessageFromListOfMessage(ArrayList<String> errorCollection) {
        if(errorCollection.isEmpty())return "No working credential found for this host";
        HashSet<String> distinctErrorSet = new HashSet<>();
        HashMap<String,String> errorToCredential = new HashMap<>();
        // each entry is "<error>|<credential profile id>"
        for (String error:errorCollection) {
            distinctErrorSet.add(error.split("[|]")[0]);
            errorToCredential.put(error.split("[|]")[0],error.split("[|]")[1]);
        }
        ArrayList<String> distinctError = new ArrayList<>(distinctErrorSet);
        if(distinctError.size() == 1){
            return distinctError.get(0);

        }
        if(distinctError.contains("Logon failure: unknown user name or bad password")){
            distinctError.remove("Logon failure: unknown user name or bad password");
            if(distinctError.size() == 1){
                return distinctError.get(0);
            }
        }
        if(distinctError.contains("Inadequate permission on admin share folder")){
            return "Inadequate permission on admin share folder";
        }

        if(distinctError.contains("Port 445 is not reachable")){
            return "Port 445 is not reachable";
        }
        return "No working credential found for this host";

    }

    @Override
    public CredentialResponse call() {

        return runCommandAndGetCredentialResponse(credential, host, remoteCommand, waitTimeoutInSeconds);
    }


    public static List<Credential> sortCredentials(List<Credential> allCredentials){
        List<Credential> sortedCredentials = new ArrayList<>();
        List<Credential> withPriority = new ArrayList<>();
        List<Credential> withoutPriority = new ArrayList<>();

        for (Credential credential: allCredentials) {
            if(credential.getPriority() != 0){
                withPriority.add(credential);
            }else {
                withoutPriority.add(credential);
            }
        }
        if(!withPriority.isEmpty()){
            withPriority.sort(Comparator.comparingInt(Credential::getPriority));

        }
        sortedCredentials.addAll(withPriority);
        sortedCredentials.addAll(withoutPriority);
        logger.logInfo(CLASSNAME, "Credential " + sortedCredentials.size() + "---> sortedCredentials " );

        for (Credential cred:sortedCredentials) {
            logger.logInfo(CLASSNAME, "Credential ["+ cred.getName()+"]["+cred.getId()+"]["+cred.getCredentialProfileId()+"]");
        }
        return sortedCredentials;
    }
}

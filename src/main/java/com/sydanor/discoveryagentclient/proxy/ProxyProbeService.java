package com.sydanor.discoveryagentclient.proxy;

import com.jcraft.jsch.Session;
import com.sydanor.discoveryagentclient.Client;
import com.sydanor.discoveryagentclient.ClientConstants;
import com.sydanor.discoveryagentclient.ClientConstants.ProbeErrorCodes;
import com.sydanor.discoveryagentclient.ClientConstants.ProbeTypes;
import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialUtils;
import com.sydanor.discoveryagentclient.ExternalCommandRunnerAgent;
import com.sydanor.discoveryagentclient.GenericResponse;
import com.sydanor.discoveryagentclient.HostDetail;
import com.sydanor.discoveryagentclient.HostTypeDetection;
import com.sydanor.discoveryagentclient.SNMPFacade.SNMPClient;
import com.sydanor.discoveryagentclient.SNMPFacade.SNMPUtils;
import com.sydanor.discoveryagentclient.probes.Probe;
import com.sydanor.discoveryagentclient.probes.ProbeResponse;
import com.sydanor.discoveryagentclient.scanLogs.ScanLogger;
import com.sydanor.discoveryagentclient.sshfacade.CommandResult;
import com.sydanor.discoveryagentclient.sshfacade.SSHCommandRunner;
import com.sydanor.discoveryagentclient.sshfacade.SSHExecutor;
import com.sydanor.discoveryagentclient.vmwareFacade.VSphereConnection;
import com.sydanor.discoveryagentclient.vmwareFacade.vSphereServiceExecutor;
import com.sydanor.discoveryagentclient.windowsFacade.WindowsAdapter;
import com.sydanor.discoveryagentclient.windowsFacade.WindowsUtils;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.snmp4j.smi.OID;

/**
 * Runs one probe on its own thread and then reports the final scan status; the static methods can
 * also be called directly, without a thread.
 */
public class ProxyProbeService extends Thread{
	
	private static final String CLASSNAME = "ProxyProbeService";
	private static final ClientLogger logger = ClientLogger.getLogger();
	public static final String AN_ERROR_OCCURRED_WHILE_PROCESSING = "An error occurred while processing";
	public static final String SENDING_PROBE_RESPONSE_TO_SERVER = "sending probe response to server";
	public static final String SENDING_PROBE_RESPONSE = "Sending probe response = ";
	public static final String COMPLETED_RUNNING_PROBE_ON_HOST = "Completed running Probe on host ";


	final Probe probe;

	ProbeResponse probeResponse;

	public ProxyProbeService(final Probe probe) {
		this.probe	=	probe;
	}


	/**
     * Execute a probe the agent recvd. Depending on the type of probe the relevant action in 
     * taken. For eg if the probe is of type SSH then a SSH session is established to the host 
     * specified and the given command executes on the target host.
     * 
     * @param probe
     *          - The probe to be executed
     *
     * @return ProbeResponse
     *          - The probe response
     */
	public static ProbeResponse  runProbe(final Probe probe){

		// Most branches send their response to the server themselves; what they return is either
		// that same response or an empty placeholder.
		logger.log2Console(CLASSNAME, "Probe Type:::" + probe.getProbeType());
		logger.logInfo(CLASSNAME, "Probe Type:::" + probe.getProbeType());
		final Map<String, String> probeParameters 		= probe.getParameters();
		Credential specifiedCredential			 		= null;

		/*Check validity of the probe*/
		if(probeParameters.get("host") == null){ //no host specified
			// This early failure is returned only; run() reports it through the final scan status.
			return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ProbeErrorCodes.INVALID_PROBE, "No host specified", null, null, ClientUtils.getSessionId(),null,null,  null);
		}

		// The preferred credential is looked up once, before the type dispatch; the SSH, VM_WARE
		// and SNMP branches tie it to the host before they look up a session, service instance or
		// community for that host.
		if(probe.getPreferredCredentialId()!=null){
			logger.logInfo(CLASSNAME,"ProbeService: Got a preferred credential id = "+probe.getPreferredCredentialId());
			/* get the credString this credential Id specifies*/
			specifiedCredential =	CredentialUtils.getCredential(probe.getPreferredCredentialId());
		}

		if(probe.getProbeType().equals(ProbeTypes.SSH)){

			if(probeParameters.get("host") == null){ //no host specified
				return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ProbeErrorCodes.INVALID_PROBE, "No host specified", null, null, ClientUtils.getSessionId(),null,null, null); 
			}
			final String host = probeParameters.get("host");

			if(specifiedCredential!=null){
				CredentialUtils.associateCredentialWithHost(host, specifiedCredential.getCredentialProfileId());
			}

			final Session session			=	SSHExecutor.getSshSessionForHost(host);

			// With no matching credential, the failure is sent to the server here as well as
			// returned, and no per-host scan status is sent.
			if(session == null){
				logger.logInfo(CLASSNAME,probe.getScanId()+" > No Credentials match for host "+host+". Skipping this host");
				ScanLogger.getInstance().log(probe.getScanId(), "No Credentials match for host "+host);
				ProbeResponse probeResponse			    =	new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ProbeErrorCodes.INVALID_CREDENTIAL, "No Credentials Match for host "+host, new StringBuilder(), probe.getProbeType(), ClientUtils.getSessionId(),host, null, null);
				logger.logInfo(CLASSNAME,probe.getScanId()+" > " + SENDING_PROBE_RESPONSE_TO_SERVER);
				ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), probeResponse);
				return probeResponse;
			}


			final ProbeResponse probeResponse =	executeSSHProbe(probe,probeParameters, host, session);

			// The session is disconnected right after the command has run, so it is never reused
			// for another probe.
			Objects.requireNonNull(session).disconnect();

			// The response is replaced only when both markers are present, so output without
			// markers is sent unchanged; "xOUTPUT_STARTS\nok\nOUTPUT_ENDS" becomes "\nok\n".
			if (probeResponse.getResponse().toString().contains("OUTPUT_STARTS") &&	probeResponse.getResponse().toString().contains("OUTPUT_ENDS")) {
				final String response = extractOutputFromSSHProbeResponse(probeResponse.getResponse().toString());
				probeResponse.setResponse(new StringBuilder(response));
			}
			logger.logInfo(CLASSNAME,	probe.getScanId()+" > Completed running Probe : "+probe.getName()+" on host "+host+" sending probe response to server");
			// The per-host status goes out with the final flag false; only run() sends the status
			// that closes the scan.
			ClientUtils.sendScanStatusToServer(ClientUtils.getSessionId(), probe.getScanId(),COMPLETED_RUNNING_PROBE_ON_HOST +host+" "+SENDING_PROBE_RESPONSE_TO_SERVER+" ", false);
			ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), probeResponse);


			return probeResponse;
		}else if(probe.getProbeType().equals(ProbeTypes.VM_WARE)){

			if(probeParameters.get("host") == null){ //no host specified
				return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ProbeErrorCodes.INVALID_PROBE, "No host specified", null, null, ClientUtils.getSessionId(),null,null, null); 
			}
			final String host = probeParameters.get("host");

			if(specifiedCredential!=null){
				CredentialUtils.associateCredentialWithHost(host, specifiedCredential.getCredentialProfileId());
			}
			final ServiceInstance serviceInstance			=	VSphereConnection.getServiceInstanceForHost(host);
			ProbeResponse probeResponse			    =	null;
			// Without a vCenter service instance, the failure is sent to the server and then
			// returned.
			if(serviceInstance == null){
				logger.logInfo(CLASSNAME,	probe.getScanId()+" > No vCenter Credentials match for host "+host+". Skipping this host");
				ScanLogger.getInstance().log(probe.getScanId(), "No vCenter Credentials match for host "+host+". Skipping this host");
				probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ProbeErrorCodes.INVALID_CREDENTIAL, "No vCenter Credentials match for host "+host, new StringBuilder(), probe.getProbeType(), ClientUtils.getSessionId(),host, null, null);
				ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), probeResponse);
			}else{

				probeResponse =	executeVCenterProbe(probe,probeParameters, host, serviceInstance);

				logger.logInfo(CLASSNAME,	probe.getScanId()+" > Completed running vCenter Probe on host "+host+" sending probe response to server");
				ClientUtils.sendScanStatusToServer(ClientUtils.getSessionId(), probe.getScanId(),COMPLETED_RUNNING_PROBE_ON_HOST +host+" "+SENDING_PROBE_RESPONSE_TO_SERVER+" ", false);
				ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), probeResponse);

			}	
			return probeResponse;
		}
		else if(probe.getProbeType().equals(ProbeTypes.SNMP)){

			if(probeParameters.get("host") == null){ //no host specified
				return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ProbeErrorCodes.INVALID_PROBE, "No host specified", null, null, ClientUtils.getSessionId(),null,null, null); 
			}

			final String host = probeParameters.get("host");
			if(specifiedCredential!=null){
				CredentialUtils.associateCredentialWithHost(host, specifiedCredential.getCredentialProfileId());
			}
			final String community =	SNMPUtils.getSNMPCommunityForHost(host);
			ProbeResponse probeResponse			    =	null;
			// Without a community, the failure is sent to the server and then returned.
			if(community == null){
				logger.logInfo(CLASSNAME,	probe.getScanId()+" > No community matches for host "+host+". Skipping this host");
				ScanLogger.getInstance().log(probe.getScanId(), "No community matches for host "+host+". Skipping this host");
				probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ProbeErrorCodes.INVALID_CREDENTIAL, "No community matches for host "+host, new StringBuilder(), probe.getProbeType(), ClientUtils.getSessionId(),host, null, null);
				ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), probeResponse);
			}else{

				probeResponse =	executeSNMPProbe(probe,probeParameters, host, community);
				logger.logInfo(CLASSNAME,	probe.getScanId()+" > Completed running Probe: "+probe.getName()+"  on host "+host+" sending probe response to server");
				ClientUtils.sendScanStatusToServer(ClientUtils.getSessionId(), probe.getScanId(),COMPLETED_RUNNING_PROBE_ON_HOST +host+" "+SENDING_PROBE_RESPONSE_TO_SERVER+" ", false);
				ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), probeResponse);

			}	
			return probeResponse;

		}else if(probe.getProbeType().equals(ProbeTypes.NATIVE)){

			if(probeParameters.get("host") == null){ //no host specified
				return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ProbeErrorCodes.INVALID_PROBE, "No host specified", null, null, ClientUtils.getSessionId(),null,null, null); 
			}
			if(probeParameters.get("command") == null){ //no command specified
				return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ProbeErrorCodes.INVALID_PROBE, "No command specified", null, null, ClientUtils.getSessionId(),null,null, null); 
			}

			final String hostInput		    =	probeParameters.get("host");
			final String command			=	probeParameters.get("command");
			final String logFileName		=	probeParameters.get("logFileName");
			// A log file name takes precedence over the command, yet a command must still be
			// present to get past the check above. noOfLines defaults to "1000" and is trimmed but
			// passed on as text.
			if(logFileName!=null && !logFileName.isEmpty()){
				String noOfLines			=	probeParameters.get("noOfLines");
				if(noOfLines==null){
					noOfLines				=	"1000";
				}
				noOfLines			=	noOfLines.trim();
				final String logFileContent	=	ClientUtils.readLogFile(logFileName, noOfLines);
				final ProbeResponse probeResponse =  new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), true, ProbeErrorCodes.SUCCESS, "Probe Executed Successfully", new StringBuilder(logFileContent), probe.getProbeType(), ClientUtils.getSessionId(),hostInput, null, null);
				ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), probeResponse);
				return probeResponse;
			}

			// The match ignores case. The host input is expanded into a set of IP addresses, each
			// host's type is reported as a scan status as soon as it is known, and all hosts go
			// into one JSON array.
			if(command.equalsIgnoreCase("Get Host Type")){
				// The SNMP timeout is computed once and shared by every host in the range.
				final int snmpOuterTimeout						=	CredentialUtils.calculateSnmpTimeout();


				final JSONArray allHostsJSON	=	new JSONArray();
				final Set<String> hosts		=	ClientUtils.getIPAddressesFromRange(hostInput);
				for (final String host : hosts) {
					final HostDetail hostDetail 	= 	HostTypeDetection.getHostType(host,null,false,false,false,null,snmpOuterTimeout);
					final JSONObject hostJSON			=	new JSONObject();
					hostJSON.put("host", host);
					hostJSON.put("hostType", hostDetail.getHostType());
					hostJSON.put("probableHostType", hostDetail.getProbableHostType());
					hostJSON.put("description", hostDetail.getDescription());

					ClientUtils.sendScanStatusToServer(ClientUtils.getSessionId(), probe.getScanId(),"The Host type for "+host+" is "+hostDetail.getHostType(), false);
					logger.logInfo(CLASSNAME,	probe.getScanId()+" > The Host type for "+host+" is "+hostDetail.getHostType());

					allHostsJSON.put(hostJSON);
				}

				logger.logInfo(CLASSNAME,SENDING_PROBE_RESPONSE+allHostsJSON);
				final ProbeResponse probeResponse =  new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), true, ProbeErrorCodes.SUCCESS, "Probe Executed Successfully", new StringBuilder(allHostsJSON.toString()), probe.getProbeType(), ClientUtils.getSessionId(),hostInput, null, null);
				ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), probeResponse);

				//this probe response is just for the sake of getting returned, it shouldnt be sent to the server
				return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), true, ProbeErrorCodes.SUCCESS, "",new StringBuilder(), probe.getProbeType(), ClientUtils.getSessionId(),hostInput, null, null);
			}

			logger.logInfo(CLASSNAME,	"Running general command = "+command);
			final	CommandResult commandResult						=	ExternalCommandRunnerAgent.runCommandAndGetOutput(command, null, null, 1000, 0, false); 

			if(commandResult.getResult()){

				final ProbeResponse probeResponse =  new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), true, ProbeErrorCodes.SUCCESS, "Probe Executed Successfully", new StringBuilder(commandResult.getOutput()), probe.getProbeType(), ClientUtils.getSessionId(),hostInput, null, null);
				ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), probeResponse);

				//this probe response is just for the sake of getting returned, it shouldnt be sent to the server
				return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), true, ProbeErrorCodes.SUCCESS, "",new StringBuilder(), probe.getProbeType(), ClientUtils.getSessionId(),null, null, null);
			}else{

				// The response sent to the server carries INVALID_PROBE and the exit code, while
				// the response returned carries ERROR_EXECUTING_PROBE and an empty description.
				final ProbeResponse probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ProbeErrorCodes.INVALID_PROBE, "Error running general command scan error code  = "+commandResult.getExitCode(), null, null, ClientUtils.getSessionId(),null,null, null); 
				ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), probeResponse);
				//this probe response is just for the sake of getting returned, it shouldnt be sent to the server
				return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ProbeErrorCodes.ERROR_EXECUTING_PROBE, "",new StringBuilder(), probe.getProbeType(), ClientUtils.getSessionId(),null, null, null);
			}
		}else if(probe.getProbeType().equals(ProbeTypes.SSH_COMMAND)){
			if(probeParameters.get("host") == null){ //no host specified
				return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ProbeErrorCodes.INVALID_PROBE, "No host specified", null, null, ClientUtils.getSessionId(),null,null, null); 
			}
			final String host = probeParameters.get("host");
			// The preferred credential is never associated with the host in this branch, unlike in
			// SSH, VM_WARE and SNMP.
			final Session session			=	SSHExecutor.getSshSessionForHost(host);

			if(session == null){
				ScanLogger.getInstance().log(probe.getScanId(), "No Credentials match for host " + host + ". Skipping this host");
				logger.logInfo(CLASSNAME, "No Credentials match for host "+host+". Skipping this host");
				// Unlike the SSH branch, this credential failure is only returned and never sent
				// to the server.
				return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ProbeErrorCodes.INVALID_CREDENTIAL, "No Credentials Match for host "+host, null, null, ClientUtils.getSessionId(),host,null, null);
			}else{
				final ProbeResponse probeResponse =	executeSSHProbe(probe,probeParameters, host, session);
				session.disconnect();
				ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), probeResponse);
				// This always reports success, even when executeSSHProbe failed; the real result,
				// success or not, has already been sent to the server above.
				return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), true, ProbeErrorCodes.SUCCESS, "",new StringBuilder(), probe.getProbeType(), ClientUtils.getSessionId(),host, null, null);
			}
		}else if(probe.getProbeType().equals(ProbeTypes.WINDOWS_COMMAND)){

			if(probeParameters.get("host") == null){ //no host specified
				return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ProbeErrorCodes.INVALID_PROBE, "No host specified", null, null, ClientUtils.getSessionId(),null,null, null); 
			}
			final String host 				= probeParameters.get("host");
			final String command 			=	probeParameters.get("command");
			if(command == null){
				return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ProbeErrorCodes.INVALID_PROBE, " No command specified in Windows command", null, probe.getProbeType(), ClientUtils.getSessionId(),host,null, null);
			}
			logger.logInfo(CLASSNAME, "Executing commands script on host = "+host);
			// Returns null; the command is handed to Client.sendCommandToHost, and callers must
			// handle the null result.
			Client.sendCommandToHost(host, probe, command, "");
			return null;

		}else if(probe.getProbeType().equals(ProbeTypes.WINDOWS_BATCH_SCRIPT)){
			if(probeParameters.get("host") == null){ //no host specified
				return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ProbeErrorCodes.INVALID_PROBE, "No host specified", null, null, ClientUtils.getSessionId(),null,null, null); 
			}
			final String	host 				= probeParameters.get("host");
			final String script 			=	probeParameters.get("script");
			if(script == null){
				return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ProbeErrorCodes.INVALID_PROBE, " No script specified in WMI Script probe", null, probe.getProbeType(), ClientUtils.getSessionId(),host,null, null);
			}

			logger.logInfo(CLASSNAME, "Executing batch script on host = "+host);
			Client.sendCommandToHost(host, probe, script, "");
			return null;

		}else if(probe.getProbeType().equals(ProbeTypes.WMI_SCRIPT)){
			if(probeParameters.get("host") == null){ //no host specified
				return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ProbeErrorCodes.INVALID_PROBE, "No host specified", null, null, ClientUtils.getSessionId(),null,null, null); 
			}
			final String host 				= probeParameters.get("host");
			logger.logInfo(CLASSNAME, "Executing WMI script probe on host = "+host);
			String script 			=	probeParameters.get("script");
			if(script == null){
				return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ProbeErrorCodes.INVALID_PROBE, " No script specified in WMI Script probe", null, probe.getProbeType(), ClientUtils.getSessionId(),host,null, null);
			}
			// The script is converted by changeVBSintoBatch before it is sent, unlike the batch
			// script branch.
			script=WindowsUtils.changeVBSintoBatch(script);
			Client.sendCommandToHost(host, probe, script, "");
			return null;
		}
		// Unknown probe types are returned only and never sent to the server.
		return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ProbeErrorCodes.INVALID_PROBE, "Probe Type not found", new StringBuilder(), probe.getProbeType(), ClientUtils.getSessionId(),null,null, null);
	}



	/**
     * Execute a SNMP probe
     * 
     * @param probe
     *          - The probe to be executed
     *          
     * @param probeParameters
     *          - probe param
     *          
     * @param host
     *          - The host on which the probe is to be executed
     *          
     * @param community
     *          -  Comminity string 
     *
     * @return ProbeResponse
     *          - The probe response
     */
	public static ProbeResponse executeSNMPProbe(final Probe probe, final Map<String, String> probeParameters, final String host, final String community) {
		@SuppressWarnings("unused")
		String inputOID			=	probeParameters.get("oid");
		// Every host is queried on the same fixed port.
		int port					=	ClientConstants.NETWORK_DEVICES_PORT_USERDEFINED;	
		final	SNMPClient client	=	new SNMPClient("udp:"+host+"/"+port, community);		
		final JSONObject oidValuePair = new JSONObject();
		final String commaSeparatedOIDs			=	probeParameters.get("command");
		List<String> OIDList				=	null;

		if(commaSeparatedOIDs==null){
			//this means user has not provided any OID, so use the default ones
			OIDList = SNMPUtils.getDefaultOIDs();	
		}else{
			// split drops trailing empty entries, so "a,b," yields two OIDs; entries are not
			// trimmed, so spaces after commas stay in the OID text.
			final String[] oids						= commaSeparatedOIDs.split(",");
			OIDList = Arrays.asList(oids);
		}

		// The SNMP version is determined for this host before the client starts and is used for
		// every OID.
		final int version	=	SNMPUtils.getTargetHostSNMPVersion(host, port, community);
		try{
			client.start();
			for (final String oidText : OIDList) {
				final OID[] oids 				= new OID[1];
				oids[0]							= new OID(oidText);
				final String value 				= client.getAsString(new OID(oidText),version);
				// OIDs whose value is null or contains "noSuchInstance" are left out of the
				// result.
				if(value != null && !value.contains("noSuchInstance")){
					oidValuePair.put(oidText, value);		
				}
			}
		}catch (final IOException e) {
			logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
		}finally{
			// The client is stopped whether or not the gets succeeded.
			try {
				client.stop();
			} catch (final IOException e) {
				logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
			}
		}

		// These two keys are always present, even when no OID answered.
		oidValuePair.put("recordId", host);
		oidValuePair.put("IP Address", host);

		// requireNonNull throws if no credential is associated with the host.
		return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), true, ProbeErrorCodes.SUCCESS, "Probe Executed Successfully", new StringBuilder(oidValuePair.toString()), probe.getProbeType(), ClientUtils.getSessionId(),host, Objects.requireNonNull(CredentialUtils.getAssociatedCredential(host)).getCredentialProfileId(), null);
	}

	/**
     * Execute a vCenter probe
     * 
     * @param probe
     *          - The probe to be executed
     *          
     * @param probeParameters
     *          - probe parameters
     * 
     * @param host
     *          - The target host
     * 
     * @param serviceInstance
     *          - The VCenter service instance used to get the VM details
     *
     * @return ProbeResponse
     *          - The probe response
     */
	public static ProbeResponse executeVCenterProbe(final Probe probe, final Map<String, String> probeParameters, final  String host, final ServiceInstance serviceInstance) {
		final GenericResponse response	=	vSphereServiceExecutor.getHostAndVMDetails(serviceInstance, host);
		// Only status -1 counts as failure; in both cases the error message field carries the
		// response body.
		if(response.getStatus()==-1){
			return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ProbeErrorCodes.ERROR_EXECUTING_PROBE, "", new StringBuilder(response.getErrorMessage()), probe.getProbeType(), ClientUtils.getSessionId(),host,null, null);
		}else{
			return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), true, ProbeErrorCodes.SUCCESS, "Probe Executed Successfully", new StringBuilder(response.getErrorMessage()), probe.getProbeType(), ClientUtils.getSessionId(),host, Objects.requireNonNull(CredentialUtils.getAssociatedCredential(host)).getCredentialProfileId(), null);
		}
	}

	/**
     * Run a script on a windows box
     * 
     * @param probe
     *          - The probe to be executed
     *          
     * @param probeParameters
     *          - probe param
     *          
     * @param host
     *          - The host on which the probe is to be executed
     *          
     * @param script
     *          - The script which should be executed
     *
     * @return ProbeResponse
     *          - The probe response
     */
	public static ProbeResponse executeWindowsBatchScriptProbe(	Probe probe,Map<String, String> probeParameters,	String host, String script	) {


		// The temp folder sits under the working directory; mkdir creates only this last level.
		final String cwd = System.getProperty("user.dir")+File.separator+"temp";
		if(!new File(cwd).exists()){
			new File(cwd).mkdir();
		}

		final String outputFileName = ClientUtils.generateNewUUID()+".txt";
		final String outputFileLocation = cwd+File.separator+outputFileName;

		// Each call gets a fresh UUID in the script name, so concurrent probes do not overwrite
		// each other's scripts.
		final String tempScriptFile = "sydanor_"+ClientUtils.generateNewUUID()+".bat";
		final String tempScriptFileLocation = cwd+File.separator+tempScriptFile;


		if(!new File(outputFileLocation).exists()){
			try {
				new File(outputFileLocation).createNewFile();
			} catch (final IOException e1) {
				logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e1);
			}
		}

		// The script is written before the domain lookup, so it exists even when the probe fails
		// for lack of a domain or credentials.
		ClientUtils.writeTextToFile(script, tempScriptFileLocation);

		final String domain = WindowsUtils.getDomainNameOfRemoteMachine(host);
		logger.logInfo(CLASSNAME, "found domain to be "+domain+", for host = "+host);
		if(domain == null){
			return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ProbeErrorCodes.ERROR_EXECUTING_PROBE, "Error Executing probe, could not find domain", null, probe.getProbeType(), ClientUtils.getSessionId(),host,null, null);
		}

		//fetch all credentials that belong to this domain
		final List<Credential> credentials = CredentialUtils.getAllCredentialsOfADomain(domain);
		// Workgroup credentials are tried only when the domain has none; add requires the list
		// returned for the domain to be mutable.
		if(credentials.isEmpty()){
			logger.logInfo(CLASSNAME,	"Could not find any domain credential for host = "+host+", domain = "+domain);
			logger.logInfo(CLASSNAME,	"Trying workgroup credentials");
			final Credential credential  = WindowsAdapter.getCredentialForAWorkgroupHost(host);
			if(credential != null){
				logger.logInfo(CLASSNAME,	"Found working credentials for host = "+host+"credential name = "+credential.getUserName());
				credentials.add(credential);
			}
		}

		if(credentials.isEmpty()){
			return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ProbeErrorCodes.ERROR_EXECUTING_PROBE, "Error Executing probe, No credentials working for host", null, probe.getProbeType(), ClientUtils.getSessionId(),host,null, null);
		}

		// This holds the last failure, so a run where every credential fails reports the exit code
		// of the last credential tried.
		ProbeResponse failedResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false,ProbeErrorCodes.ERROR_EXECUTING_PROBE, "Error Executing probe", null, probe.getProbeType(), ClientUtils.getSessionId(),host,null, null);
		// Credentials are tried in list order, and the first one whose command succeeds ends the
		// loop with its profile id in the response.
		for(Credential credential : credentials){



			/*Step 1 : Execute the script using PA Exec*/
			final String remoteCommand					=	" -c -csrc \""+tempScriptFileLocation+"\" " +"\""+WindowsUtils.getTargetPath(tempScriptFile)+"\"";
			logger.logInfo(CLASSNAME,	"RemoteCommand = "+remoteCommand);

			// The command carries the credential's user name and password for the remote run.
			final String command =	WindowsUtils.getPACommandToRunRemoteCommand(WindowsUtils.windowsUserName(credential), credential.getPassword(), host, remoteCommand);
			// The command runs through the thread pool, with 5000 passed as the timeout argument.
			final	CommandResult commandResult						=	ExternalCommandRunnerAgent.runCommandAndGetOutputWithThreadPool(command, null, null, 5000, 0, false); 
			if(commandResult.getResult()){
				final String output = commandResult.getOutput();
				logger.logInfo(CLASSNAME,	"Power Admin Command Output= "+output );
				return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), true, ProbeErrorCodes.SUCCESS, "Probe Executed Successfully", new StringBuilder(output), probe.getProbeType(), ClientUtils.getSessionId(),host,credential.getCredentialProfileId(), null);
			}else{
				if(commandResult.getExitCode()==-6 || commandResult.getExitCode()==-9){
					logger.logInfo(CLASSNAME,	"Removing host domain association. Error code = "+commandResult.getExitCode());
				}
				logger.logInfo(CLASSNAME,	"Output = "+commandResult.getOutput());
				failedResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false,ProbeErrorCodes.ERROR_EXECUTING_PROBE, "Error Executing probe, step 1 could not run WMI successfully , error code = "+commandResult.getExitCode(), null, probe.getProbeType(), ClientUtils.getSessionId(),host,null, null);
			}
		}
		return failedResponse;
	}

	/**
     * Executes a WMI probe
     * 
     * @param probe
     *          - The probe to be executed
     *          
     * @param probeParameters
     *          - probe parameters
     *          
     * @param host
     *          - The host the probe should be executed on
     *
     * @return ProbeResponse
     *          - The probe response
     */
	public static ProbeResponse executeWMIScriptProbe(final Probe probe, final Map<String, String> probeParameters,final String host) {
		// The script is checked and converted here as well, so this method can be called without
		// going through runProbe.
		String script 			=	probeParameters.get("script");
		if(script == null){
			return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ProbeErrorCodes.INVALID_PROBE, " No script specified in WMI Script probe", null, probe.getProbeType(), ClientUtils.getSessionId(),host,null, null);
		}
		script=WindowsUtils.changeVBSintoBatch(script);

		final String cwd = System.getProperty("user.dir")+File.separator+"temp";
		if(!new File(cwd).exists()){
			new File(cwd).mkdir();
		}

		final String outputFileName = ClientUtils.generateNewUUID()+".txt";
		final String outputFileLocation = cwd+File.separator+outputFileName;

		final String tempScriptFile = "sydanor_"+ClientUtils.generateNewUUID()+".bat";
		final String tempScriptFileLocation = cwd+File.separator+tempScriptFile;

		if(!new File(outputFileLocation).exists()){
			try {
				new File(outputFileLocation).createNewFile();
			} catch (final IOException e1) {
				logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e1);
			}
		}

		ClientUtils.writeTextToFile(script, tempScriptFileLocation);

		final String domain = WindowsUtils.getDomainNameOfRemoteMachine(host);
		logger.logInfo(CLASSNAME, "found domain to be "+domain+", for host = "+host);
		if(domain == null){
			return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ProbeErrorCodes.ERROR_EXECUTING_PROBE, "Error Executing probe, could not find domain", null, probe.getProbeType(), ClientUtils.getSessionId(),host,null, null);
		}

		//fetch all credentials that belong to this domain
		final List<Credential> credentials = CredentialUtils.getAllCredentialsOfADomain(domain);
		// Workgroup credentials are tried only when the domain has none; add requires the list
		// returned for the domain to be mutable.
		if(credentials.isEmpty()){
			logger.logInfo(CLASSNAME, "Could not find any domain credential for host = "+host+", domain = "+domain);
			logger.logInfo(CLASSNAME, "Trying workgroup credentials");
			final Credential credential  = WindowsAdapter.getCredentialForAWorkgroupHost(host);
			if(credential != null){
				logger.logInfo(CLASSNAME, "Found working credentials for host = "+host+", credential name = "+credential.getName());
				credentials.add(credential);
			}
		}

		if(credentials.isEmpty()){
			return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ProbeErrorCodes.ERROR_EXECUTING_PROBE, "Error Executing probe, No credentials working for host", null, probe.getProbeType(), ClientUtils.getSessionId(),host,null, null);
		}

		ProbeResponse failedResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false,ProbeErrorCodes.ERROR_EXECUTING_PROBE, "Error Executing probe", null, probe.getProbeType(), ClientUtils.getSessionId(),host,null, null);
		// Credentials are tried in list order; the first success returns, otherwise the last
		// failure is returned.
		for(Credential credential : credentials){
			/*Step 1 : Execute the script using PA Exec*/
			final String remoteCommand					=	" -c -csrc \""+tempScriptFileLocation+"\" " +"\""+WindowsUtils.getTargetPath(tempScriptFile)+"\"";
			final String command =	WindowsUtils.getPACommandToRunRemoteCommand(WindowsUtils.windowsUserName(credential), credential.getPassword(), host, remoteCommand);
			logger.logInfo(CLASSNAME,	"username = "+credential.getUserName()+", host = "+host);
			final	CommandResult commandResult						=	ExternalCommandRunnerAgent.runCommandAndGetOutputWithThreadPool(command, null, null, 5000, 0, false); 
			if(commandResult.getResult()){
				final String output = commandResult.getOutput();
				return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), true, ProbeErrorCodes.SUCCESS, "Probe Executed Successfully", new StringBuilder(output), probe.getProbeType(), ClientUtils.getSessionId(),host,credential.getCredentialProfileId(), null);
			}else{
				logger.logInfo(CLASSNAME,	"Output = "+commandResult.getOutput());
				failedResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false,ProbeErrorCodes.ERROR_EXECUTING_PROBE, "Error Executing probe, step 1 could not run WMI successfully , error code = "+commandResult.getExitCode(), null, probe.getProbeType(), ClientUtils.getSessionId(),host,null, null);
			}
		}
		return failedResponse;
	}



	@Override
	public void run() {
		ProbeResponse probeResponse;
		// A null probe gets an error response and no thread is registered for it.
		if(probe==null){

			probeResponse			=	new ProbeResponse(null, null, null, false, ProbeErrorCodes.INVALID_PROBE, "Null Probe", null, null, ClientUtils.getSessionId(),null,null, null);	
		}else{

			// The thread is registered under the scan id before the probe runs.
			Client.addThreadToMap(probe.getScanId(), Thread.currentThread());
			probeResponse			=	runProbe(probe);
		}

		// runProbe returns null for the three Windows types, which the requireNonNull in the else
		// branch below would reject, so these types return here without a final scan status.
		if(probe != null && (probe.getProbeType() == ProbeTypes.SSH_COMMAND || probe.getProbeType() == ProbeTypes.WMI_QUERY || probe.getProbeType()==ProbeTypes.WINDOWS_BATCH_SCRIPT || probe.getProbeType() == ProbeTypes.WINDOWS_COMMAND || probe.getProbeType()==ProbeTypes.WMI_SCRIPT)){
			return;
		}

		// The final scan status is sent with the final flag true; it reports completion only when
		// a response exists and its status is true.
		if(probeResponse !=null && probeResponse.isStatus()){
			ClientUtils.sendScanStatusToServer(ClientUtils.getSessionId(), probe.getScanId(),"Discovery Agent completed the Scan", true);
		}else{
			// A null probeResponse makes requireNonNull throw here.
			ClientUtils.sendScanStatusToServer(ClientUtils.getSessionId(), probe == null ? null : probe.getScanId(),"Error occurred While Running Probe "+Objects.requireNonNull(probeResponse).getDescription(), true);
		}

	}

	/**
     * Executes a SSH probe
     * 
     * @param probe
     *          - The probe to be executed
     *          
     * @param probeParameters
     *          - probe parameters
     *          
     * @param host
     *          - The host the probe should be executed on
     *          
     * @param session
     *          - The SSH session
     *
     * @return ProbeResponse
     *          - The probe response
     */
	public static ProbeResponse executeSSHProbe(final Probe probe, final Map<String, String> probeParameters,
			final String host, final Session session) {
		ProbeResponse probeResponse;
		// A missing key gives false, and parseBoolean also gives false for any value other than
		// "true" in any case.
		final boolean useSSHShell			=	probeParameters.containsKey("useSSHShell")?Boolean.parseBoolean(probeParameters.get("useSSHShell")):false;
		final String command 			=	probeParameters.get("command");
		if(command == null){
			return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ProbeErrorCodes.INVALID_PROBE, " No command specified in SSH probe", null, probe.getProbeType(), ClientUtils.getSessionId(),host,null, null);
		}else{
			// The probe's own timeout is used only when it is set and positive; null or 0 falls
			// back to the maximum SSH execution timeout.
			final CommandResult commandResult  = SSHCommandRunner.executeCommand(session, command, false,probe.getTimeOutInSecs()!=null && probe.getTimeOutInSecs()>0?probe.getTimeOutInSecs():SSHCommandRunner.getSshMaximumExecutionTimeout(),useSSHShell);
			if(!commandResult.getResult()){
				// On failure the command output serves as both the description and the response
				// body.
				probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ProbeErrorCodes.ERROR_EXECUTING_PROBE, commandResult.getOutput(), new StringBuilder(commandResult.getOutput()), probe.getProbeType(), ClientUtils.getSessionId(),host,null, null);
			}else{
				// requireNonNull throws if no credential is associated with the host.
				probeResponse =  new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), true, ProbeErrorCodes.SUCCESS, "Probe Executed Successfully", new StringBuilder(commandResult.getOutput()), probe.getProbeType(), ClientUtils.getSessionId(),host, Objects.requireNonNull(CredentialUtils.getAssociatedCredential(host)).getCredentialProfileId(), null);
			}
		}
		return probeResponse;
	}


	/**
     * Extracts the output for a SSH probe response
     * 
     * @param response
     *          - The output generated from the probe
     *
     * @return String
     *          - The text between the OUTPUT_STARTS and OUTPUT_ENDS markers, or the response unchanged if either marker is missing
     */
	public static String extractOutputFromSSHProbeResponse(final String response) {
		String trimmedResponse="";
		if (response.contains("OUTPUT_STARTS") && response.contains("OUTPUT_ENDS")) {
			// The reluctant group stops at the first OUTPUT_ENDS after the first OUTPUT_STARTS,
			// and DOTALL lets it span lines; "aOUTPUT_STARTSbOUTPUT_ENDScOUTPUT_ENDS" gives "b".
			// If every OUTPUT_ENDS comes before OUTPUT_STARTS, nothing matches and the result is
			// empty.
			final Pattern pattern = Pattern.compile("OUTPUT_STARTS(.*?)OUTPUT_ENDS", Pattern.DOTALL | Pattern.MULTILINE);
			final Matcher matcher = pattern.matcher(response);
			if (matcher.find()) {
				trimmedResponse = trimmedResponse.concat(matcher.group(1));
			}
		} else {
			return response;
		}
		return trimmedResponse;
	}

	/**
     * MAIN METHOD
     * 
     * @param args
     *          - arguments
     */
	public static void main(final String[] args)  {
		new ProbeResponse("1", "2", "3", true, ProbeErrorCodes.SUCCESS, "", new StringBuilder(), ProbeTypes.NATIVE, ClientUtils.getSessionId(), "192.168.48.6",null, null);

	}
}

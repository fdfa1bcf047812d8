/*
 * Receives JSON messages from the server over a Netty HTTP connection and routes each one, by its
 * "type" field, to a static handler. Depending on the type, the handler updates shared client
 * state, starts a worker thread or probe service, or puts a reply on the blocking queue of a
 * waiting request. channelRead0 turns each content part into a JSONObject and passes it, with the
 * HTTP status, to allNettyCalls, which runs the handler groups in a fixed order. Only
 * callWithReturn can end that run early. Most state touched here lives in static fields of Client,
 * ClientUtils, CredentialUtils and CyberArkUtils, shared with the threads this class starts. The
 * only reconnect started from this class is the one channelUnregistered launches after a channel
 * goes away, whether it was closed by session validation, by exceptionCaught or by the connection
 * itself.
 */
package com.sydanor.discoveryagentclient;

import com.google.gson.reflect.TypeToken;
import com.sydanor.discoveryagent.agent.Agent;
import com.sydanor.discoveryagent.agent.AgentRequest;
import com.sydanor.discoveryagentclient.activedirectory.ADConfig;
import com.sydanor.discoveryagentclient.activedirectory.ActiveDirectoryCredentialThread;
import com.sydanor.discoveryagentclient.activedirectory.ActiveDirectoryFetchUserThread;
import com.sydanor.discoveryagentclient.activedirectory.ActiveDirectoryUtils;
import com.sydanor.discoveryagentclient.activedirectory.LDAPCredentialThread;
import com.sydanor.discoveryagentclient.activedirectory.LDAPFetchUserThread;
import com.sydanor.discoveryagentclient.cyberark.CyberArkUtils;
import com.sydanor.discoveryagentclient.infoblox.InfoBloxIPForSubnetThread;
import com.sydanor.discoveryagentclient.infoblox.InfoBloxIPThread;
import com.sydanor.discoveryagentclient.infoblox.InfoBloxNetworkThread;
import com.sydanor.discoveryagentclient.infoblox.InfoBloxSelectedNetwork;
import com.sydanor.discoveryagentclient.infoblox.ValidateInfoBloxCredentials;
import com.sydanor.discoveryagentclient.kubernetes.KubernetesUtils;
import com.sydanor.discoveryagentclient.probes.Probe;
import com.sydanor.discoveryagentclient.probes.ProbeResponse;
import com.sydanor.discoveryagentclient.probes.ProbeService;
import com.sydanor.discoveryagentclient.proxy.ProxyResponse;
import com.sydanor.discoveryagentclient.scanLogs.ScanLogger;
import com.sydanor.discoveryagentclient.windowsFacade.WindowsUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The dispatch and handler methods are static and work only from their arguments and the shared
 * static state of other classes, so this handler keeps no fields of its own beyond constants and
 * the logger.
 */
public class ClientHandler extends SimpleChannelInboundHandler<HttpObject> {

	/**
	 * Source tag passed as the first argument of the logInfo, logError and Print calls in this
	 * class.
	 */
	private static final String CLASSNAME = "ClientHandler";
	/**
	 * Operation label of each Print line written by addOrUpdateCyberarkCredential.
	 */
	public static final String ADD_OR_UPDATE_CYBERARK_CREDENTIAL="ADD_OR_UPDATE_CYBERARK_CREDENTIAL";
	/**
	 * Loopback address reported as the host in probe responses that concern this client itself
	 * rather than an agent, as in invalidInfoBloxCred and selfUpdateDiscoveryClient.
	 */
	public static final String HOST="127.0.0.1";
	/**
	 * Key of the payload inside each server message. Handlers take its string form and often parse
	 * it again, which works whether the payload was sent as a nested object or as JSON text.
	 */
	public  static final String MESSAGE = "message";
	/**
	 * REQUEST_ID, RESPONSE, AGENT_ID and STATUS are the keys read from acknowledgement payloads;
	 * the request id selects the blocking queue that receives the reply.
	 */
	public  static final String REQUEST_ID = "requestId";
	public static final String RESPONSE = "response";
	public static final String AGENT_ID = "agentId";
	public static final String STATUS = "status";
	/**
	 * The three labels are joined into acknowledgement log lines. For example, request r1 with
	 * status true, agent a1 and response ok gives "r1 >> Status : true, Agent ID : a1, Response :
	 * ok".
	 */
	public static final String STATUS_LABEL = ">> Status : ";
	public static final String AGENT_ID_LABEL = ", Agent ID : ";
	public static final String RESPONSE_LABEL = ", Response : ";
	/**
	 * Probe payloads nest their settings under parameters. The InfoBlox and AD handlers read a
	 * further JSON document from parameters.extraParameters.
	 */
	public  static final String PARAMETERS = "parameters";
	public  static final String EXTRA_PARAMETERS = "extraParameters";
	/**
	 * Method label for the Print lines in getAllCyberarkCredentials.
	 */
	public  static final String CHANNEL_READ_0 = "channelRead0";
	public  static final String UPDATE_TRIGGERED_ON_AGENT = "Update triggered on Agent";
	public  static final String USERNAME = "username";
	/**
	 * Compared, ignoring case, with a stored credential's type when counting InfoBlox credentials.
	 */
	public static final String INFOBLOX = "INFOBLOX";
	/**
	 * Key in the InfoBlox extra parameters whose value must equal a stored credential's IP range
	 * exactly.
	 */
	public  static final String IPADDRESS = "ipaddress";
	/**
	 * Error text of the failed probe response sent when no matching stored InfoBlox credential
	 * exists.
	 */
	public  static final String INFOBLOX_CREDENTIALS_ARE_NOT_FOUND_IN_DISCOVERY_APP_PLEASE_ADD_INFOBLOX_CREDENTIALS_AND_THEN_SYNC = "Infoblox credentials are not found in discovery app...Please add infoblox credentials and then sync";
	public  static final String RESULT = "result";



	// Logger Utility
	private static final ClientLogger logger = ClientLogger.getLogger();

	/**
	 * Fixed text logged together with each stack trace this class prints.
	 */
	public static final String AN_ERROR_OCCURRED_WHILE_PROCESSING = "An error occurred while processing";

    /**
     * Runs once per inbound HttpObject. A full response is both an HttpResponse and an
     * HttpContent, so its own status reaches the dispatcher. A bare content part carries no status
     * and is dispatched with the default OK. Each part is parsed on its own as a complete JSON
     * object, so a part holding only a fragment of a body fails to parse. That JSONException, like
     * any exception thrown by the handlers, goes to exceptionCaught, which closes the channel.
     */
    @Override
	/** Message actually received from EM. */
	public void channelRead0(ChannelHandlerContext ctx, HttpObject msg) throws Exception {
		logger.logInfo(CLASSNAME,"Client Recieved Message");
		HttpResponseStatus status = HttpResponseStatus.OK;
		boolean readingChunks = false;
		if (msg instanceof HttpResponse response) {
            status = response.status();
			if (response.status().code() == 200 && HttpUtil.isTransferEncodingChunked(response)) {
				readingChunks = true;
			}
		}

		if (msg instanceof HttpContent content) {
            // The body bytes are decoded as UTF-8 before parsing; an empty or non-JSON body throws
            // here.
            String response = content.content().toString(CharsetUtil.UTF_8);
			JSONObject jsonResponse = new JSONObject(response);
			// Dispatch the message by its type
			allNettyCalls(ctx, jsonResponse, status);
		}
	}

	/**
	 * Run all the netty calls depending on the conditions
	 * @param ctx
	 * @param jsonResponse
	 * @param status
	 * @throws Exception
	 */
	private static void allNettyCalls(ChannelHandlerContext ctx, JSONObject jsonResponse, HttpResponseStatus status) throws Exception {
		// Runs every group in the order written. Each group compares the type field with its own
		// fixed strings, so a type matching none of them is ignored. A message without a type
		// makes the first get call throw JSONException. The groups before callWithReturn run for
		// every message that gets this far; the rest are skipped only when it returns true.
		if (jsonResponse != null) {
			// Flush so pending console output is not held back
			System.out.flush();

			//All operations related to client
			clientOperations(jsonResponse);

			// All operations related to scan
			scanOperations(jsonResponse);

			// All operations related to infoblox
			infoBloxOperations(jsonResponse);

			// All operations related to credential
			credentialOperations(jsonResponse);

			//criteria which return before executing any other action in the table
			if(callWithReturn(ctx, jsonResponse, status)){
				// No type string tested in callWithReturn is tested by any later group, so
				// returning here only skips comparisons that cannot match this message.
				return;
			}

			//Operations that execute with probe service
			operationsWithProbeService(jsonResponse);

			// All operations related to App Updates
			fetchAppUpdates(jsonResponse);

			//All AD and LDAP related operations
			adAndLdapUpdates(jsonResponse);

			//SNMPWALK related operations
			snmpWalk(jsonResponse);

			//All CyberArk related operations
			cyberArkUpdates(jsonResponse);

			//All Agent Updates
			fetchAgentUpdates(jsonResponse);

		}
	}

	/**
	 * call all the scan related functions
	 * @param jsonResponse Message from server
	 */
	private static void scanOperations(JSONObject jsonResponse) {

		// Each test re-reads the type field. The tests are independent ifs, but because the
		// strings differ, at most one of them matches.
		if(jsonResponse.get("type").toString().equals("/probe")){
			probe(jsonResponse);
		}

		if(jsonResponse.get("type").toString().equals("/stopScan")){
			stopScan(jsonResponse);
		}

		if(jsonResponse.get("type").toString().equals("/getAllAgentInfo")){
			getAllAgents(jsonResponse);
		}

		if(jsonResponse.get("type").toString().equals("/getProbeForName")){
			getProbeForName(jsonResponse);
		}


		if(jsonResponse.get("type").toString().equals(ClientConstants.SEND_PAEXEC_CONFIGURATION)){
			sendPaexecConfiguration(jsonResponse);
		}
	}

	/**
	 * call all the infoblox related functions
	 * @param jsonResponse Message from server
	 */
	private static void infoBloxOperations(JSONObject jsonResponse) {

		// Each InfoBlox handler either starts a worker thread or sends a failure response; none of
		// them makes the InfoBlox call on this thread.
		if(jsonResponse.get("type").toString().equals("/validateInfoBloxCredential")){
			validateInfobloxCredentials(jsonResponse);
		}

		if(jsonResponse.get("type").toString().equals("/getSelectedInfoBloxNetworks")){
			getSelectedInfobloxNetworks(jsonResponse);
		}

		if(jsonResponse.get("type").toString().equals("/getAllInfoBloxNetworks")){
			getAllInfobloxNetworks(jsonResponse);
		}

		if(jsonResponse.get("type").toString().equals("/getAllInfoBloxIPAddressForSubnet")){
			getAllInfobloxIpaddressForSubnet(jsonResponse);
		}

		if(jsonResponse.get("type").toString().equals("/getAllInfoBloxIps")){
			getInfobloxIp(jsonResponse);
		}
	}

	/**
	 * call all the client related functions
	 * @param jsonResponse Message from server
	 * @throws InterruptedException if waiting for the server channel to close is interrupted
	 */
	private static void clientOperations(JSONObject jsonResponse) throws InterruptedException {
		// /restartClient and /shutdownClient act on the whole process through ClientUtils and
		// Client. /updateClient runs the downloaded installer and waits for it before this method
		// returns.
		if(jsonResponse.get("type").toString().equals("/deleteClientSession")){
			delClientSession();
		}

		if(jsonResponse.get("type").toString().equals("/restartClient")){
			restartClient();
		}

		if(jsonResponse.get("type").toString().equals("/restoreAgentsToApplication")){
			restoreAgentsToApplication(jsonResponse);
		}

		if(jsonResponse.get("type").toString().equals("/createBatFile")){
			createBatFile(jsonResponse);
		}

		if(jsonResponse.get("type").toString().equals("/uninstallSydanorDiscoveryApplication")){
			uninstallSydanorDiscoveryApplication(jsonResponse);
		}

		if(jsonResponse.get("type").toString().equals("/updateClient")){
			updateClient(jsonResponse);
		}
		if(jsonResponse.get("type").toString().equals("/shutdownClient")){
			shutdownClient();
		}
	}

	/**
	 * all the requests that are handled by starting a probe service
	 * @param jsonResponse Message from server
	 */
	private static void operationsWithProbeService(JSONObject jsonResponse) {
		// All nine types go through callStartProbeService, which deserializes the payload into one
		// Probe and starts a ProbeService for it. The type string itself is not passed on, so
		// anything that tells these requests apart must be inside the payload.
		if(jsonResponse.get("type").toString().equals("/refreshDiscoveryComponent")){
			callStartProbeService(jsonResponse);
		}
		if(jsonResponse.get("type").toString().equals("/sendSwMonitorRequest")){
			callStartProbeService(jsonResponse);
		}

		if(jsonResponse.get("type").toString().equals("/sendSwMonitorRequestForParticularAgent")){
			callStartProbeService(jsonResponse);
		}

		if(jsonResponse.get("type").toString().equals("/sendHotFixUpdateRequest")){
			callStartProbeService(jsonResponse);
		}

		if(jsonResponse.get("type").toString().equals("/sendMonitorProfileRequest")){
			callStartProbeService(jsonResponse);
		}

		if(jsonResponse.get("type").toString().equals("/runBatchScriptFromEM")){
			callStartProbeService(jsonResponse);
		}

		if(jsonResponse.get("type").toString().equals("/get-spicework-db")){
			callStartProbeService(jsonResponse);
		}

		if(jsonResponse.get("type").toString().equals("/updateCronSchedulesInAgent")){
			callStartProbeService(jsonResponse);
		}

		if(jsonResponse.get("type").toString().equals("/deleteAgent")){
			callStartProbeService(jsonResponse);
		}
	}

	/**
	 * call all the credential related functions
	 * @param jsonResponse Message from server
	 * @throws IOException throws IO Exception
	 */
	private static void credentialOperations(JSONObject jsonResponse) throws IOException {
		if(jsonResponse.get("type").toString().equals("/getCyberArkAttributes")){
			getCyberarkAttributes(jsonResponse);
		}

		if(jsonResponse.get("type").toString().equals("/getCredentialConfiguration")){
			getCredentialConfiguration(jsonResponse);
		}

		if(jsonResponse.get("type").toString().equals("/getAllCredentials")){
			getAllCredentials(jsonResponse);
		}

		if(jsonResponse.get("type").toString().equals("/getAllCyberarkCredentials")){
			getAllCyberarkCredentials(jsonResponse);
		}

		if(jsonResponse.get("type").toString().equals("/updateCredentials")){
			updateCredentials(jsonResponse);
		}

		// Delete passes true for the CyberArk flag; updateCredentials reaches the same delete with
		// false and then re-adds the credential.
		if(jsonResponse.get("type").toString().equals("/deleteCredentials")){
			deleteCredentials(jsonResponse, "Got delete credentials request from server", true);
		}

		if(jsonResponse.get("type").toString().equals("/flushCredentialAssociation")){
			flushCredentialAssociation(jsonResponse);
		}

		if(jsonResponse.get("type").toString().equals("/activateOrDeactivateCredentials")){
			activateOrDeactivateCredentials(jsonResponse);
		}
	}

	/**
	 * call all operations with return
	 * @param ctx Channel Handler Context
	 * @param jsonResponse Message from server
	 * @param status Status of channel
	 * @throws Exception throws exception if any occurs
	 */
	private static boolean callWithReturn(ChannelHandlerContext ctx, JSONObject jsonResponse, HttpResponseStatus status) throws Exception {
		// Each branch returns true only in its failure case: a rejected heartbeat, login or
		// session, or an acknowledgement without a request id. A successful branch returns false,
		// and processing carries on to the later groups.
		if(jsonResponse.get("type").toString().equals("/heartBeat")){
			if(heartbeatRequest(jsonResponse, status)){
				return true;
			}
		}
		if(validateClient(ctx, jsonResponse, status)){
			return true;
		}

		if(jsonResponse.get("type").toString().equals("/sendAgentSelfScanOutput")){
			// Four acknowledgement types share sendAddedCronAcknowledgementToServer. They differ
			// only in the log line written when the request id is missing.
			if(sendAddedCronAcknowledgementToServer(jsonResponse,"Found one response for SEND_AGENT_SELF_SCAN_OUTPUT without request id")){
				return true;
			}
		}
		if(jsonResponse.get("type").toString().equals("/sendSoftwareUsageMetrics")){
			if(sendAddedCronAcknowledgementToServer(jsonResponse,"Found one response for SEND_SOFTWARE_USAGE_METRICS without request id")){
				return true;
			}
		}
		if(jsonResponse.get("type").toString().equals("/getLatestScheduledCronTimings")){
			if(sendAddedCronAcknowledgementToServer(jsonResponse,"Found one response for GET_LATEST_SCHEDULED_CRON_TIMINGS without request id")){
				return true;
			}
		}
		if(jsonResponse.get("type").toString().equals("/checkForHotfixUpdate")){
			if(sendAddedCronAcknowledgementToServer(jsonResponse,"Found one response for CHECK_FOR_HOTFIX_UPDATE without request id")){
				return true;
			}
		}
		if(jsonResponse.get("type").toString().equals("/getDiscoveryApplicationVersions")){
			if(getDiscoveryApplicationVersions(jsonResponse)){
				return true;
			}
		}

		// AD and LDAP user replies share one handler, which chooses the queue map from the type.
		if(jsonResponse.get("type").toString().equals("/sendAdUsersToEm") || jsonResponse.get("type").toString().equals("/sendLDAPUsersToEm")){
			if(sendAdUsersToEm(jsonResponse)){
				return true;
			}
		}
		// Whatever acknowledgementToServer returns becomes the result, so an unrelated type ends
		// with false.
		return acknowledgementToServer(jsonResponse);
	}

	/**
	 * Validate the client
	 * @param ctx Channel Handler Context
	 * @param jsonResponse Message from server
	 * @param status Status of channel
	 * @throws Exception throws exception if any occurs
	 * @return true if further processing of the message should stop
	 */
	private static boolean validateClient(ChannelHandlerContext ctx, JSONObject jsonResponse, HttpResponseStatus status) throws Exception {
		// The && short-circuit means validateSessionRequest runs only for /validateSession. It
		// returns true after closing the channel, and false after setting up a valid session.
		if(jsonResponse.get("type").toString().equals("/validateSession") && validateSessionRequest(ctx,jsonResponse)){
			return true;
		}

		return jsonResponse.get("type").toString().equals("/login") && authenticateRequest(jsonResponse, status);
	}

	/**
	 * Hand acknowledgements from the server for agent deletion / added cron to the waiting request
	 * @param jsonResponse Message from server
	 * @return true if the acknowledgement came without a request id
	 */
	private static boolean acknowledgementToServer(JSONObject jsonResponse) {
		// Both acknowledgement types feed the same request-id queues as the cron acknowledgements.
		// True means the reply had no request id and was only logged.
		if(jsonResponse.get("type").toString().equals("/agentDeleteAcknowledgementToServer") && sendAddedCronAcknowledgementToServer(jsonResponse,"Found one response for AGENT_DELETE_ACKNOWLEDGEMENT_TO_SERVER without request id") ){
			return true;
		}

		return jsonResponse.get("type").toString().equals("/sendAddedCronAcknowledgementToServer") && sendAddedCronAcknowledgementToServer(jsonResponse,"Found one response for SEND_ADDED_CRON_ACKNOWLEDGEMENT_TO_SERVER without request id")	;
	}

	/**
	 * call all the App Update Operations
	 * @param jsonResponse Message from server
	 */
	private static void fetchAppUpdates(JSONObject jsonResponse) {
		// Both client update paths request zip files for the listed versions with the flags
		// (false, true), the reverse of the (true, false) used by pushAgentUpdates.
		if(jsonResponse.get("type").toString().equals("/selfUpdateDiscoveryClient")){
			selfUpdateDiscoveryClient(jsonResponse);
		}

		if(jsonResponse.get("type").toString().equals("/getApplicationUpdateVersions")){
			getApplicationUpdatesVersions(jsonResponse);
		}

        if(jsonResponse.get("type").toString().equals("/updateFileInClient")){
			updateFileInClient(jsonResponse);
		}
	}

	/**
	 * call SNMPWALK operations
	 * @param jsonResponse Message from server
	 */
	private static void snmpWalk(JSONObject jsonResponse) {
		// startProbeService is called directly here, without callStartProbeService's catch, so an
		// exception from it reaches exceptionCaught.
		if(jsonResponse.get("type").toString().equals("/doSNMPWalkOnHost")){
			startProbeService(jsonResponse);
		}
	}

	/**
	 * call all the AD & LDAP Operations
	 * @param jsonResponse Message from server
	 */
	private static void adAndLdapUpdates(JSONObject jsonResponse) {
		// The action label handed to the credential threads names the operation, so four AD types
		// share ActiveDirectoryCredentialThread and two LDAP types share LDAPCredentialThread.
		// getAttributeList and getAdValueByAttribute talk to the directory on the calling thread,
		// while the user fetches run on new threads.
		if(jsonResponse.get("type").toString().equals("/getAttributeList")){
			getAttributeList(jsonResponse);
		}

		if(jsonResponse.get("type").toString().equals("/authenticateADConnection")){
			saveAdCredential(jsonResponse,"AUTHENTICATE_AD_CONNECTION");
		}

		if(jsonResponse.get("type").toString().equals("/authenticateADUser")){
			saveAdCredential(jsonResponse,"AUTHENTICATE_AD_USER");
		}

		if(jsonResponse.get("type").toString().equals("/getAllADUsers")){
			getAllAdUsers(jsonResponse);
		}

		if(jsonResponse.get("type").toString().equals("/deleteADConfigCredAssociation")){
			saveAdCredential(jsonResponse,"DELETE_AD_CONFIG_CREDENTIAL_ASSOCIATION");
		}

		if(jsonResponse.get("type").toString().equals("/authenticateLDAPConnection")){
			saveLdapCredential(jsonResponse,"AUTHENTICATE_LDAP_CONNECTION");
		}

		if(jsonResponse.get("type").toString().equals("/getAllLDAPUsers")){
			getAllLdapUsers(jsonResponse);
		}

		if(jsonResponse.get("type").toString().equals("/getADValueByAttribute")){
			getAdValueByAttribute(jsonResponse);
		}

		if(jsonResponse.get("type").toString().equals("/saveADCredential")){
			saveAdCredential(jsonResponse,"SAVE_AD_CREDENTIAL");
		}

		if(jsonResponse.get("type").toString().equals("/saveLDAPCredential")){
			saveLdapCredential(jsonResponse,"SAVE_LDAP_CREDENTIAL");
		}
	}

	/**
	 * call all the CyberArk operations
	 * @param jsonResponse Message from server.
	 */
	private static void cyberArkUpdates(JSONObject jsonResponse) {

		if(jsonResponse.get("type").toString().equals("/clearWorkingCyberarkMap")){
			clearWorkingCyberarkMap();
		}
		if(jsonResponse.get("type").toString().equals("/addOrUpdateCyberarkCredential")){
			addOrUpdateCyberarkCredential(jsonResponse);
		}
	}

	/**
	 * call all the Agent update operations
	 * @param jsonResponse Message from server.
	 */
	private static void fetchAgentUpdates(JSONObject jsonResponse) {
		if(jsonResponse.get("type").toString().equals("/updatePublicAgents")){
			updatePublicAgents(jsonResponse);
		}

		if(jsonResponse.get("type").toString().equals("/selfUpdateDiscoveryAgent")){
			selfUpdateDiscoveryAgent(jsonResponse);
		}
		if(jsonResponse.get("type").toString().equals("/pushAgnetUpdates")){
			pushAgentUpdates(jsonResponse);
		}
		if(jsonResponse.get("type").toString().equals("/get-agent-updates-versions")){
			getAgentUpdatesVersions(jsonResponse);
		}
	}


	/**
	 * On /login the message is either the literal "Invalid Credentials" or, with status OK, the
	 * new session id. Both rejection cases shut the client down and return true, ending dispatch.
	 * On success the method returns false after the setup below.
	 */
	private static boolean authenticateRequest(JSONObject jsonResponse,
											   HttpResponseStatus status) {
		logger.logInfo(CLASSNAME,"jsonresponse type = "+jsonResponse.get("type"));
		if (jsonResponse.get(MESSAGE).toString().equals("Invalid Credentials")) {
			logger.logInfo(CLASSNAME,"Invalid credentials");
			Client.shutdownClient();
			return true;
		} else {
			if (status.equals(HttpResponseStatus.OK)) {
				String sessionId = jsonResponse.get(MESSAGE).toString();
				logger.logInfo(CLASSNAME,"got session id from server");
				// A failure to build or send client properties is logged and does not stop the
				// login; the session is still saved and used below.
				try
				{

					ClientProperties clientProperties = ClientUtils.getClientProperties();				
					ClientUtils.sendClientPropertiesToServer(sessionId, clientProperties);
				}
				catch(Exception exp)
				{
					logger.logInfo(CLASSNAME,"Error in getting client properties");
					logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, exp);
				}
				logger.logInfo(CLASSNAME,"Succesfully authenticated with server, Now ready to receieve scan requests from Server");
				
		
				
				// The session id is stored locally before the credential request and the session
				// validation are sent with it.
				ClientUtils.saveSessionId(sessionId);
				ClientUtils.requestAllCredentialsFromServer(sessionId);
				Client.validateSession(sessionId);
				return false;
			}
			else
			{
				logger.logInfo(CLASSNAME,"Invalid credentials, shutting down client "+jsonResponse.get(MESSAGE));
				Client.shutdownClient();
				return true;
			}

		}

	}

	/**
	 * Deletes the locally stored session file. Only a failed delete is reported to the server, as
	 * result=false plus the current session id posted to /sessionDelResponsePost. A successful
	 * delete instead writes a status file asking for the app configuration to be updated.
	 */
	private static void delClientSession() {
		logger.logInfo(CLASSNAME,"Deleting session file and stopping application");
		boolean check  = ClientUtils.deleteSessionFile(ClientUtils.getSessionId());
		Map<String,String> paramsMap = new HashMap<>();
		if(!check){
			paramsMap.put("result","false");
			paramsMap.put("sessionId",ClientUtils.getSessionId());
			FullHttpRequest fullrequest = ClientUtils.createHttpRequest(Client.getServerUrl(), "/sessionDelResponsePost",
					paramsMap, ClientUtils.getSessionId());
			// The request is written on Client's current server channel, not on the channel of
			// this handler's context.
			Client.getServerChannel().write(fullrequest);
		}else{
			ClientUtils.updateStatusFile("", "Password Changed. Update App Configuration before starting application.");
		}
	}

	private static void restartClient() {
		logger.logInfo(CLASSNAME,"Restarting the application");
		ClientUtils.restartClient(ClientUtils.getSessionId());
	}

	/**
	 * The payload must be JSON object text; it is passed whole to ClientUtils together with the
	 * current session id.
	 */
	private static void restoreAgentsToApplication(JSONObject jsonResponse) {
		logger.logInfo(CLASSNAME,"Restoring the agents of application");
		String message = jsonResponse.get(MESSAGE) != null ? jsonResponse.get(MESSAGE).toString() : "";
		JSONObject agentList = new JSONObject(message);
		ClientUtils.restoreAgentsToApplication(ClientUtils.getSessionId(),agentList);
	}

	/**
	 * Reads host from the payload and hands it to WindowsUtils. A payload without host makes get
	 * throw JSONException.
	 */
	private static void createBatFile(JSONObject jsonResponse) {
		String message = jsonResponse.get(MESSAGE) != null ? jsonResponse.get(MESSAGE).toString() : "";
		JSONObject objectforHost = new JSONObject(message);
		String host = objectforHost.get("host") != null ? objectforHost.get("host").toString() : "";
		WindowsUtils.createBatFileForDirectory(host);
	}

	/**
	 * Returns true only when the message is exactly "Invalid Session", which stops dispatch. This
	 * method neither closes the channel nor stops the heartbeat. A non-OK status with any other
	 * message is logged and otherwise ignored.
	 */
	private static boolean heartbeatRequest(JSONObject jsonResponse,
			HttpResponseStatus status) {
		if (jsonResponse.get(MESSAGE).toString().equals("Invalid Session")) {
			logger.logInfo(CLASSNAME,"******* Invalid session reported by server in heartbeat response");
			return true;
		} else {
			if (status.equals(HttpResponseStatus.OK)) {

			} else {
				String message = jsonResponse.get(MESSAGE).toString();
				logger.logInfo(CLASSNAME,"Server invalidates client session - "+message);

			}
			return false;
		}

	}

	/**
	 * Handles validateSession response from EM. Does NOT reconnect per error.
	 * Closes channel on invalid session / EM_NOT_REACHABLE; on valid session performs post-validation setup.
	 * channelUnregistered is the single reconnect trigger when channel closes.
	 */
	private static boolean validateSessionRequest(ChannelHandlerContext ctx, JSONObject jsonResponse) throws Exception {
		// The message is matched exactly. "Invalid Session" and "EM Not Reachable" close the
		// connection and return true; any other text is treated as a valid session.
		String message = jsonResponse.get(MESSAGE).toString();
		logger.logInfo(CLASSNAME, "Validation response received from server; message=" + message);

		if (message.equals("Invalid Session")) {
			logger.logInfo(CLASSNAME, "Invalid Session - server rejected session. Closing channel so retry can use fresh connection.");
			// Only this branch deletes the stored session id; the EM-not-reachable branch below
			// keeps it.
			ClientUtils.deleteSessionId();
			// The heartbeat and Client's channel reference are dropped before the close. The close
			// then unregisters the channel, and channelUnregistered starts the reconnect.
			Client.stopHeartbeat();
			Client.setServerChannel(null);
			ctx.channel().close();
			logger.logInfo(CLASSNAME, "Channel closed for invalid session; channelUnregistered will trigger reConnect() for fresh connection.");
			return true;

		} else if (message.equals("EM Not Reachable")) {
			logger.logInfo(CLASSNAME, "EM Not Reachable - closing channel so retry can use fresh connection.");
			Client.stopHeartbeat();
			Client.setServerChannel(null);
			// Close the channel and its parent so both are released
			if (ctx != null && ctx.channel() != null) {
				if (ctx.channel().isActive()) {
					ctx.channel().close();
				}
				Channel parent = ctx.channel().parent();
				if (parent != null && parent.isActive()) {
					parent.close();
				}
			}
			logger.logInfo(CLASSNAME, "Channel closed for EM_NOT_REACHABLE; channelUnregistered will trigger reConnect().");
			return true;

		} else {
			// Valid session - DO NOT reconnect
			logger.logInfo(CLASSNAME, "Session valid - proceeding with post-validation setup.");

			// Authentication is marked done before the heartbeat starts. The heartbeat uses the
			// session id already stored locally, not one taken from this message.
			Client.setAuthORSessionValidated(true);

			String clientSessionId = ClientUtils.getSessionId();
			Client.startHeartBeat(clientSessionId);

			logger.logInfo(CLASSNAME, "Validated the session with server, Now ready to receieve scan requests from Server");
			try {
				// Failures while sending client properties or requesting the paexec configuration
				// are logged and do not stop the rest of the setup.
				ClientProperties clientProperties = ClientUtils.getClientProperties();
				ClientUtils.sendClientPropertiesToServer(clientSessionId, clientProperties);
				ClientUtils.getPaexecConfigurationFromServer(clientSessionId);
			} catch (Exception exp) {
				logger.logInfo(CLASSNAME, "Error in getting client properties");
				logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, exp);
			}

			// A message such as "Valid Session - Lab01" yields the client name Lab01. A bare
			// "Valid Session" does not match the prefix, and "Valid Session - " with nothing after
			// it gives an empty name, so the stored name is left unchanged in both cases.
			if (message.startsWith("Valid Session -")) {
				String clientName = message.replaceFirst("Valid Session - ", "");
				logger.logInfo(CLASSNAME, "Client name received from the server : " + clientName);
				if (!clientName.isEmpty()) {
					ClientUtils.updateClientName(clientName);
				}
			}

			logger.logInfo(CLASSNAME, "Requesting credentials and configuration from server.");
			// CyberArk credentials are reloaded from file right after the server requests are
			// sent. The credential configuration is reloaded from file only after the status file
			// is set to running.
			ClientUtils.requestAllCredentialsFromServer(clientSessionId);
			CyberArkUtils.requestAllCyberArkCredentialsFromServer(clientSessionId);
			CyberArkUtils.getDropDownValuesForCyberArk(clientSessionId);
			CredentialUtils.loadCyberArkCredentialsFromFile();
			ClientUtils.getCredentialConfigurationFromServer(clientSessionId);

			ClientUtils.updateStatusFile("", "Discovery application is running");
			CredentialUtils.loadCredentialConfigurationFromFile();
			logger.logInfo(CLASSNAME, "Post-validation setup complete; discovery application is running.");
			return false;
		}
	}

	/**
	 * The payload holds a probeObject field with a serialized list of probes. The cast assumes
	 * deserializeJsonToObject returns an ArrayList for the Collection type. One ProbeService is
	 * created and started per probe, in list order.
	 */
	private static void probe(JSONObject jsonResponse) {

		JSONObject scanRequest = new JSONObject(jsonResponse.get(MESSAGE).toString());
		String probeListSerialized = scanRequest.get("probeObject").toString();
		Type collectionType = new TypeToken<Collection<Probe>>() {}.getType();
		List<Probe> probeList = (ArrayList<Probe>) ClientUtils.deserializeJsonToObject(probeListSerialized, collectionType);

		for (Probe probe : probeList) {
			// Discovery-command probes are started like the rest but are written to neither the
			// scan log nor the info log.
			if(!ClientUtils.isDiscoveryCommandProbe(probe)){
				ScanLogger.getInstance().log(probe.getScanId(), "Got a Scan Request from server, "+probe.getName()+","+probe.getParameters().get("host"));
				logger.logInfo(CLASSNAME,probe.getScanId()+" > Got a Scan Request from server, "+probe.getName());
			}

			new ProbeService(probe).start();
		}
	}

	private static void stopScan(JSONObject jsonResponse) {
		// The payload is parsed outside the try, so a malformed payload still reaches
		// exceptionCaught.
		JSONObject scanRequest = new JSONObject(jsonResponse.get(MESSAGE).toString());

		try {
			List<String> stopScanList = new ArrayList<>();

			// scanId may be a JSON array of strings or a single string: ["s1","s2"] gives [s1, s2]
			// and "s1" gives [s1]. A missing key or any other value type, such as a number, leaves
			// the list empty, and Client.stopScan is still called with it. A non-string array
			// element makes getString throw, which the catch below logs.
			if (scanRequest.has("scanId")) {
				Object scanIdObject = scanRequest.get("scanId");

				if (scanIdObject instanceof JSONArray scanIdArray) {
					for (int i = 0; i < scanIdArray.length(); i++) {
						stopScanList.add(scanIdArray.getString(i));
					}
				} else if (scanIdObject instanceof String str) {
					stopScanList.add(str);
				}
			}

			logger.logInfo(CLASSNAME,"Got stop scan request from server for scanId = "+stopScanList);

			Client.stopScan(stopScanList);

		} catch (Exception e) {
			logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
		}
	}

	/**
	 * Stores the encryption key from the payload before touching any credentials. A non-blank
	 * credential list replaces the whole local set (delete all, then add each); a blank one keeps
	 * the current set. Either way the credential store is loaded afterwards. The console lines
	 * report the count before that load and the active count after it.
	 */
	private static void getAllCredentials(JSONObject jsonResponse)
			throws IOException {
		System.out.println("ClientHandler response received GET_ALL_CREDENTIALS");
		JSONObject scanRequest = new JSONObject(jsonResponse.get(MESSAGE).toString());
		String credentialsListSerialized = scanRequest.get("credentialListObject").toString();
		String credentialEncryptionKey = scanRequest.get("credentialEncryptionKey").toString();
		Client.setCredentialEncyptionKey(credentialEncryptionKey);
		if(!credentialsListSerialized.trim().isEmpty()) {
			Type collectionType = new TypeToken<Collection<Credential>>() {}.getType();
			List<Credential> credentialsList = (ArrayList<Credential>) ClientUtils.deserializeJsonToObject(credentialsListSerialized, collectionType);

			CredentialUtils.deleteAllCredentials();
			for (Credential c : credentialsList) {
				CredentialUtils.addCredential(c);
			}
		}
		System.out.println("Active Credentials Received from Web App : "+CredentialUtils.getAllCredentials().size());
		CredentialUtils.loadCredentialsFromCredentialStore();
		System.out.println("All Active Credentials: "+CredentialUtils.getAllCredentials().stream().filter(Credential::isActive).count());
	}

	/**
	 * Copies the two CyberArk check flags into static fields of CyberArkUtils. Each value is cast
	 * to Boolean, so the server must send JSON booleans; a string such as "true" throws
	 * ClassCastException. Both keys must be present, because get throws JSONException for a
	 * missing key.
	 */
	private static void getAllCyberarkCredentials(JSONObject jsonResponse){

		if(jsonResponse.get(MESSAGE)!=null) {
			JSONObject json = new JSONObject(jsonResponse.get(MESSAGE).toString());
			if (json.get("shouldCyberarkCredentialCheck") != null) {
				CyberArkUtils.SHOULD_CYBERARK_CREDENTIAL_CHECK = (Boolean) json.get("shouldCyberarkCredentialCheck");
				Print.print(CLASSNAME, CHANNEL_READ_0, "SHOULD_CYBERARK_CREDENTIAL_CHECK : " + CyberArkUtils.SHOULD_CYBERARK_CREDENTIAL_CHECK);
			}
			if (json.get("cyberarkCredentialCheckAtStart") != null) {
				CyberArkUtils.CYBERARK_CREDENTIAL_CHECK_AT_START = (Boolean) json.get("cyberarkCredentialCheckAtStart");
				Print.print(CLASSNAME, CHANNEL_READ_0, "CYBERARK_CREDENTIAL_CHECK_AT_START : " + CyberArkUtils.CYBERARK_CREDENTIAL_CHECK_AT_START);
			}
		}else{
			Print.print(CLASSNAME, CHANNEL_READ_0, "/getAllCyberarkCredentials no cyberark-credentials from Server.");
		}

	}

	/**
	 * Keeps the raw payload text as the CyberArk dropdown parameters without parsing it.
	 */
	private static void getCyberarkAttributes(JSONObject jsonResponse){
		CyberArkUtils.cyberArkParametersForDropdown=jsonResponse.get(MESSAGE).toString();
	}

	/**
	 * An update is a delete by credential profile id, with no CyberArk deletion, followed by
	 * adding the credential parsed from the same payload.
	 */
	private static void updateCredentials(JSONObject jsonResponse) {

		Credential c = deleteCredentials(jsonResponse, "Got update credential request from server", false);
		CredentialUtils.addCredential(c);
	}

	/**
	 * Builds the agent list from the local host store, marking each entry isLive when its hostID
	 * is in Client's live connection list. Three stored hosts give "3 Agents found" with the array
	 * as the response. A missing or empty store gives a failed response with an empty body. The
	 * reply carries the message's requestId and is sent as a proxy response for /getAllAgentInfo.
	 */
	private static void getAllAgents(JSONObject jsonResponse) {

        String requestId = jsonResponse.get(REQUEST_ID) != null ? jsonResponse.get(REQUEST_ID).toString() : "";

        logger.logInfo(CLASSNAME, "Got request to get tiny agent list, Request Id : " + requestId);

        JSONArray hostDetailArray = ClientUtils.loadHostIPtoHostIDFromStore();

        logger.logInfo(CLASSNAME, "Read local store");

		JSONArray finalResponseArray = new JSONArray();

        //Check and update is live flag
		if (hostDetailArray != null) {
			for (Object o : hostDetailArray) {
				// Each entry must be a JSON object. The isLive flag is written into the object
				// read from the store before it is added to the reply.
				JSONObject hostDetail = (JSONObject) o;
				String hostIP = hostDetail.get("hostIP").toString();
				hostDetail.put("isLive", Client.getLiveConnectionAgentIdList().contains(hostDetail.get("hostID").toString()));
				finalResponseArray.put(hostDetail);
			}
		}

		ProxyResponse proxyResponse;
		if (hostDetailArray != null && !finalResponseArray.isEmpty()) {
			proxyResponse = new ProxyResponse(true, finalResponseArray.length() + " Agents found", finalResponseArray.toString(), requestId);
		} else {
			proxyResponse = new ProxyResponse(false, "No agents found", "", requestId);
		}

		ClientUtils.sendProxyResponseToServer(ClientUtils.getSessionId(), proxyResponse, "/getAllAgentInfo");
	}

	/**
	 * Deserializes one Probe and passes it to SendAutoUpdateToAgents under the label "Agent
	 * Update", with the current session id.
	 */
	private static void getProbeForName(JSONObject jsonResponse) {
		String probeInfo = jsonResponse.get(MESSAGE) != null ? jsonResponse.get(MESSAGE).toString() : "";
		Probe probe = (Probe) ClientUtils.deserializeJsonToObject(probeInfo, Probe.class);
		SendAutoUpdateToAgents sendSelfUpdate = new SendAutoUpdateToAgents();
		sendSelfUpdate.getProbeAndStartAutoUpdateThread(probe, ClientUtils.getSessionId(), "Agent Update");
	}

	/**
	 * The raw payload goes to the validation thread unparsed; this method returns as soon as the
	 * thread is started.
	 */
	private static void validateInfobloxCredentials(JSONObject jsonResponse) {
		String probeInfo = jsonResponse.get(MESSAGE)!=null ? jsonResponse.get(MESSAGE).toString() : "";
   	 	ValidateInfoBloxCredentials validateInfoBloxCredentials = new ValidateInfoBloxCredentials(probeInfo);
		validateInfoBloxCredentials.start();

	}

	/**
	 * The four InfoBlox network and IP handlers share this shape. The payload's
	 * parameters.extraParameters is parsed as its own JSON document. If it has a non-empty
	 * username, the worker thread starts at once. With an empty username, the thread starts only
	 * if at least one stored InfoBlox credential matches extraParameters.ipaddress; with none, a
	 * failed INVALID_CREDENTIAL probe response is sent instead.
	 */
	private static void getSelectedInfobloxNetworks(JSONObject jsonResponse) {
        String probeInfo = jsonResponse.get(MESSAGE)!=null ? jsonResponse.get(MESSAGE).toString() : "";
        JSONObject params = new JSONObject(probeInfo);
        JSONObject parameters =(JSONObject) params.get(PARAMETERS);
        JSONObject jsonAllConfig = new JSONObject(parameters.get(EXTRA_PARAMETERS).toString());
        if(jsonAllConfig.get(USERNAME)==null||jsonAllConfig.get(USERNAME).toString().equalsIgnoreCase("")){
        	int count = 0;
			count = getInfoBloxCredCount(jsonAllConfig, count);
			if(count==0){
				invalidInfoBloxCred(probeInfo);
			} else {
				InfoBloxSelectedNetwork infoBloxNetworkThread = new InfoBloxSelectedNetwork(probeInfo);
				infoBloxNetworkThread.start();
			}
		} else {
			InfoBloxSelectedNetwork infoBloxNetworkThread = new InfoBloxSelectedNetwork(probeInfo);
			infoBloxNetworkThread.start();
		}
	}

	private static int getInfoBloxCredCount(JSONObject jsonAllConfig, int count) {
		List<Credential> allCredentials = CredentialUtils.getAllCredentials();
		if (allCredentials != null && !allCredentials.isEmpty()) {
			for (Credential credential : allCredentials) {
				if (credential.getCredentialType() != null &&
						credential.getCredentialType().toString().equalsIgnoreCase(INFOBLOX)) {
					if (credential.getIpRange() != null &&
							credential.getIpRange().equals(jsonAllConfig.get(IPADDRESS).toString())) {
						count++;
					}
				}
			}
		}
		return count;
	}

	/**
	 * Reports the request as failed with INVALID_CREDENTIAL. It uses the ids of the probe
	 * deserialized from the same payload, and the loopback HOST as the host.
	 */
	private static void invalidInfoBloxCred(String probeInfo) {
		Probe probe = (Probe) ClientUtils.deserializeJsonToObject(probeInfo, Probe.class);
		ProbeResponse probeResponse = new ProbeResponse(probe.getScanId(),probe.getGroupProbeId(),probe.getProbeId(),false,ClientConstants.ProbeErrorCodes.INVALID_CREDENTIAL,INFOBLOX_CREDENTIALS_ARE_NOT_FOUND_IN_DISCOVERY_APP_PLEASE_ADD_INFOBLOX_CREDENTIALS_AND_THEN_SYNC,new StringBuilder(),probe.getProbeType(), ClientUtils.getSessionId(),HOST,null,probe.getRequestId());
		ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), probeResponse);
	}

	/**
	 * Same credential gate as getSelectedInfobloxNetworks; the worker here is an
	 * InfoBloxNetworkThread.
	 */
	private static void getAllInfobloxNetworks(JSONObject jsonResponse) {
		String probeInfo = jsonResponse.get(MESSAGE)!=null ? jsonResponse.get(MESSAGE).toString() : "";
		JSONObject params = new JSONObject(probeInfo);
		JSONObject parameters =(JSONObject) params.get(PARAMETERS);
		JSONObject jsonAllConfig = new JSONObject(parameters.get(EXTRA_PARAMETERS).toString());
		if(jsonAllConfig.get(USERNAME)==null||jsonAllConfig.get(USERNAME).toString().equalsIgnoreCase("")){
			int count = 0;
			count = getInfoBloxCredCount(jsonAllConfig, count);
			if(count==0){
				invalidInfoBloxCred(probeInfo);
			} else {
            	InfoBloxNetworkThread infoBloxNetworkThread = new InfoBloxNetworkThread(probeInfo);
				infoBloxNetworkThread.start();
			}
		} else {
			InfoBloxNetworkThread infoBloxNetworkThread = new InfoBloxNetworkThread(probeInfo);
			infoBloxNetworkThread.start();
		}
	}

	/**
	 * Same credential gate as getSelectedInfobloxNetworks; the worker here is an
	 * InfoBloxIPForSubnetThread.
	 */
	private static void getAllInfobloxIpaddressForSubnet(JSONObject jsonResponse) {
		String probeInfo = jsonResponse.get(MESSAGE)!=null ? jsonResponse.get(MESSAGE).toString() : "";
		JSONObject params = new JSONObject(probeInfo);
		JSONObject parameters =(JSONObject) params.get(PARAMETERS);
		JSONObject jsonAllConfig = new JSONObject(parameters.get(EXTRA_PARAMETERS).toString());
		if(jsonAllConfig.get(USERNAME)==null||jsonAllConfig.get(USERNAME).toString().equalsIgnoreCase("")){
			int count = 0;
			count = getInfoBloxCredCount(jsonAllConfig, count);
			if(count==0){
				invalidInfoBloxCred(probeInfo);
			} else {
            	InfoBloxIPForSubnetThread infoBloxIpAddressSubnetThread = new InfoBloxIPForSubnetThread(probeInfo);
				infoBloxIpAddressSubnetThread.start();
			}

		} else {
			InfoBloxIPForSubnetThread infoBloxIpAddressSubnetThread = new InfoBloxIPForSubnetThread(probeInfo);
			infoBloxIpAddressSubnetThread.start();
		}
	}

	/**
	 * Same credential gate as getSelectedInfobloxNetworks; the worker here is an InfoBloxIPThread.
	 */
	private static void getInfobloxIp(JSONObject jsonResponse) {
		String probeInfo = jsonResponse.get(MESSAGE)!=null ? jsonResponse.get(MESSAGE).toString() : "";
		JSONObject params = new JSONObject(probeInfo);
		JSONObject parameters =(JSONObject) params.get(PARAMETERS);
		JSONObject jsonAllConfig = new JSONObject(parameters.get(EXTRA_PARAMETERS).toString());
		if(jsonAllConfig.get(USERNAME)==null||jsonAllConfig.get(USERNAME).toString().equalsIgnoreCase("")){
			int count = 0;
			count = getInfoBloxCredCount(jsonAllConfig, count);
			if(count==0){
				invalidInfoBloxCred(probeInfo);
			} else {
            	InfoBloxIPThread infoBloxIpThread = new InfoBloxIPThread(probeInfo);
				infoBloxIpThread.start();
			}
		} else {
			InfoBloxIPThread infoBloxIpThread = new InfoBloxIPThread(probeInfo);
			infoBloxIpThread.start();
		}
	}

	/**
	 * The acknowledgement is sent to /uninstallSydanorDiscoveryApplication before the uninstall
	 * thread is started, with the same text as both message and response.
	 */
	private static void uninstallSydanorDiscoveryApplication(JSONObject jsonResponse) {
        String requestId = jsonResponse.get(REQUEST_ID) != null ? jsonResponse.get(REQUEST_ID).toString() : "";
		logger.logInfo(CLASSNAME, "Got request to uninstall Sydanor Discovery Application from this machine, request id : " + requestId);
		ProxyResponse proxyResponse = new ProxyResponse(true, "Uninstall Sydanor Discovery Application request received", "Uninstall Sydanor Discovery Application request received", requestId);
		ClientUtils.sendProxyResponseToServer(ClientUtils.getSessionId(), proxyResponse, "/uninstallSydanorDiscoveryApplication");
		Thread t = new ApplicationUninstallThread();
		t.start();
	}

	/**
	 * Any exception from deserializing or starting the probe is logged here, so it does not reach
	 * exceptionCaught, which would close the channel.
	 */
	private static void callStartProbeService(JSONObject jsonResponse) {
		try
		{
			startProbeService(jsonResponse);

		}catch(Exception exp)
		{
			logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, exp);
		}
	}

	/**
	 * Parses credentialObject from the payload and deletes the local credential with that profile
	 * id. It returns the parsed credential so updateCredentials can re-add it. isDeleteCyberArk is
	 * passed straight to CredentialUtils.deleteCredential.
	 */
	private static Credential deleteCredentials(JSONObject jsonResponse,String msg, boolean isDeleteCyberArk) {
		JSONObject scanRequest = new JSONObject(jsonResponse.get(MESSAGE).toString());
		String credentialObjectSerialized = scanRequest.get("credentialObject").toString();
		logger.logInfo(CLASSNAME,msg);
		Credential c = (Credential) ClientUtils.deserializeJsonToObject(credentialObjectSerialized, Credential.class);
		CredentialUtils.deleteCredential(c.getCredentialProfileId(), isDeleteCyberArk);
		return c;
	}

	private static void updateClient(JSONObject jsonResponse) {
		JSONObject scanRequest = new JSONObject(jsonResponse.get(MESSAGE).toString());
		String updateUrl = scanRequest.get("updateURL").toString();
		logger.logInfo(CLASSNAME,"Got update client request from server - "+updateUrl);
		String fileLocation = ClientUtils.downloadFile(updateUrl);
		String command = "cmd /c \"\"" + fileLocation + "\" \"" + ClientHome.getDCTHome() + "\"\"";
		logger.logInfo(CLASSNAME,"update command = "+command);
		try{
			int exitValue = ExternalCommandRunnerAgent.runCommandAndGetExitCode(command, ClientHome.getDCTHome(), null);
			logger.logInfo(CLASSNAME,"Command executed with exit value : " + exitValue);
		}catch(Exception exp){

			logger.logInfo(CLASSNAME,"Error occured : "+exp.getMessage());
			logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, exp);
		}
	}

	/**
	 * Runs only for a non-empty payload. Each of the four configuration values falls back to ALL
	 * when null. An empty JSON object resets all four to ALL and leaves SCAN_THROUGH_AGENT_ENABLED
	 * as it was. In both cases the Windows AD check runs next. If agent auto-update is enabled,
	 * the agent update thread is then started with the current session id.
	 */
	private static void getCredentialConfiguration(JSONObject jsonResponse){
		if(jsonResponse.has(MESSAGE) && jsonResponse.get(MESSAGE).toString() !=  null && !jsonResponse.get(MESSAGE).toString().isEmpty()) {
			JSONObject response = new JSONObject(jsonResponse.get(MESSAGE).toString());
			if(!response.isEmpty()){
				CredentialConfiguration credentialConfiguration = (CredentialConfiguration) ClientUtils.deserializeJsonToObject(response.toString(), CredentialConfiguration.class);
				CredentialUtils.LINUX_CREDENTIAL_CONFIGURATION = credentialConfiguration.getLinux()!=null ? credentialConfiguration.getLinux() : "ALL";
				CredentialUtils.WINDOWS_DOMAIN_CREDENTIAL_CONFIGURATION = credentialConfiguration.getWindowsDomain()!=null ? credentialConfiguration.getWindowsDomain() : "ALL";
				CredentialUtils.WINDOWS_WORKGROUP_CREDENTIAL_CONFIGURATION = credentialConfiguration.getWindowsWorkGroup()!=null ? credentialConfiguration.getWindowsWorkGroup() : "ALL";
				CredentialUtils.NETWORK_DEVICE_CREDENTIAL_CONFIGURATION = credentialConfiguration.getSnmp()!=null ? credentialConfiguration.getSnmp() : "ALL";
				CredentialUtils.SCAN_THROUGH_AGENT_ENABLED = credentialConfiguration.isScanAgentCheck();
				logger.logInfo(CLASSNAME,"Got Credential configuration from client");
				logger.logInfo(CLASSNAME,"Scans through agent are enabled : "+CredentialUtils.SCAN_THROUGH_AGENT_ENABLED);
				logger.logInfo(CLASSNAME,"Linux Credential Configuration : "+CredentialUtils.LINUX_CREDENTIAL_CONFIGURATION);
				logger.logInfo(CLASSNAME,"Windows Domain Credential Configuration : "+CredentialUtils.WINDOWS_DOMAIN_CREDENTIAL_CONFIGURATION);
				logger.logInfo(CLASSNAME,"Windows Workgroup Credential Configuration : "+CredentialUtils.WINDOWS_WORKGROUP_CREDENTIAL_CONFIGURATION);
				logger.logInfo(CLASSNAME,"SNMP Credential Configuration : "+CredentialUtils.NETWORK_DEVICE_CREDENTIAL_CONFIGURATION);
				logger.logInfo(CLASSNAME,"Scan Through Agent Enabled : "+CredentialUtils.SCAN_THROUGH_AGENT_ENABLED);

			}
			else
			{
				CredentialUtils.LINUX_CREDENTIAL_CONFIGURATION = "ALL";
				CredentialUtils.WINDOWS_DOMAIN_CREDENTIAL_CONFIGURATION = "ALL";
				CredentialUtils.WINDOWS_WORKGROUP_CREDENTIAL_CONFIGURATION = "ALL";
				CredentialUtils.NETWORK_DEVICE_CREDENTIAL_CONFIGURATION = "ALL";
				logger.logInfo(CLASSNAME,"Something went wrong while getting credential configuration. Reset all configuration to ALL");
			}
			CredentialUtils.checkWindowsADChange();
			if(CredentialUtils.AGENT_AUTO_UPDATE_FROMAPP_ENBLED){
				Client.startAgentUpdateThread(ClientUtils.getSessionId());
			}
		}
	}

	/**
	 * Adds one argument-to-id entry to Client.paexecconfiguration for each element of the array
	 * text under response; for example, {"argument":"a1","id":"7"} maps a1 to 7. Nothing here
	 * clears entries from earlier messages, and an empty payload changes nothing.
	 */
	private static void sendPaexecConfiguration(JSONObject jsonResponse) {
		if(jsonResponse.has(MESSAGE) && jsonResponse.get(MESSAGE).toString() !=  null && !jsonResponse.get(MESSAGE).toString().isEmpty()){
			JSONObject response = new JSONObject(jsonResponse.get(MESSAGE).toString());
			JSONArray paexecArray = new JSONArray(response.get(RESPONSE).toString());
			for(Object o : paexecArray){
				JSONObject paexecObj = (JSONObject) o;
				String argument = paexecObj.get("argument").toString();
				String id = paexecObj.get("id").toString();
				Client.paexecconfiguration.put(argument, id);
			}
		}

	}

	/**
	 * The payload has the form "<JSON id list>|<flag>" and is split on the pipe, which is escaped
	 * because split takes a regex. For example, '["c1","c2"]|true' gives ids c1 and c2 with isBulk
	 * true. Any flag text other than true, ignoring case, means false. A payload without a pipe
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static void flushCredentialAssociation(JSONObject jsonResponse) {
		String message = jsonResponse.getString(MESSAGE);

		String[] parts = message.split("\\|");
		String idListString = parts[0];
		String isBulkParameter = parts[1];

		boolean isBulk = Boolean.parseBoolean(isBulkParameter);
		Type collectionType = new TypeToken<Collection<String>>() {}.getType();
		ArrayList<String> idList = (ArrayList<String>) ClientUtils.deserializeJsonToObject(idListString, collectionType);
		CredentialUtils.flushAssociatedCredentials(idList, isBulk);

	}

	/**
	 * isActivate and isBulk must be JSON strings such as "true", since they are cast to String
	 * before parsing; a JSON boolean there throws ClassCastException. Each idList element is
	 * converted to its string form. An empty payload does nothing. The final false is passed
	 * unchanged to CredentialUtils.activateCredential.
	 */
	private static void activateOrDeactivateCredentials(JSONObject jsonResponse) {

		String response = jsonResponse.get(MESSAGE).toString();
		if(!response.isEmpty()) {
			JSONObject jsonObj = new JSONObject(response);
			boolean isActivate = Boolean.parseBoolean((String)jsonObj.get("isActivate"));
			boolean isBulk = Boolean.parseBoolean((String)jsonObj.get("isBulk"));
			JSONArray jsonArray = (JSONArray) jsonObj.get("idList");
			List<String> idList = new ArrayList<>();
			for (Object id : jsonArray) {
			    idList.add(id.toString());
			}
			CredentialUtils.activateCredential(idList, isActivate, isBulk,false);
		}
	}

	private static void shutdownClient() throws InterruptedException {
		logger.logInfo(CLASSNAME,"Shutting down client, based on server request");
		Client.shutdownClient();
	}

	/**
	 * Delivers a version reply to the queue registered for its request id, with a null message
	 * field in the ProxyResponse. When present, requestId and response must be strings and status
	 * a boolean; a missing status counts as false. Returns true, ending dispatch, only when the
	 * request id is missing.
	 */
	private static boolean getDiscoveryApplicationVersions(JSONObject jsonResponse) {
		String response = jsonResponse.get(MESSAGE).toString();
		JSONObject jsonObject = new JSONObject(response);
		String requestId = jsonObject.has(REQUEST_ID) ? (String) jsonObject.get(REQUEST_ID) : null;
		String resp = jsonObject.has(RESPONSE) ? (String) jsonObject.get(RESPONSE) : null;
		boolean stat = jsonObject.has(STATUS) ? (boolean) jsonObject.get(STATUS) : false;
		if (requestId != null) {
			logger.logInfo(CLASSNAME, requestId + STATUS_LABEL + stat + RESPONSE_LABEL + resp);
			BlockingQueue<ProxyResponse> blockingQueue = ClientUtils.getBlockingQueueFromRequestId(requestId);
			ProxyResponse proxyResponse = new ProxyResponse(stat, null, resp, requestId);
			blockingQueue.add(proxyResponse);
		} else {
			logger.logInfo(CLASSNAME,"Found one response for GET_DISCOVERY_APPLICATION_VERSIONS without request id");
			return true;
		}
		return false;
	}

	/**
	 * Picks Client's LDAP queue map for /sendLDAPUsersToEm and the AD map otherwise, then adds the
	 * response text to the queue for the request id. A reply whose request id has no queue is
	 * logged but not delivered. A reply without a response throws NullPointerException from
	 * requireNonNull. Putting the same queue back under its id leaves the map as it was.
	 */
	private static boolean sendAdUsersToEm(JSONObject jsonResponse){
		String response = jsonResponse.get(MESSAGE).toString();
		JSONObject jsonObject = new JSONObject(response);
		String requestId = jsonObject.has(REQUEST_ID) ? (String) jsonObject.get(REQUEST_ID) : null;
		String resp = jsonObject.has(RESPONSE) ? (String) jsonObject.get(RESPONSE) : null;
		boolean stat = jsonObject.has(STATUS) ? (boolean) jsonObject.get(STATUS) : false;
		if (requestId != null) {
			logger.logInfo(CLASSNAME, requestId + STATUS_LABEL + stat + RESPONSE_LABEL + resp);
			Map<String, BlockingQueue<String>> queues = jsonResponse.get("type").toString().equals("/sendLDAPUsersToEm") ? Client.getLdapUsersAddingToEMQueue() : Client.getAdUsersAddingToEMQueue();
			BlockingQueue<String> bQueue = queues.get(requestId);
			if(bQueue != null){
				bQueue.add(Objects.requireNonNull(resp));
				queues.put(requestId,bQueue);
			}
		} else {
			logger.logInfo(CLASSNAME, "Found one response for SEND_AD_USERS_TO_EM without request id");
			return true;
		}
		return false;
	}

	/**
	 * Shared by the cron, self-scan, usage-metric, hotfix and agent-delete acknowledgements. With
	 * a request id, it wraps status, agent id and response in a ProxyResponse and adds it to the
	 * queue ClientUtils returns for that id. Without one, it logs msg and returns true.
	 */
	private static boolean sendAddedCronAcknowledgementToServer(JSONObject jsonResponse,String msg) {
		String response = jsonResponse.get(MESSAGE).toString();
		JSONObject jsonObject = new JSONObject(response);
		String requestId = jsonObject.has(REQUEST_ID) ? (String) jsonObject.get(REQUEST_ID) : null;
		String agentId = jsonObject.has(AGENT_ID) ? (String) jsonObject.get(AGENT_ID) : null;
		String resp = jsonObject.has(RESPONSE) ? (String) jsonObject.get(RESPONSE) : null;
		boolean stat = jsonObject.has(STATUS) ? (boolean) jsonObject.get(STATUS) : false;
		if(requestId != null) {
			logger.logInfo(CLASSNAME,requestId + STATUS_LABEL + stat + AGENT_ID_LABEL + agentId + RESPONSE_LABEL + resp);
			BlockingQueue<ProxyResponse> blockingQueue = ClientUtils.getBlockingQueueFromRequestId(requestId);
			ProxyResponse proxyResponse = new ProxyResponse(stat, agentId, resp, requestId);
			blockingQueue.add(proxyResponse);
		} else {
			logger.logInfo(CLASSNAME, msg);
			return true;
		}
		return false;
	}

	/**
	 * extraParameters must hold the versions as a string, since it is cast to String. Empty
	 * versions skip the download, but the success response "Update triggered on Application" is
	 * sent either way. Any exception skips the response and is only logged.
	 */
	private static void selfUpdateDiscoveryClient(JSONObject jsonResponse) {
		try {
			String probeInfo = jsonResponse.get(MESSAGE) != null ? jsonResponse.get(MESSAGE).toString() : "";
			Probe probe = (Probe) ClientUtils.deserializeJsonToObject(probeInfo, Probe.class);
			logger.logInfo(CLASSNAME, "Data came : " + probeInfo);
			JSONObject probeJson = new JSONObject(probeInfo);
			JSONObject parameters = (JSONObject) probeJson.get(PARAMETERS);
			String versions = (String) parameters.get(EXTRA_PARAMETERS);
			logger.logInfo(CLASSNAME, "Fetched versions for the client : " + versions);
			if(!versions.isEmpty()) {
				ClientUtils.getZipFilesForUpdateVersions(versions, false, true);
			}

			ProbeResponse probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), true, ClientConstants.ProbeErrorCodes.SUCCESS, "Update triggered on Application", new StringBuilder(), probe.getProbeType(), ClientUtils.getSessionId(), HOST, null, probe.getRequestId());
			ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), probeResponse);
		} catch (Exception e) {
			logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
		}
	}

	/**
	 * Here the whole payload is the versions text. It is passed on only when non-empty, with the
	 * same flags as the self-update path.
	 */
	private static void getApplicationUpdatesVersions(JSONObject jsonResponse) {
		String data = jsonResponse.get(MESSAGE) != null ? jsonResponse.get(MESSAGE).toString() : "";
		logger.logInfo(CLASSNAME, "Fetched versions for the client : " + data);
		if(!data.isEmpty()) {
			ClientUtils.getZipFilesForUpdateVersions(data, false, true);
		}
	}

	/**
	 * Queues an updateAgent request, with a fresh UUID and the extraParameters value, for the
	 * agent id in the probe parameters. The success response is sent right after queueing, without
	 * waiting for the agent.
	 */
	private static void updatePublicAgents(JSONObject jsonResponse) {
		try {
			logger.logInfo(CLASSNAME, "UPDATE_PUBLIC_AGENTS");
			String probeInfo = jsonResponse.get(MESSAGE) != null ? jsonResponse.get(MESSAGE).toString() : "";
			Probe probe = (Probe) ClientUtils.deserializeJsonToObject(probeInfo, Probe.class);
			String host = probe.getParameters().get("agentIP");
			String agentId = probe.getParameters().get("agentID");
			logger.logInfo(CLASSNAME, "agentId:" + agentId);
			logger.logInfo(CLASSNAME, "host:" + host);
			AgentRequest agentRequest = new AgentRequest(ClientUtils.generateNewUUID(), host, "updateAgent", probe.getParameters().get(EXTRA_PARAMETERS));
			Agent.addRequestForAgent(agentId, agentRequest);
			ProbeResponse probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), true, ClientConstants.ProbeErrorCodes.SUCCESS, "Update triggered on Agent", new StringBuilder(), probe.getProbeType(), ClientUtils.getSessionId(), host, null, probe.getRequestId());
			ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), probeResponse);
		} catch (Exception e) {
			logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
		}
	}

	/**
	 * When isInstall equals true in any case, the update thread starts without a liveness check.
	 * Otherwise, a non-live agent gets a failed "Agent is not up" response, and
	 * updateAgentKeyInRedis is called for its host under a new request id; a live agent gets the
	 * update thread and a success response. The optional parameters default to empty strings, but
	 * agentIP has no default. isLiveAgent is also called for the log line.
	 */
	private static void selfUpdateDiscoveryAgent(JSONObject jsonResponse) {
		try {
			ProbeResponse probeResponse;
			String probeInfo = jsonResponse.get(MESSAGE) != null ? jsonResponse.get(MESSAGE).toString() : "";
			Probe probe = (Probe) ClientUtils.deserializeJsonToObject(probeInfo, Probe.class);
			String host = probe.getParameters().get("agentIP");
			String agentHostname = probe.getParameters().get("agentHostname") != null ? probe.getParameters().get("agentHostname") : "";
			logger.logInfo(CLASSNAME, "host " + host + " agentHostname " + agentHostname + " status " + ClientUtils.isLiveAgent(host));
			String autoUpdate = probe.getParameters().get("autoUpdate") != null ? probe.getParameters().get("autoUpdate") : "";
			String isInstall = probe.getParameters().get("isInstall") != null ? probe.getParameters().get("isInstall") : "";
			String accessToken = probe.getParameters().get("accessToken") != null ? probe.getParameters().get("accessToken") : "";
			String dpIPAddress = probe.getParameters().get("dpIPAddress") != null ? probe.getParameters().get("dpIPAddress") : "";
			if(isInstall.equalsIgnoreCase("true")) {
				SelfUpdateAgentThread selfUpdateThread = new SelfUpdateAgentThread(probe.getParameters().get(EXTRA_PARAMETERS), host, probe, agentHostname, autoUpdate, isInstall, accessToken, dpIPAddress);
				selfUpdateThread.start();
				probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), true, ClientConstants.ProbeErrorCodes.SUCCESS, UPDATE_TRIGGERED_ON_AGENT, new StringBuilder(), probe.getProbeType(), ClientUtils.getSessionId(), host, null, probe.getRequestId());
			} else {
				if (!ClientUtils.isLiveAgent(host)) {
					probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ClientConstants.ProbeErrorCodes.ERROR_EXECUTING_PROBE, "Agent is not up", new StringBuilder(), probe.getProbeType(), ClientUtils.getSessionId(), host, null, probe.getRequestId());
					logger.logInfo(CLASSNAME, "Remove redis key with agent " + host);
					String requestId = ClientUtils.generateNewUUID();
					String clientSessionId = ClientUtils.getSessionId();
					ClientUtils.updateAgentKeyInRedis(clientSessionId, requestId, host);
				} else {
					SelfUpdateAgentThread selfUpdateThread = new SelfUpdateAgentThread(probe.getParameters().get(EXTRA_PARAMETERS), host, probe, agentHostname, autoUpdate, isInstall, accessToken, dpIPAddress);
					selfUpdateThread.start();
					probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), true, ClientConstants.ProbeErrorCodes.SUCCESS, UPDATE_TRIGGERED_ON_AGENT, new StringBuilder(), probe.getProbeType(), ClientUtils.getSessionId(), host, null, probe.getRequestId());
				}
			}
			ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), probeResponse);
		} catch (Exception e) {
			logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
		}
	}

	/**
	 * Reads the AD settings from extraParameters, authenticates, and fetches attribute keys only
	 * when the returned status text contains true. The key text is cut down to the list body:
	 * "attributes: [cn, mail]" gives " [cn, mail]" after the split, "[cn, mail]" after trim, and
	 * "cn, mail" after dropping the first character and everything from the last ]. The response
	 * uses the SUCCESS code even when authentication fails; the status field inside tells the
	 * cases apart.
	 */
	private static void getAttributeList(JSONObject jsonResponse) {
		try
		{
			String probeInfo = jsonResponse.get(MESSAGE)!=null ? jsonResponse.get(MESSAGE).toString() : "";
			JSONObject params = new JSONObject(probeInfo);
			JSONObject parameters =(JSONObject) params.get(PARAMETERS);
			JSONObject adjson = new JSONObject(parameters.get(EXTRA_PARAMETERS).toString());
			String host=adjson.get("host").toString();
			String domain=adjson.get("domain").toString();
			String baseDN=adjson.get("baseDN").toString();
			String bindDN=adjson.get("bindDN").toString();
			String bindPassword=adjson.get("bindPassword").toString();
			String authenticationMethod=adjson.get("authenticationMethod").toString();
			ADConfig configuration = new ADConfig();
			configuration.setHost(host);
			configuration.setDomain(domain);
			configuration.setBaseDn(baseDN);
			configuration.setBindDn(bindDN);
			configuration.setBindPassword(bindPassword);
			configuration.setAuthenticationMethod(authenticationMethod);
			String stat = ActiveDirectoryUtils.authenticateConnection(configuration);
			JSONObject responseJson = new JSONObject();
			if(stat.contains("true"))
			{
				String attributes=ActiveDirectoryUtils.getAttributeKeys(host,domain,baseDN,bindDN,bindPassword);
				attributes=attributes.split(":")[1].trim();
				attributes=attributes.substring(1,attributes.lastIndexOf("]"));

				responseJson.put(STATUS, stat);
				responseJson.put("attributes", attributes);
			}
			else
			{
				responseJson.put(STATUS, stat);
				responseJson.put("attributes", "");
			}
			// The probe is deserialized only after the directory calls; its ids come from the same
			// payload used above.
			Probe probe = (Probe) ClientUtils.deserializeJsonToObject(probeInfo, Probe.class);
			ProbeResponse probeResponse = new ProbeResponse(probe.getScanId(),probe.getGroupProbeId(),probe.getProbeId(),true,ClientConstants.ProbeErrorCodes.SUCCESS,"AD fetched attributes successfully",new StringBuilder(responseJson.toString()),probe.getProbeType(), ClientUtils.getSessionId(),host, null, probe.getRequestId());
			ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), probeResponse);
		} catch (Exception e) {
			logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
		}
	}

	private static void getAllAdUsers(JSONObject jsonResponse) {
		String probeInfo = jsonResponse.get(MESSAGE)!=null ? jsonResponse.get(MESSAGE).toString() : "";
		ActiveDirectoryFetchUserThread activeDirectoryFetchUserThread = new ActiveDirectoryFetchUserThread(probeInfo);
		activeDirectoryFetchUserThread.start();
	}

	private static void getAllLdapUsers(JSONObject jsonResponse) {
		String probeInfo = jsonResponse.get(MESSAGE)!=null ? jsonResponse.get(MESSAGE).toString() : "";
		LDAPFetchUserThread ldapFetchUserThread = new LDAPFetchUserThread(probeInfo);
		ldapFetchUserThread.start();
	}

	/**
	 * extraParameters holds two objects. ADConfig carries the connection settings, including its
	 * own searchAttribute string; searchAttribute is the search object passed to
	 * getADValueByAttribute. Both responses set the success flag. A failed authentication is
	 * marked by the ERROR_EXECUTING_PROBE code and an empty result of "[]".
	 */
	private static void getAdValueByAttribute(JSONObject jsonResponse) {
		try{
			String probeInfo = jsonResponse.get(MESSAGE)!=null ? jsonResponse.get(MESSAGE).toString() : "";
			Probe probe = (Probe) ClientUtils.deserializeJsonToObject(probeInfo, Probe.class);
			JSONObject params = new JSONObject(probeInfo);
			JSONObject parameters =(JSONObject) params.get(PARAMETERS);
			JSONObject jsonAllConfig = new JSONObject(parameters.get(EXTRA_PARAMETERS).toString());
			JSONObject jsonADConfig = (JSONObject) jsonAllConfig.get("ADConfig");
			JSONObject search = (JSONObject) jsonAllConfig.get("searchAttribute");
			String host  = jsonADConfig.get("host").toString();
			String domain = jsonADConfig.get("domain").toString();
			String baseDN  = jsonADConfig.get("baseDN").toString();
			String bindDN  = jsonADConfig.get("bindDN").toString();
			String bindPassword   = jsonADConfig.get("bindPassword").toString();
			String authenticationMethod  = jsonADConfig.get("authenticationMethod").toString();
			String searchAttribute=jsonADConfig.get("searchAttribute").toString();
			ADConfig configuration = new ADConfig();
			configuration.setHost(host);
			configuration.setDomain(domain);
			configuration.setBaseDn(baseDN);
			configuration.setBindDn(bindDN);
			configuration.setBindPassword(bindPassword);
			configuration.setAuthenticationMethod(authenticationMethod);
			configuration.setSearchAttribute(searchAttribute);
			String stat = ActiveDirectoryUtils.authenticateConnection(configuration);
			ProbeResponse probeResponse;
			JSONArray result = new JSONArray();
			JSONObject responseJson = new JSONObject();
			if(stat.contains("true"))
			{
				result = ActiveDirectoryUtils.getADValueByAttribute(configuration, search);
				responseJson.put(STATUS, stat);
				responseJson.put(RESULT, Objects.requireNonNull(result).toString());
				probeResponse= new ProbeResponse(probe.getScanId(),probe.getGroupProbeId(),probe.getProbeId(),true,ClientConstants.ProbeErrorCodes.SUCCESS,"AD properties fetched successfully",new StringBuilder(responseJson.toString()),probe.getProbeType(), ClientUtils.getSessionId(),host, null, probe.getRequestId());
			}
			else
			{
				responseJson.put(STATUS, stat);
				responseJson.put(RESULT, result.toString());
				probeResponse= new ProbeResponse(probe.getScanId(),probe.getGroupProbeId(),probe.getProbeId(),true,ClientConstants.ProbeErrorCodes.ERROR_EXECUTING_PROBE,"Connection could not be authenticated",new StringBuilder(responseJson.toString()),probe.getProbeType(), ClientUtils.getSessionId(),host, null, probe.getRequestId());
			}
			ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), probeResponse);
		} catch (Exception e){
			logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
			logger.logInfo(CLASSNAME, "Error : "+e.getMessage()+" , Cause : "+e.getCause());
		}
	}

	/**
	 * The raw payload and the action label are handed to a new thread; nothing is parsed here.
	 */
	private static void saveAdCredential(JSONObject jsonResponse,String action) {
		String probeInfo = jsonResponse.get(MESSAGE)!=null ? jsonResponse.get(MESSAGE).toString() : "";
		ActiveDirectoryCredentialThread credentialThread = new ActiveDirectoryCredentialThread(probeInfo,action);
		credentialThread.start();
	}

	private static void saveLdapCredential(JSONObject jsonResponse,String action) {
		String probeInfo = jsonResponse.get(MESSAGE)!=null ? jsonResponse.get(MESSAGE).toString() : "";
		LDAPCredentialThread ldapCredential= new LDAPCredentialThread(probeInfo,action);
		ldapCredential.start();
	}

	/**
	 * Deserializes a single Probe from the payload and starts one ProbeService for it; used by the
	 * probe-service group and the SNMP walk.
	 */
	private static void startProbeService(JSONObject jsonResponse) {
		String probeInfo = jsonResponse.get(MESSAGE)!=null ? jsonResponse.get(MESSAGE).toString() : "";
		Probe probe = (Probe) ClientUtils.deserializeJsonToObject(probeInfo, Probe.class);
		new ProbeService(probe).start();
	}


	/**
	 * The raw payload goes unparsed to addCred on a new KubernetesUtils instance.
	 */
	private static void updateFileInClient(JSONObject jsonResponse) {
		String probeInfo = jsonResponse.get(MESSAGE)!=null ? jsonResponse.get(MESSAGE).toString() : "";
		KubernetesUtils kubernetesUtils=new KubernetesUtils();
		kubernetesUtils.addCred(probeInfo);
	}

	/**
	 * Logs only when either CyberArk map has entries, but the clearAll call runs regardless.
	 */
	private static void clearWorkingCyberarkMap() {
		try{
			if(!CyberArkUtils.ipToCredentialNameMap.isEmpty() || !CyberArkUtils.nameToCredentialMap.isEmpty()){
				logger.logInfo(CLASSNAME,"/clearWorkingCyberarkMap");
				Print.print(CLASSNAME, "CLEAR_WORKING_CYBERARK_MAP","This Service will clear both Cyberark working Credential map.");
			}
			CyberArkUtils.synchronisedCyberArkMethod("clearAll",null,null,null);
		}catch(Exception e){
			logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
		}
	}

	/**
	 * Renames two keys before handing the object to CredentialUtils: platform becomes platformType
	 * and cyberarkMap becomes cyberArkSideMap. For example, {"platform":"P","cyberarkMap":{}}
	 * becomes {"platformType":"P","cyberArkSideMap":{}}. A payload missing either key throws
	 * JSONException, which the catch logs, and no credential is added.
	 */
	private static void addOrUpdateCyberarkCredential(JSONObject jsonResponse) {
		try{
			Print.print(CLASSNAME, ADD_OR_UPDATE_CYBERARK_CREDENTIAL, "/addOrUpdateCyberarkCredential");

			String message = jsonResponse.get(MESSAGE) != null ? jsonResponse.get(MESSAGE).toString() : "";
			JSONObject cyberarkCredentialJson = new JSONObject(message);
			if(cyberarkCredentialJson.isEmpty()){
				Print.print(CLASSNAME, ADD_OR_UPDATE_CYBERARK_CREDENTIAL, "Received Empty Cyberark Credential");
			}else{
				Print.print(CLASSNAME, ADD_OR_UPDATE_CYBERARK_CREDENTIAL, "Number of CyberArk Credentials Before add/update of new Credentiial : "+CyberArkUtils.allCyberArkCredentials.size());
				cyberarkCredentialJson.put("platformType",cyberarkCredentialJson.get("platform"));
				cyberarkCredentialJson.remove("platform");
				cyberarkCredentialJson.put("cyberArkSideMap",cyberarkCredentialJson.get("cyberarkMap"));
				cyberarkCredentialJson.remove("cyberarkMap");
				CredentialUtils.addOrUpdateCyberArkCredential(cyberarkCredentialJson);
				Print.print(CLASSNAME, ADD_OR_UPDATE_CYBERARK_CREDENTIAL, "Number of CyberArk Credentials After add/update of new Credentiial : "+CyberArkUtils.allCyberArkCredentials.size());
			}
		}catch(Exception e){
			logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
		}
	}

	/**
	 * The payload text is passed on as the agent version list with the flags (true, false); an
	 * empty payload is only logged.
	 */
	private static void pushAgentUpdates(JSONObject jsonResponse) {

		try{
			String versions = jsonResponse.get(MESSAGE)!=null ? jsonResponse.get(MESSAGE).toString() : "";
			logger.logInfo(CLASSNAME, "Agent Versions to Download from Discovery Server : " + versions);
			if(versions != null && !versions.isEmpty()) {
				ClientUtils.getZipFilesForUpdateVersions(versions, true, false);
			}else{
				logger.logInfo(CLASSNAME, "Client is not Updated to its Latest Version or there is not Agents for the client");
			}
		}catch(Exception e){
			logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
		}
	}

	/**
	 * Accepts several payload shapes: a nested object is used as is, text is parsed, and text
	 * containing Invalid is logged and dropped. Fields are read with opt, so absent ones fall back
	 * to null or false instead of throwing.
	 */
	private static void getAgentUpdatesVersions(JSONObject jsonResponse) {
		logger.logInfo(CLASSNAME, "Get Agent Updates");

		Object msgNode = jsonResponse.opt(MESSAGE);
		if (msgNode == null) {
			logger.logInfo(CLASSNAME, "Missing 'message' in response");
			return;
		}

		JSONObject payload;
		if (msgNode instanceof JSONObject) {
			payload = (JSONObject) msgNode;
		} else {
			String messageStr = String.valueOf(msgNode);
			logger.logInfo(CLASSNAME, messageStr);
			if (messageStr.contains("Invalid")) {
				return;
			}
			payload = new JSONObject(messageStr);
		}

		String requestId = payload.optString(REQUEST_ID, null);
		String agentId = payload.optString(AGENT_ID, null);
		boolean stat = payload.optBoolean(STATUS, false);

		if (requestId != null) {

			// The response is normalized to a string. An object becomes its JSON text, an array is
			// wrapped as {"agentUpdates":[...]}, any other value becomes its string form, and a
			// missing one becomes {"agentUpdates":[]}. So [{"version":"2"}] reaches the waiting
			// queue as {"agentUpdates":[{"version":"2"}]}.
			Object respNode = payload.opt(RESPONSE);
			String respAsString;
			if (respNode instanceof JSONObject) {
				respAsString = ((JSONObject) respNode).toString();
			} else if (respNode instanceof JSONArray) {
				JSONObject wrapper = new JSONObject();
				wrapper.put("agentUpdates", (JSONArray) respNode);
				respAsString = wrapper.toString();
			} else if (respNode != null) {
				respAsString = String.valueOf(respNode);
			} else {
				respAsString = new JSONObject().put("agentUpdates", new JSONArray()).toString();
			}

			logger.logInfo(CLASSNAME, requestId + STATUS_LABEL + stat + AGENT_ID_LABEL + agentId + RESPONSE_LABEL + respAsString);
			BlockingQueue<ProxyResponse> blockingQueue = ClientUtils.getBlockingQueueFromRequestId(requestId);
			ProxyResponse proxyResponse = new ProxyResponse(stat, agentId, respAsString, requestId);
			blockingQueue.add(proxyResponse);

		} else {
			logger.logInfo(CLASSNAME, "Found one response for GET_LATEST_SCHEDULED_CRON_TIMINGS without request id");
		}
	}

	/** Method to Capture Idle Events. */
	public void userEventTriggered(final ChannelHandlerContext ctx, final Object evt) {
		// Only reader-idle and writer-idle events are logged; all-idle is ignored, and nothing
		// here closes the channel. Because super is not called, the event is not passed on to
		// later handlers in the pipeline.
		if (evt instanceof IdleStateEvent idle) {
			IdleState e = idle.state();
            if (e.toString().equals(IdleState.READER_IDLE.toString())) {
				logger.logInfo(CLASSNAME, "No communication READ IDLE");
			} else if (e.toString().equals(IdleState.WRITER_IDLE.toString())) {
				logger.logInfo(CLASSNAME, "No communication WRITE IDLE");
			}
		}
	}

	/** Message (Exception/Error) to be logged. */
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		// Check if exception indicates a connection issue in Exception midway from server
		if (cause instanceof SocketException &&
			cause.getMessage() != null &&
			cause.getMessage().contains("Connection reset")) {

			// The match is by substring, so "Connection reset by peer" also takes this path. Any
			// other SocketException is handled as a general error below.
			logger.logInfo(CLASSNAME, "Connection reset detected " +
				" Reconnection will be handled by channelUnregistered. Server URL: " + Client.getServerUrl());
			
					logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, cause);
			// Don't log as ERROR - this is a connection issue, not a code error
			// Just log it and let channelUnregistered handle reconnection
			return;
		}
		
		// For other exceptions, log as error and close channel
		logger.logError(CLASSNAME, "Exception caught in ClientHandler: " + cause.getMessage());
		logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, cause);
		// Closing the context deregisters the channel, which runs channelUnregistered and so
		// starts a reconnect.
		ctx.close();
	}

	/**
	 * Single reconnect trigger when the channel closes (invalid session, EM_NOT_REACHABLE, connection lost, etc.).
	 * Stops heartbeat and triggers reconnection on a background thread so the handler returns immediately.
	 */
	public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
		logger.logInfo(CLASSNAME, "Channel Unregistered");

		Client.stopHeartbeat();
		
		// Clean up serverChannel reference if it matches this channel
		try {
			// Client's channel is cleared only when it is this channel, so a newer channel already
			// set by a reconnect is not wiped out.
			Channel currentChannel = Client.getServerChannel();
			if (currentChannel != null && currentChannel.equals(ctx.channel())) {
				Client.setServerChannel(null);
			}
		} catch (Exception e) {
			logger.logError(CLASSNAME, "Error cleaning up serverChannel: " + e.getMessage());
		}

		ctx.disconnect();
		ctx.close();

		// Run reconnect on a background thread to avoid blocking NIO event loop.
		Thread reconnectTrigger = new Thread(() -> {
			try {
				Client.reConnect();
			} catch (InterruptedException e) {
				// Restores the interrupt flag that was cleared when reConnect threw
				// InterruptedException.
				Thread.currentThread().interrupt();
				logger.logError(CLASSNAME, "Reconnect thread interrupted: " + e.getMessage());
			} catch (Exception e) {
				logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
			}
		}, "DiscoveryClient-ReconnectTrigger");
		// One thread named DiscoveryClient-ReconnectTrigger is started per unregistration; this
		// method does not check whether a reconnect is already running.
		reconnectTrigger.start();
	}

}

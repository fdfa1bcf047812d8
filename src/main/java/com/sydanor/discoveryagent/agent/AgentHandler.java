/*
 * Serves the HTTP endpoints that discovery agents call on this client, using Netty, and keeps the
 * shared live-agent tables in Client up to date. Each request is routed by its URI path to
 * shutdown, update-zip download or heartbeat handling. The heartbeat checks a token and the
 * session, records a timestamp, may queue the agent for auto-update, and answers with any pending
 * AgentRequest as a JSON command. Replies are built by writeResponse, which reads the request
 * stored by channelRead0, so a request must be read before any reply is written. When a channel
 * unregisters, its context is removed from the live-agent map.
 */
package com.sydanor.discoveryagent.agent;

import com.sydanor.discoveryagentclient.Client;
import com.sydanor.discoveryagentclient.ClientHome;
import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.discoveryagentclient.CommandObject;
import com.sydanor.discoveryagentclient.CredentialUtils;
import com.sydanor.discoveryagentclient.DeleteAgentThread;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;
import io.netty.util.CharsetUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import static io.netty.buffer.Unpooled.copiedBuffer;
import static io.netty.buffer.Unpooled.wrappedBuffer;
import static io.netty.channel.ChannelFutureListener.CLOSE;
import static io.netty.handler.codec.http.HttpResponseStatus.OK;
import static io.netty.handler.codec.http.HttpVersion.HTTP_1_0;
import static io.netty.handler.codec.http.HttpVersion.HTTP_1_1;

/**
 * Holds per-channel state: the last request seen and a reply buffer. Because of this state, each
 * channel pipeline needs its own instance.
 */
public class AgentHandler extends SimpleChannelInboundHandler<HttpObject> {
    private static final String CLASSNAME = "AgentHandler";
    /**
     * Text for the no-argument-message writeResponse overload; that overload clears it after each
     * write, so it never carries over between replies.
     */
    private final StringBuilder responseContent = new StringBuilder();
    /**
     * Set in channelRead0 and read by both writeResponse overloads for the keep-alive and cookie
     * decisions; it stays null until the first request arrives.
     */
    private HttpRequest request;

    private static final ClientLogger logger = ClientLogger.getLogger();

    /**
     * Also receives errors thrown from channelRead0, such as a URISyntaxException from an
     * unparsable URI; only the message is logged, then the connection is closed.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logger.logError(CLASSNAME, "Exception caught in channel:" + cause.getMessage());
        ctx.close();
    }

    /**
     * Only HttpRequest messages are acted on; any other HttpObject, such as body content, is
     * ignored, and query parameters are read from the URI alone.
     */
    @Override
    public void channelRead0(ChannelHandlerContext ctx, HttpObject msg) throws Exception {
        if (msg instanceof HttpRequest) {
            // This must be stored before checkAgents runs, because every reply path reads the
            // field.
            HttpRequest httpRequest = this.request = (HttpRequest) msg;
            // The raw path excludes the query string, so "/heartbeat?agentId=a" is routed as
            // "/heartbeat".
            URI uri = new URI(httpRequest.uri());
            // get the URI path
            String requestpath = uri.getRawPath();
            checkAgents(ctx, httpRequest, requestpath);

        }
    }

    /**
     * Any exception from a route is logged at info level and swallowed, so no reply is written and
     * the channel stays open.
     */
    private void checkAgents(ChannelHandlerContext ctx, HttpRequest request, String requestpath) {
        try {
            QueryStringDecoder queryStringDecoder = new QueryStringDecoder(request.uri());
            Map<String, List<String>> params = queryStringDecoder.parameters();
            String agentId = null;
            // Only exact, case-sensitive path matches are routed; anything else gets a 400 reply
            // with type "/unknown".
            switch (requestpath) {
                case "/shutDown":
                    shutdownAgent(ctx, params, agentId);
                    break;

                case "/getAgentUpdatesFiles":
                    getAgentUpdateFiles(ctx, request);
                    break;

                case "/heartbeat":
                    agentHeartBeat(ctx, params);
                    break;
                default:
                    logger.logInfo(CLASSNAME, "Dont know this request with path = " + requestpath);
                    // Passing null as the cookie value means no JSESSIONID cookie is added.
                    writeResponse(ctx.channel(), true, "/unknown", "Invalid Request", null);
            }
        } catch (Exception e) {
            // The return values of the route methods are not used here.
            logger.logInfo(CLASSNAME, "Exception Occured" + e.getMessage());
        }
    }

    /**
     * A request with no parameters gets a 400 reply. Otherwise the agent is removed from both live
     * maps and no HTTP reply is written on that path.
     */
    private boolean shutdownAgent(ChannelHandlerContext ctx, Map<String, List<String>> params, String agentId) {
        logger.logInfo(CLASSNAME, "**SHUT DOWN REQUEST RECEIVED");
        if (params.isEmpty()) {
            logger.logInfo(CLASSNAME, " Empty SHUT_DOWN_AGENT Request Recieved from agent");
            writeResponse(ctx.channel(), true, "/shutDown", "/InvalidRequest", "");
            return true;
        }
        // Only the first value of each parameter is used; keys other than agentId are ignored. If
        // agentId is absent, the value passed in is used for the removal.
        for (Map.Entry<String, List<String>> p : params.entrySet()) {
            String key = p.getKey();
            String val = p.getValue().getFirst();
            if (key.equals("agentId"))
                agentId = val;

        }
        // Removing the agent from both maps means later heartbeats find it missing and add it
        // again with a new timestamp.
        Client.getLiveConnectionAgentsIds().remove(agentId);
        Client.getLiveConnectionAgentsIdsToTimeStampMap().remove(agentId);
        logger.logInfo(CLASSNAME, "Removing agentId " + agentId + " from live agent Id list on request of delete");
        return false;

    }

    /**
     * Serves "update-<version>.zip" from DiscoveryAgentUpdates under the DCT home, taking the
     * version from the "version" request header. If the zip is missing, generation is requested
     * and the file is checked again. A 404 is sent if it is still absent; otherwise the zip is
     * streamed. Errors are logged and return false.
     */
    private static boolean getAgentUpdateFiles(ChannelHandlerContext ctx, HttpRequest request) {
        try {
            logger.logInfo(CLASSNAME, "Fetching Agent Updates ZIP :::::::::::::::::::::::::::::::::::::::::::::::::");
            // Define a base directory for safe paths
            Path baseDirPath = Paths.get(ClientHome.getDCTHome(), "DiscoveryAgentUpdates");
            File baseDir = baseDirPath.toFile();
            // The directory must exist before toRealPath, which fails on a missing path.
            if (!baseDir.exists()) {
                boolean dirCreated = baseDir.mkdirs();
                if (!dirCreated) {
                    logger.logError(CLASSNAME, "Failed to create directory: " + baseDirPath);
                    return false;
                }
            }

            // Resolving symlinks here makes the later startsWith check compare real paths.
            baseDirPath = baseDirPath.toRealPath().normalize();

            // The header value is placed in the file name, so a value containing "/" or ".."
            // changes the path. Normalizing before the check below catches names that leave the
            // base directory.
            Path filePath = baseDirPath.resolve("update-" + request.headers().get("version") + ".zip").normalize();

            // A violation is thrown and then caught by the handler's own catch block, so it is
            // logged and no reply is sent.
            if (!filePath.startsWith(baseDirPath)) {
                throw new SecurityException("Path Traversal detected! The file is not within the expected directory.");
            }

            File file = filePath.toFile();
            // Generation is only requested when the file is absent, and existence is checked again
            // afterward. The zip is served only if it appears by then.
            formAgentFilesZips(request, file, baseDirPath);
            // Check if the file exists
            if (zipFileCheck(ctx, file)) {
                return true;
            }

            // Open a FileInputStream to read the file's content
            processAgentZip(ctx, file);

        } catch (Exception e) {
            logger.logErrorPrintStackTrace("An error occurred while processing", e);
        }
        return false;
    }

    /**
     * Asks ClientUtils to produce the zip for the requested version, passing true and false as the
     * flags. This happens only when the target file does not exist.
     */
    private static void formAgentFilesZips(HttpRequest request, File file, Path baseDirPath) {

        if (!file.exists()) {
            logger.logInfo(CLASSNAME, "DiscoveryAgentUpdates folder is creating " + baseDirPath.toString());
            String version = request.headers().get("version");
            logger.logDebug(CLASSNAME, "DiscoveryAgentUpdates " + version);
            ClientUtils.getZipFilesForUpdateVersions(version, true, false);
        }
    }

    /**
     * Returns true when it has already answered with 404, so the caller must stop and not stream a
     * file.
     */
    private static boolean zipFileCheck(ChannelHandlerContext ctx, File file) {
        if (!file.exists()) {
            // Create a 404 response if the file doesn't exist
            logger.logInfo(CLASSNAME, "file not found sending 404 response");
            FullHttpResponse response = new DefaultFullHttpResponse(HTTP_1_1, HttpResponseStatus.NOT_FOUND,
                    copiedBuffer("File not found".getBytes()));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain");
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
            // The connection is not closed after the 404, so a keep-alive client can reuse it.
            ctx.channel().writeAndFlush(response);
            return true;
        }
        return false;
    }

    /**
     * Memory-maps the whole file read-only and wraps the mapping in a ByteBuf without copying it.
     * A mapping stays valid after its channel and stream are closed, so closing the try block
     * before the asynchronous write finishes does not invalidate the buffer.
     */
    private static void processAgentZip(ChannelHandlerContext ctx, File file) throws IOException {
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            // Create a FileChannel to read the file
            FileChannel fileChannel = fileInputStream.getChannel();

            // Load the file content into a byte buffer
            MappedByteBuffer mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, file.length());

            // Create a ByteBuf from the byte buffer
            ByteBuf byteBuf = wrappedBuffer(mappedByteBuffer);

            // Create the response with the file's content
            FullHttpResponse response = new DefaultFullHttpResponse(HTTP_1_1, OK, byteBuf);

            // Set headers
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/zip");
            // The length comes from the wrapped mapping, so it matches file.length() at the time
            // of mapping.
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, byteBuf.readableBytes());
            // The download is always marked keep-alive, whatever the request asked for.
            response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);

            // Send the response
            ctx.channel().writeAndFlush(response);
        }
    }

    /**
     * The null and empty locals are defaults that getValidateParams keeps when the query lacks a
     * key; agentVersion always starts as null.
     */
    private boolean agentHeartBeat(ChannelHandlerContext ctx, Map<String, List<String>> params) {
        String agentId = null;
        String agentVersion = null;
        String clientSessionId = "";
        String token = "";
        String ipaddress = "";
        // The result says whether the heartbeat was accepted or answered; it is discarded by
        // checkAgents.
        return paramsCheck(ctx, params, agentId, clientSessionId, token, ipaddress);

    }

    /**
     * An empty query is logged and gets no reply at all, unlike an invalid token, which gets a
     * 400.
     */
    private boolean paramsCheck(ChannelHandlerContext ctx, Map<String, List<String>> params, String agentId, String clientSessionId, String token, String ipaddress) {
        if (params != null && !params.isEmpty()) {
            ValidateParams result = getValidateParams(params, agentId, null, clientSessionId, token, ipaddress);
            return validateAndSendAgentRequest(ctx,
                    result.agentId(),result.token(),result.clientSessionId(),result.agentVersion(),result.ipaddress());
        } else {
            logger.logInfo(CLASSNAME, "Empty Parameters Passed from agent");
            return false;
        }

    }

    /**
     * Copies query values into a record, keeping the passed defaults for keys that are absent. For
     * example, "?agentId=a1&pass=x" gives agentId "a1", token "x", agentVersion null, and
     * clientSessionId and ipaddress left at the caller's defaults.
     */
    private static ValidateParams getValidateParams(Map<String, List<String>> params, String agentId, String agentVersion, String clientSessionId, String token, String ipaddress) {
        for (Map.Entry<String, List<String>> p : params.entrySet()) {
            String key = p.getKey();
            // Only the first value of a repeated parameter is used.
            String val = p.getValue().getFirst();

            if (key.equals("agentId")) {
                agentId = val;

            }
            if (key.equals("agentVersion")) {
                agentVersion = val;
            }

            // agentId and agentVersion match case-sensitively, while these three keys match
            // case-insensitively. If both "pass" and "PASS" are sent, whichever is iterated last
            // wins.
            if (key.equalsIgnoreCase("clientSessionId")) {
                clientSessionId = val;

            }
            if (key.equalsIgnoreCase("pass")) {
                token = val;
            }
            if (key.equalsIgnoreCase("ipaddress")) {
                ipaddress = val;
            }
        }
        return new ValidateParams(agentId, agentVersion, clientSessionId, token, ipaddress);
    }

    /**
     * Carries the parsed heartbeat fields. The field order differs from the argument order of
     * validateAndSendAgentRequest, so its call site passes them by accessor name.
     */
    private record ValidateParams(String agentId, String agentVersion, String clientSessionId, String token,
                                  String ipaddress) {
    }

    /**
     * Runs the heartbeat steps in a fixed order: reject a bad token or missing id, register
     * liveness, send "/reregister" on a session mismatch, queue an auto-update, and finally reply
     * with any pending command. Any exception, including a malformed version string, is logged and
     * returns false without a reply.
     */
    private boolean validateAndSendAgentRequest(ChannelHandlerContext ctx,
                                                String agentId, String token,
                                                String clientSessionId, String agentVersion, String ipaddress) {
        try {
            // Validate the agent's token and agent ID
            if (!validateAgentToken(ctx, agentId, token)) return false;

            // Add the agent to the live connection ID list if not already added
            if (addAgentIds(ctx, agentId, clientSessionId)) return true;

            // Add  agent versions to auto upadates queue
            addAgentUpdates(agentId, agentVersion,ipaddress);

            // Fetch the AgentRequest for the given agentId
            AgentRequest agentRequest = Agent.getRequestForAgent(agentId);

            // Handle specific agent version 1.0.116
            if (agentVersion != null && agentVersion.equals("1.0.116")) {
                // The queued update is a separate AgentRequest, while agentRequest was fetched
                // earlier, so the update is not the request sent in this reply. Marking the agent
                // in getUpdatesToAgents stops it from being queued again on later heartbeats.
                if (!Client.getUpdatesToAgents().containsKey(agentId)) {
                    JSONArray updatesJSON = new JSONArray();
                    // Add version 6.1.117
                    JSONObject update117 = new JSONObject();
                    update117.put("version", "6.1.117");
                    updatesJSON.put(update117);
                    // Add version 6.1.118
                    JSONObject update118 = new JSONObject();
                    update118.put("version", "6.1.118");
                    updatesJSON.put(update118);
                    AgentRequest updateRequest = new AgentRequest(
                            ClientUtils.generateNewUUID(),
                            ipaddress, "updateAgent", updatesJSON.toString());
                    // The first argument is a fresh UUID used as the request id, and the
                    // parameters are the JSON array text listing both target versions.
                    Agent.addRequestForAgent(agentId, updateRequest);
                    Client.getUpdatesToAgents().put(agentId, ipaddress);
                    logger.logInfo(CLASSNAME, "Agent version 1.0.116 detected for Agent ID: " + agentId +
                            " with IP: " + ipaddress + ". Added update request for versions 6.1.117 and 6.1.118");
                } else {
                    logger.logDebug(CLASSNAME, "Agent ID: " + agentId + " already has pending update request, skipping");
                }
            }

            // Send the agent request if it exists
            sendAgentRequest(ctx, agentId, agentRequest, ipaddress, clientSessionId);
            return true;
        } catch (Exception e) {
            logger.logErrorPrintStackTrace("An error occurred while processing", e);
            return false;
        }
    }

    /**
     * A null token becomes empty and fails the comparison, so only a token equal to the fixed
     * string passes. A missing agentId is checked only after the token passes, and each failure
     * gets a 400 with its own message.
     */
    private boolean validateAgentToken(ChannelHandlerContext ctx, String agentId, String token) {
        if (token == null) token = "";
        // The comparison is exact and case-sensitive.
        if (!token.equals("COMPARE_WITH")) {

            writeResponse(ctx.channel(), true, "/heartbeat", "Invalid token", null);
            return false;
        }
        if (agentId == null) {
            writeResponse(ctx.channel(), true, "/heartbeat", "Please send Host Id", null);
            return false;
        }
        return true;
    }

    /**
     * Returns true when a "/reregister" reply has been sent, which ends the heartbeat. The first
     * context seen for an agent id is kept and later ones are not stored.
     */
    private boolean addAgentIds(ChannelHandlerContext ctx, String agentId, String clientSessionId) {
        if (!Client.getLiveConnectionAgentsIds().containsKey(agentId)) {
            logger.logInfo(CLASSNAME, "ADD AGENT ID INTO liveConnectionAgentsIds from HEARTBEAT->" + agentId);
            Client.getLiveConnectionAgentsIds().put(agentId, ctx);
        }
        // The timestamp is refreshed before the session check, so even heartbeats that are told to
        // reregister count as alive.
        Client.getLiveConnectionAgentsIdsToTimeStampMap().put(agentId, System.currentTimeMillis());
        // The check is skipped while this client has no session id; otherwise the match ignores
        // case.
        if (ClientUtils.getSessionId() != null && !ClientUtils.getSessionId().equalsIgnoreCase(clientSessionId)) {
            writeResponse(ctx.channel(), false, "/reregister", "", "");
            return true;
        }
        return false;
    }

    /**
     * Queues an agent for auto-update when the third dot-separated part of its version is below
     * LATEST_AGENT_VERSION_AVAILABLE and auto-update is enabled. For example, "6.1.117" gives 117,
     * and if the latest is 118 the agent's IP is stored under its id.
     */
    private static void addAgentUpdates(String agentId, String agentVersion,String ipaddress) {
        if (agentVersion != null && !agentVersion.isEmpty() && CredentialUtils.LATEST_AGENT_VERSION_AVAILABLE != null && CredentialUtils.AGENT_AUTO_UPDATE_FROMAPP_ENBLED) {
            // A version with fewer than three parts throws ArrayIndexOutOfBoundsException here. A
            // non-numeric third part makes parseInt throw. Both are caught by the caller.
            String endPointVersion = agentVersion.split("\\.")[2];
            // An agent already in the map is not overwritten, so its first recorded IP address is
            // kept.
            if (endPointVersion != null && !endPointVersion.isEmpty() && Integer.parseInt(endPointVersion) < CredentialUtils.LATEST_AGENT_VERSION_AVAILABLE && !Client.getUpdatesToAgents().containsKey(agentId)) {
                Client.getUpdatesToAgents().put(agentId, ipaddress);
                logger.logInfo(CLASSNAME, "Agent Id : " + agentId + " with ip address " + ipaddress + " added to agent auto update queue from app");

            }
        }
    }

    /**
     * A null request means nothing is pending, and no reply is written for this heartbeat.
     */
    private void sendAgentRequest(ChannelHandlerContext ctx, String agentId,
                                  AgentRequest agentRequest, String ipaddress, String clientSessionId) {
        if (agentRequest != null) {
            // The type check is exact ("Delete Agent") for starting the thread, while the
            // acknowledgement below matches "deleteAgent" ignoring case. The two branches respond
            // to different type strings.
            if ("Delete Agent".equals(agentRequest.getType())) {
                DeleteAgentThread deleteAgentThread = new DeleteAgentThread(agentRequest.getHost(), agentId, agentRequest.getRequestId());
                deleteAgentThread.start();
            }
            CommandObject commandObject = new CommandObject(agentRequest.getParameters(),
                    agentRequest.getRequestId(), agentRequest.getType());
            writeResponse(ctx.channel(), false, "/" + agentRequest.getType(),
                    ClientUtils.serializeObjectToJson(commandObject), "");

            // The acknowledgement is sent right after the command is written, without waiting for
            // the agent to confirm.
            if (agentRequest.getType().equalsIgnoreCase("deleteAgent")) {
                logger.logInfo(CLASSNAME, agentRequest.getType() + " type of request for Agent : " + agentId + " , IP Address : " + ipaddress + " served.");
                ClientUtils.agentDeleteAcknowledgementToServer(clientSessionId, agentRequest.getRequestId(), agentId, "Sucessfully Deleted");
            }

        }
    }

    /**
     * Sends a JSON body {"type":responseType,"message":message} with status 400 or 200. It echoes
     * the request's cookies and adds a JSESSIONID cookie when sessionIdCookieValue is non-null,
     * even if empty. It relies on the stored request, so it must not run before channelRead0 has
     * set it.
     */
    public void writeResponse(Channel channel, boolean isBadRequest, String responseType, String message, String sessionIdCookieValue) {
        if (isBadRequest) {
            logger.log2Console(CLASSNAME, "Bad request from client. Sending non 200 responseType = " + responseType + " message = " + message);
        }
        // Keep-alive needs all of these: HttpUtil agrees, the Connection header is not "close",
        // and the version is not HTTP/1.0 unless it sent "keep-alive" explicitly. For example, an
        // HTTP/1.1 request with no Connection header stays open.
        boolean keepAlive = HttpUtil.isKeepAlive(request) && !HttpHeaderValues.CLOSE.toString()
                .equalsIgnoreCase(request.headers().get(HttpHeaderNames.CONNECTION)) && (!request.protocolVersion().equals(HttpVersion.HTTP_1_0) || HttpHeaderValues.KEEP_ALIVE.toString()
                .equalsIgnoreCase(request.headers().get(HttpHeaderNames.CONNECTION)));
        // A null message leaves out the "message" key, because org.json drops null values on put.
        String responseString = createJSONMessage(responseType, message);
        ByteBuf buf = copiedBuffer(responseString, CharsetUtil.UTF_8);

        FullHttpResponse response = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1,
                isBadRequest ? HttpResponseStatus.BAD_REQUEST : HttpResponseStatus.OK, buf);
        response.headers().set(
                HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");

        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, buf.readableBytes());

        if (keepAlive) {
            // Add keep alive header
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, buf.readableBytes());
            response.headers().set(
                    HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
        }

        // Encode the cookie.
        String cookieString = request.headers().get(HttpHeaderNames.COOKIE);

        // Each cookie the client sent is set again unchanged in the response.
        if (cookieString != null) {
            Set<Cookie> cookies = ServerCookieDecoder.STRICT.decode(cookieString);
            if (!cookies.isEmpty()) {
                // Reset the cookies if necessary.
                for (Cookie cookie : cookies) {
                    response.headers().add(HttpHeaderNames.SET_COOKIE, ServerCookieEncoder.STRICT
                            .encode(cookie));
                }
            }
        }
        // The value is sent as given, so "" produces a JSESSIONID cookie with an empty value.
        if (sessionIdCookieValue != null) {
            response.headers().add(HttpHeaderNames.SET_COOKIE, ServerCookieEncoder.STRICT.encode("JSESSIONID", sessionIdCookieValue));
        }

        ChannelFuture future = channel.writeAndFlush(response);
        // Close the non-keep-alive connection after the write operation is done.
        if (!keepAlive) {
            logger.logInfo(CLASSNAME, "closing conection, got a non-keep alive request. This could result from /bad-request");
            // The close waits for the write to finish, so the body is delivered before the socket
            // shuts.
            future.addListener(CLOSE);
        }
    }

    /**
     * Sends the accumulated responseContent as a 200 reply, then empties the buffer so the next
     * reply starts clean.
     */
    private void writeResponse(Channel channel) {
        ByteBuf buf = copiedBuffer(responseContent.toString(), CharsetUtil.UTF_8);
        responseContent.setLength(0);
        // Closes on an explicit "Connection: close", or on HTTP/1.0 unless "keep-alive" was
        // requested. Operator precedence groups the && before the ||.
        boolean close = HttpHeaderValues.CLOSE.toString()
                .equalsIgnoreCase(request.headers().get(HttpHeaderNames.CONNECTION)) || request.protocolVersion().equals(HTTP_1_0) && !HttpHeaderValues.KEEP_ALIVE.toString()
                .equalsIgnoreCase(request.headers().get(HttpHeaderNames.CONNECTION));

        FullHttpResponse response = new DefaultFullHttpResponse(HTTP_1_1, OK, buf);
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");

        // The length is only set on connections that stay open; on a closing connection the body
        // ends when the socket closes.
        if (!close) {
            // There's no need to add 'Content-Length' header
            // if this is the last response.
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, buf.readableBytes());
        }
        Set<Cookie> cookies;
        String value = request.headers().get(HttpHeaderNames.COOKIE);
        if (value == null) {
            cookies = Collections.emptySet();
        } else {
            cookies = ServerCookieDecoder.STRICT.decode(value);
        }
        if (!cookies.isEmpty()) {
            for (Cookie cookie : cookies) {
                response.headers().add(HttpHeaderNames.SET_COOKIE, ServerCookieEncoder.STRICT.encode(cookie));
            }
        }
        ChannelFuture future = channel.writeAndFlush(response);
        if (close) {
            future.addListener(CLOSE);
        }
    }

    /**
     * Returns the json formatted response string for HTTP responses
     *
     * @param type    Denotes the type of message
     * @param message Denotes the message
     * @return The json formatted response string
     */
    public static String createJSONMessage(String type, String message) {
        // For example, ("/heartbeat", "Invalid token") yields a JSON object with type "/heartbeat"
        // and message "Invalid token". The key order in the output is not fixed.
        JSONObject jsonResponse = new JSONObject();
        jsonResponse.put("type", type);
        jsonResponse.put("message", message);
        return jsonResponse.toString();
    }

    /**
     * Removes every agent id whose stored context is this channel's context, so a dropped
     * connection no longer counts as live. The timestamp map is left as it is.
     */
    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) {

        for (String key : Client.getLiveConnectionAgentsIds().keySet()) {
            // The match compares contexts, not agent ids, so one channel that registered several
            // ids loses all of them.
            if (ctx.equals(Client.getLiveConnectionAgentsIds().get(key))) {
                logger.logInfo(CLASSNAME, "Agent Id " + key + " removed from live connection agent ids");
                Client.getLiveConnectionAgentsIds().remove(key);

            }
        }
    }
}

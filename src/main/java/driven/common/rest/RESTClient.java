package driven.common.rest;

import driven.com.fasterxml.jackson.databind.ObjectMapper;
import driven.com.fasterxml.jackson.databind.ObjectReader;
import driven.management.protocol.ProtocolConfig;
import driven.management.protocol.ProtocolConfigProvider;
import driven.management.rest.HandshakeData;
import driven.management.util.HttpUtil;
import driven.org.apache.http.HttpEntity;
import driven.org.apache.http.HttpHost;
import driven.org.apache.http.HttpRequest;
import driven.org.apache.http.HttpResponse;
import driven.org.apache.http.client.entity.GzipCompressingEntity;
import driven.org.apache.http.client.methods.HttpGet;
import driven.org.apache.http.client.methods.HttpPost;
import driven.org.apache.http.entity.ContentType;
import driven.org.apache.http.entity.StringEntity;
import driven.org.apache.http.util.EntityUtils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RESTClient {

    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * First handshake URI.
     */
    public static final String BULK_HANDSHAKE_URI = "/handshake";
    /**
     * URI for acknowledgment of handshake
     */
    public static final String BULK_HANDSHAKE_ACK_URI = BULK_HANDSHAKE_URI + "/ack";

    /**
     * The message that the server sends as a command to drop the connection.
     */
    public static final String COMMUNICATION_DISALLOWED_MESSAGE = "configuration incompatibility with server";

    protected final ObjectReader handshakeReader;
    protected final ObjectMapper objectMapper;
    protected final FailoverHosts hosts;
    protected final FailoverHttpClient failoverClient;
    protected final ProtocolConfigProvider protocolConfigProvider;
    protected final String messagingProtocolVersion;
    protected final String pluginVersion;
    protected AtomicBoolean successfulCommunication = new AtomicBoolean(false);

    /**
     * Leaves every collaborator null; testConnectivity returns true in this state, but request
     * methods would fail.
     */
    protected RESTClient() {
        hosts = null;
        failoverClient = null;
        messagingProtocolVersion = null;
        pluginVersion = null;
        protocolConfigProvider = null;
        objectMapper = null;
        handshakeReader = null;
    }

    /**
     * Basic constructor.
     * @param hosts used driven hosts.
     * @param failoverClient client for REST queries with HA functional.
     * @param messagingProtocolVersion version of protocol.
     * @param pluginVersion version of plugin.
     * @param protocolConfigProvider provider which contain config setting.
     */
    public RESTClient(
            FailoverHosts hosts,
            FailoverHttpClient failoverClient,
            String messagingProtocolVersion,
            String pluginVersion,
            ProtocolConfigProvider protocolConfigProvider)
    {
        this.hosts = hosts;
        this.failoverClient = failoverClient;
        this.messagingProtocolVersion = messagingProtocolVersion;
        this.pluginVersion = pluginVersion;
        this.protocolConfigProvider = protocolConfigProvider;
        objectMapper = new ObjectMapper();
        handshakeReader = objectMapper.reader(HandshakeData.class);
    }

    /**
     * GET request returning the raw response body.
     * @param path receiver of request
     * @return String with data in JSON format
     * @throws Exception possible exception
     */
    public String GET(String path) throws Exception {
        return doRequest(null, path);
    }


    /**
     * GET request for data that parsing by using Jackson.
     * @param path receiver of request
     * @param type target type for representing request JSON
     * @return representation of GET request
     * @throws Exception possible exception
     */
    public <T> T GET(String path, Class<T> type) throws Exception {
        // A null message makes doRequest send a GET, so this is a GET despite calling POST.
        return POST(null, path, type);
    }


    /**
     * POST request with an empty body returning the raw response body.
     * @param path receiver of request
     * @return String with data in JSON format
     */
    public String POST(String path) throws Exception {
        // An empty string, unlike null, makes doRequest send a POST with an empty body.
        return doRequest("", path);
    }


    /**
     * POST request for data that parsing by using Jackson.
     * @param path receiver of request
     * @param type target type for representing request JSON
     * @return representation of POST request
     * @throws Exception possible exception
     */
    public <T> T POST(String path, Class<T> type) throws Exception {
        return POST("", path, type);
    }


    /**
     * POST request for data that parsing by using Jackson.
     * @param message String message that will be sent to receiver
     * @param path receiver of request
     * @param type target type for representing request JSON in required class
     * @return representation of POST request
     * @throws Exception possible exception
     */
    public <T> T POST(String message, String path, Class<T> type) throws Exception
    {
        String jsonString = doRequest(message, path);
        return objectMapper.reader(type).readValue(jsonString);
    }


    /**
     * Method that actually send request.
     * @param message String message that will be sent to receiver
     * @param path receiver of request
     * @return String with data in JSON format
     * @throws Exception possible exception
     */
    public String doRequest(String message, String path) throws Exception {
        HttpRequest httpRequest;
        // A non-null message selects POST with a gzip-compressed JSON body; null selects GET.
        if (message != null) {
            httpRequest = new HttpPost(path);
            ((HttpPost) httpRequest).setEntity(
                    new GzipCompressingEntity(
                        new StringEntity(message, ContentType.APPLICATION_JSON)));
        } else {
            httpRequest = new HttpGet(path);
        }
        String responseData = null;
        try {
            HttpResponse response= failoverClient.execute(hosts, httpRequest);
            // Returns null when the status shows the server unavailable, though the failover
            // client normally throws in that case first.
            if (HttpUtil.httpCodeShowsServerIsAvailable(response.getStatusLine().getStatusCode()))
            {
                // Checked and set in one step, so only the first success calls respondToFirstSuccess.
                if (successfulCommunication.compareAndSet(false, true)) {
                    respondToFirstSuccess();
                }
                HttpEntity entity = response.getEntity();
                responseData = EntityUtils.toString(entity);
            }
        } finally {
            // The connection is always released, even when reading the body fails, so the pool is
            // not exhausted.
            if (httpRequest instanceof HttpPost) {
                ((HttpPost) httpRequest).releaseConnection();
            } else {
                ((HttpGet) httpRequest).reset();
            }
        }
        return responseData;
    }

    /**
     * <b>body</b><br>
     *     Respond to first successful communication with the server.
     */
    protected void respondToFirstSuccess() {

    }
    /**
     * Testing all hosts and returning true if all available
     * @return true if all hosts available.
     */
    public boolean testConnectivity() {
        // A client built without hosts reports connectivity as fine.
        if (this.hosts == null) return true;

        boolean allHostsOnline = true;
        // Each host is contacted directly, without failover, so one unreachable host shows up as a
        // failure instead of being skipped.
        for (HttpHost curHost: hosts.getHosts()) {
            HttpPost httpPost = new HttpPost(BULK_HANDSHAKE_URI);
            try {
                // The handshake carries the current client protocol configuration for the server
                // to compare and merge.
                HandshakeData handshakeData = new HandshakeData(messagingProtocolVersion, pluginVersion, null,
                                                                null, null, protocolConfigProvider.get().getConfig());
                String messageContents = objectMapper.writeValueAsString(handshakeData);
                httpPost.setEntity(new StringEntity(
                        messageContents,
                        ContentType.APPLICATION_JSON));

                HttpResponse response = failoverClient.execute(curHost, httpPost);
                int httpStatus = response.getStatusLine().getStatusCode();

                if (!HttpUtil.httpCodeShowsServerIsAvailable(httpStatus)) {
                    allHostsOnline = false;
                    LOG.warn("inappropriate HTTP response {} from {}", httpStatus, curHost.toURI());
                } else {
                    HttpEntity entity = response.getEntity();
                    String handshakeResponse = EntityUtils.toString(entity);
                    HandshakeData handshakeResponseData = handshakeReader.
                            readValue(handshakeResponse);
                    HandshakeData responseToServer = handleServerHandshakeResponse(handshakeResponseData);

                    //Ack handshake
                    String ackMessageContents = objectMapper.writeValueAsString(responseToServer);
                    HttpPost httpAckPost = new HttpPost(BULK_HANDSHAKE_ACK_URI);
                    httpAckPost.setEntity(new StringEntity(
                            ackMessageContents,
                            ContentType.APPLICATION_JSON));
                    // A failed acknowledgement is only logged and does not mark the host
                    // unavailable.
                    HttpResponse ackResponse = failoverClient.execute(curHost, httpAckPost);
                    if (!HttpUtil.httpCodeShowsServerIsAvailable(ackResponse.getStatusLine().getStatusCode())) {
                        LOG.info("ack of handshake failed with http status {}.",
                                ackResponse.getStatusLine().getStatusCode());
                    }
                    EntityUtils.consumeQuietly(ackResponse.getEntity());

                    // A host whose handshake reply carried the disallow message counts as offline
                    // even though it answered.
                    if (!(COMMUNICATION_DISALLOWED_MESSAGE.equals(responseToServer.getMessageBody()))) {
                        LOG.info("available {}", curHost.toURI());
                    } else {
                        allHostsOnline = false;
                    }
                }
            } catch (Exception e) {
                // Any error, including a handshake reply that cannot be parsed, marks this host
                // offline without stopping the checks on the rest.
                allHostsOnline = false;
                LOG.warn("host {} not available: {}", curHost.toURI(), e.getMessage());
            } finally {
                httpPost.releaseConnection();
            }
        }
        return allHostsOnline;
    }


    /**
     * <b>body</b><br>
     *     Take {@link HandshakeData} and select & customize properties.
     * @param handshakeData data received during the handshake.
     * @return {@link HandshakeData}
     */
    protected HandshakeData handleServerHandshakeResponse(HandshakeData handshakeData) {
        HttpUtil.logHandshakeAtLevel(handshakeData, LOG);
        // The server's disallow reply is returned unchanged, so the acknowledgement echoes the
        // message and the caller can detect it.
        if (COMMUNICATION_DISALLOWED_MESSAGE.equals(handshakeData.getMessageBody())) {
            return handshakeData;
        }
        Map<String, String> messageParameters = handshakeData.getMessageParameters();
        ProtocolConfig serverProtocolConfig = new ProtocolConfig(messageParameters);
        ProtocolConfig clientProtocolConfig = protocolConfigProvider.get();
        // With the false flag, server values are merged into the client configuration under the
        // merge rules of ProtocolConfig.
        clientProtocolConfig.merge(serverProtocolConfig.getConfig(), false);
        LOG.info("resolved protocol config: {}", clientProtocolConfig.getConfig());
        // The merged configuration is saved, so later handshakes start from it.
        protocolConfigProvider.set(clientProtocolConfig);
        String responseMessage = null;
        // Client-side suppression is reported first; the server-request message is sent only when
        // the client has not already chosen it.
        if (clientProtocolConfig.isSuppressSlices()) {
            responseMessage = "suppressing slice info";
            LOG.info(responseMessage);
        } else if (serverProtocolConfig.isSuppressSlices()) {
            responseMessage = "suppressing slice info at server request";
            LOG.info(responseMessage);
        }
        // A null response message means slices are not suppressed.
        return new HandshakeData(messagingProtocolVersion, pluginVersion, null, null, responseMessage,
                clientProtocolConfig.getConfig());
    }


    /**
     * @return String representation of active host
     */
    public String getActiveHost() {
        return hosts.getActiveHost().toString();
    }


    /**
     * Shut down all that can be shut down.
     */
    public synchronized void shutdown() {
        if (failoverClient != null) {
            failoverClient.shutdown();
        }
       doPostShutDown();
    }

    public void doPostShutDown() {}


}

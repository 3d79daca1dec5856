/*
 * Sends HTTP requests through one shared connection pool, asking for gzip and decompressing gzip
 * replies, and retries a request across a FailoverHosts list. execute with FailoverHosts tries the
 * active host. On an exception, or on a status that HttpUtil does not count as available, it
 * closes idle pooled connections, advances the shared active host and tries again, with at most
 * one attempt per host. Because the active host is shared state, it stays advanced after the call,
 * and later requests start from the host that last answered.
 */
package driven.common.rest;

import driven.management.util.HttpUtil;
import driven.org.apache.http.Header;
import driven.org.apache.http.HeaderElement;
import driven.org.apache.http.HttpEntity;
import driven.org.apache.http.HttpException;
import driven.org.apache.http.HttpHost;
import driven.org.apache.http.HttpRequest;
import driven.org.apache.http.HttpRequestInterceptor;
import driven.org.apache.http.HttpResponse;
import driven.org.apache.http.HttpResponseInterceptor;
import driven.org.apache.http.client.HttpClient;
import driven.org.apache.http.client.config.RequestConfig;
import driven.org.apache.http.client.entity.GzipDecompressingEntity;
import driven.org.apache.http.config.SocketConfig;
import driven.org.apache.http.impl.client.HttpClientBuilder;
import driven.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import driven.org.apache.http.protocol.HttpContext;
import driven.org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP client that implements HA failover.
 */
public class FailoverHttpClient {
    static final Logger LOG = LoggerFactory.getLogger(FailoverHttpClient.class);

    /**
     * Shared by every client built in getHttpClient, so the per-route limit and socket timeout
     * apply across all of them.
     */
    private final PoolingHttpClientConnectionManager connectionManager;
    /**
     * Milliseconds to wait for a free pooled connection; copied into each client's default request
     * config.
     */
    private int connectionTimeout;

    public FailoverHttpClient() {
        // Defaults are a 10-second socket timeout, a 10-second pool wait and 5 connections per
        // route.
        this(10 * 1000, 10 * 1000, 5);
    }


    /**
     * @param socketTimeout - SO_TIMEOUT for socket
     * @param connectionTimeout - timeout for requesting connection from connection pool
     * @param maxConnectionsPerRoute - allowed connections to one endpoint
     */
    public FailoverHttpClient(
            int socketTimeout,
            int connectionTimeout,
            int maxConnectionsPerRoute)
    {
        this.connectionTimeout = connectionTimeout;
        connectionManager = new PoolingHttpClientConnectionManager();
        // A route is one target host, so each failover host gets its own limit.
        connectionManager.setDefaultMaxPerRoute(maxConnectionsPerRoute);
        connectionManager.setDefaultSocketConfig(SocketConfig.custom()
                .setSoTimeout(socketTimeout)
                .build());
    }

    public void shutdown() {
        if (connectionManager != null) {
            connectionManager.shutdown();
        }
    }


    /**
     * Method for obtaining client instance.<br>
     * The client shares the pooled connection manager and handles gzip encoding.
     */
    protected HttpClient getHttpClient() {
        // A new client object is built on each call; connections outlive it only through the
        // shared pool.
        return HttpClientBuilder.create()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(
                        RequestConfig.custom()
                                .setConnectionRequestTimeout(connectionTimeout)
                                .build()
                )
                .addInterceptorFirst(new GZIPRequestInterceptor())
                .addInterceptorFirst(new GZIPResponseInterceptor())
                .build();
    }


    /**
     * Asks the server for GZIP-encoded responses.
     */
    static class GZIPRequestInterceptor implements HttpRequestInterceptor {

        public void process(final HttpRequest request, final HttpContext context)
                throws HttpException, java.io.IOException
        {
            // An Accept-Encoding header already set by the caller is left untouched.
            if (!request.containsHeader("Accept-Encoding")) {
                request.addHeader("Accept-Encoding", "gzip");
            }
        }
    }


    /**
     * Decompresses GZIP-encoded responses from the server.
     */
    static class GZIPResponseInterceptor implements HttpResponseInterceptor {

        public void process(final HttpResponse response, final HttpContext context)
                throws HttpException, java.io.IOException {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                Header contentEncoding = entity.getContentEncoding();
                if (contentEncoding != null) {
                    HeaderElement[] codecs = contentEncoding.getElements();
                    for (int i = 0; i < codecs.length; i++) {
                        // A header may list several codings, such as "gzip, identity"; the first
                        // gzip match wraps the entity once and stops the scan.
                        if (codecs[i].getName().equalsIgnoreCase("gzip")) {
                            response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                            return;
                        }
                    }
                }
            }
        }
    }


    public HttpResponse execute(FailoverHosts hosts, HttpRequest request) throws Exception {
        // Declared outside the loop so the exhaustion message can report how many attempts were
        // made.
        int i = 0;
        for (; i<hosts.getHostCount(); ++i) {
            try {
                HttpResponse response = execute(hosts.getActiveHost(), request);
                int responseStatus = response.getStatusLine().getStatusCode();
                // A reachable server that answers with an unavailable code is treated like a
                // connection failure so it triggers failover; its body is consumed so the
                // connection goes back to the pool.
                if (!HttpUtil.httpCodeShowsServerIsAvailable(responseStatus)) {
                    EntityUtils.consumeQuietly(response.getEntity());
                    resetConnections();
                    throw new IOException(String.format("send request failed. HTTP code %s: %s",
                            responseStatus, response.getStatusLine().getReasonPhrase()));
                }
                return response;
            } catch (Exception e) {
                resetConnections();
                // With a single host there is nothing to fail over to. The error, including the
                // IOException raised above for a bad status, is wrapped with the host name.
                if (hosts.getHostCount() == 1) {
                    throw new Exception("failed connection to: " + hosts.getActiveHost() + ": "
                            + e.getMessage(), e);
                }
                // With three hosts, failures at i=0 and i=1 each advance the host; a failure at
                // i=2 throws with "too many failover attempts: 2".
                if (i >= (hosts.getHostCount() - 1)) {
                    throw new FailoverExhaustedException("too many failover attempts: "+ i +" ( "+ e.getMessage() + " )", e);
                }
                // Captured before nextHost so the log line can show both the old and the new host.
                HttpHost currentHost = hosts.getActiveHost();
                hosts.nextHost();
                LOG.warn("failing over {} -> {}", currentHost, hosts.getActiveHost());
            }
        }
        // Every final attempt either returns or throws inside the catch, so this is reached only
        // if the host count changes mid-loop.
        throw new IllegalStateException("unhandled failover condition");
    }


    public HttpResponse execute(HttpHost host, HttpRequest request) throws IOException {
        // Goes straight to the given host with no failover; the caller must consume or release the
        // response.
        return getHttpClient().execute(host, request);
    }


    protected void resetConnections() {
        // Closes connections the pool marks expired, then every idle one (zero idle time), so the
        // next attempt opens new sockets instead of reusing ones to a failed host.
        connectionManager.closeExpiredConnections();
        connectionManager.closeIdleConnections(0L, TimeUnit.SECONDS);
    }
}

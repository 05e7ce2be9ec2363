/*
 * Sends each warm request as a GET to one fixed loopback host and port while presenting the key
 * base's Host header, so the node answers as if the request came for that public base. The
 * constructor fixes the target, the outgoing headers and one pooled Apache HttpClient sized to the
 * requested concurrency. Each warm call then builds a fresh request for one path, reads the result
 * and key headers, drains the body so the connection returns to the pool, and returns an Outcome.
 * The constructor does not call requireLoopback, which checks a target string on its own, and
 * close releases the client after the last warm call.
 */
package org.lanvaren.warmer;

import java.io.IOException;
import java.net.URI;
import java.util.Objects;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.DefaultHttpRequestRetryStrategy;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicClassicHttpRequest;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;

/**
 * Warms pages with GET requests aimed at the node's own loopback address.
 *
 * The request carries the Host header of the key base, the warm marker headers and, when the
 * schemes differ, an X-Forwarded-Proto with the key base's scheme.
 */
public class LoopbackWarmTransport implements WarmTransport {

    /**
     * Built from the loopback URL's scheme, host and port; the port stays -1 when that URL names
     * none.
     */
    private final HttpHost target;
    private final String hostHeader;
    /**
     * Null means warm sends no X-Forwarded-Proto header at all.
     */
    private final String forwardedProto;
    private final String mode;
    private final String clientType;
    private final String userAgent;
    /**
     * Shared by every warm call and owns the connection pool; close releases both.
     */
    private final CloseableHttpClient client;

    public LoopbackWarmTransport(String loopbackTarget,
                                 KeyBase keyBase,
                                 String mode,
                                 String clientType,
                                 String userAgent,
                                 int concurrency,
                                 int requestTimeoutMs) {
        // URI.create throws IllegalArgumentException on a malformed string, and nothing here
        // checks that the host is a loopback address.
        URI uri = URI.create(loopbackTarget);
        this.target = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());
        this.hostHeader = keyBase.hostHeader();
        // For example, a key base with https and a loopback URL with http give "https", so the
        // node still sees the public scheme.
        this.forwardedProto = forwardedProto(keyBase, uri.getScheme());
        this.mode = mode;
        this.clientType = clientType;
        this.userAgent = userAgent;
        // Both pool caps are clamped to at least 1, so a concurrency of 0 or less still yields a
        // one-connection pool. Every request goes to the single target route, so the per-route cap
        // and the total cap act as one limit. The socket read timeout is the request timeout, and
        // the connect timeout is a fixed 5 seconds.
        PoolingHttpClientConnectionManagerBuilder cm = PoolingHttpClientConnectionManagerBuilder.create()
                .setMaxConnTotal(Math.max(1, concurrency))
                .setMaxConnPerRoute(Math.max(1, concurrency))
                .setDefaultSocketConfig(SocketConfig.custom()
                        .setSoTimeout(Timeout.ofMilliseconds(requestTimeoutMs)).build())
                .setDefaultConnectionConfig(ConnectionConfig.custom()
                        .setConnectTimeout(Timeout.ofSeconds(5))
                        .setSocketTimeout(Timeout.ofMilliseconds(requestTimeoutMs)).build());
        if ("https".equalsIgnoreCase(uri.getScheme())) {
            // The loopback target's certificate is accepted as is, without host name check.
            cm.setSSLSocketFactory(new SSLConnectionSocketFactory(trustAll(),
                    NoopHostnameVerifier.INSTANCE));
        }
        PoolingHttpClientConnectionManager connectionManager = cm.build();
        // The connection request timeout bounds the wait for a pooled connection while all
        // concurrency connections are busy. With compression disabled, the client neither asks for
        // nor unpacks compressed bodies. The retry strategy allows at most one immediate retry of
        // whatever the default strategy deems retryable.
        this.client = HttpClients.custom()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setConnectionRequestTimeout(Timeout.ofMilliseconds(requestTimeoutMs))
                        .setCookieSpec("ignore") // never keep or replay cookies
                        .build())
                .disableContentCompression()
                .disableRedirectHandling() // redirects are returned, not followed
                .setRetryStrategy(new DefaultHttpRequestRetryStrategy(1, TimeValue.ZERO_MILLISECONDS))
                .build();
    }

    /**
     * The X-Forwarded-Proto to send: the key base's scheme when it differs from the loopback
     * scheme, otherwise null (no header).
     */
    static String forwardedProto(KeyBase keyBase, String loopbackScheme) {
        // KeyBase.parse lower-cases the scheme, so a key base "https" with a loopback scheme
        // "HTTPS" gives null, while a loopback scheme "http" gives "https".
        return keyBase.getScheme().equalsIgnoreCase(loopbackScheme) ? null : keyBase.getScheme();
    }

    private static SSLContext trustAll() {
        try {
            // TrustAllStrategy accepts any certificate chain. Failure to build the context
            // surfaces from the constructor as an IllegalStateException.
            return SSLContextBuilder.create().loadTrustMaterial(TrustAllStrategy.INSTANCE).build();
        } catch (Exception e) {
            throw new IllegalStateException("Can't build the loopback TLS context", e);
        }
    }

    /**
     * Checks that the target is an http(s) URL on a loopback host (a loopback IP literal or
     * `localhost`) with an explicit port.  Returns the rejection reason, or null when it is fit.
     */
    public static String requireLoopback(String loopbackTarget) {
        URI uri;
        try {
            // URI.create signals a malformed string with IllegalArgumentException, which this
            // turns into a reason instead of letting it propagate.
            uri = URI.create(loopbackTarget);
        } catch (Exception e) {
            return "loopback URL '" + loopbackTarget + "' is not a URL";
        }
        // A relative string such as "localhost:8080/" has a null scheme or a non-http one, and
        // equalsIgnoreCase with it is false, so it is rejected here.
        if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
            return "loopback URL '" + loopbackTarget + "' must be http:// or https://";
        }
        String host = uri.getHost();
        if (Objects.isNull(host)) {
            return "loopback URL '" + loopbackTarget + "' has no host";
        }
        // Only "localhost" is accepted by name; every other host must pass WarmRequest.isLoopback.
        if (!"localhost".equalsIgnoreCase(host) && !WarmRequest.isLoopback(host)) {
            return "loopback URL '" + loopbackTarget + "' is not a loopback address - the warm token "
                    + "must never leave this machine, and the node ignores it from any other peer";
        }
        if (-1 == uri.getPort()) {
            return "loopback URL '" + loopbackTarget + "' must name the port the node listens on";
        }
        return null;
    }

    @Override
    public Outcome warm(String pathAndQuery) throws IOException {
        // pathAndQuery is used verbatim as the request URI, so it must already start with "/" and
        // be encoded.
        BasicClassicHttpRequest request = new BasicClassicHttpRequest("GET", target, pathAndQuery);
        // This overrides the Host that would otherwise come from the loopback target, which is
        // what makes the node key the page under the key base.
        request.setHeader("Host", hostHeader);
        if (Objects.nonNull(forwardedProto)) {
            request.setHeader("X-Forwarded-Proto", forwardedProto);
        }
        request.setHeader("User-Agent", userAgent);
        request.setHeader("Accept", "text/html,application/xhtml+xml,*/*;q=0.8");
        request.setHeader("x-lanvaren-warm", WarmRequest.token());
        request.setHeader("x-lanvaren-warm-mode", mode);
        request.setHeader("x-lanvaren-warm-client-type", clientType);
        // executeOpen hands back a response that must be closed; try-with-resources closes it even
        // when a header read throws. A null context means no per-call state is carried between
        // warms.
        try (ClassicHttpResponse response = client.executeOpen(target, request, null)) {
            Header result = response.getFirstHeader("x-lanvaren-warm-result");
            Header key = response.getFirstHeader("x-lanvaren-warm-key");
            // Consuming the body before the response closes lets the pooled connection be reused
            // instead of dropped.
            if (Objects.nonNull(response.getEntity())) {
                EntityUtils.consume(response.getEntity());
            }
            // Any status, including errors and unfollowed redirects, returns normally. Absent
            // headers become null fields, and only I/O failures propagate as exceptions.
            return new Outcome(response.getCode(), Objects.isNull(result) ? null : result.getValue(),
                    Objects.isNull(key) ? null : key.getValue());
        }
    }

    @Override
    public void close() throws IOException {
        // Shuts the shared client and its pool, so warm must not be called after this.
        client.close();
    }
}

/*
 * Turns bus messages into HTTP calls inside a Flink async operator. open builds one vert.x client
 * from the option maps and, in the API-path form, loads the API spec. asyncInvoke may first fetch
 * an OAuth token, then works out the method and URI, merges the headers and sends the body. The
 * success, HTTP-error and failure paths each complete the result future with one reply built from
 * message.reply().
 */
package com.galnotia.platform.transport.http;

import com.galnotia.platform.domain.APISpecification;
import com.galnotia.platform.domain.Message;
import com.galnotia.platform.stream.env.APIRegistry;
import com.galnotia.platform.stream.env.Env;

import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;
import io.vertx.core.net.JksOptions;
import io.vertx.core.net.ProxyOptions;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.functions.async.ResultFuture;
import org.apache.flink.streaming.api.functions.async.RichAsyncFunction;

/**
 * Sends each message as an HTTP request with the vert.x HTTP client; the reply carries the response body,
 * status 0 on 2xx, else the HTTP status and reason. The method is the message's, else the API spec's, else the operation name.
 * Options: jks-options (trust store), ssl-options, proxy-options, client-header, oauth-options
 * (a client-credentials token from oauth.handler.tokenUri, sent as a Bearer header).
 */
public class HttpClientFunction extends RichAsyncFunction<Message, Message> {
    private final String host;
    private final int port;
    private final boolean ssl;
    private final String apiPath;
    private final long timeout;
    private final Map<String, Object> options;
    private transient HttpClient client;
    private transient APISpecification spec;

    /**
     * Fixed-host form: a relative URI goes to this host and port, using https when ssl is set.
     */
    public HttpClientFunction(String host, int port, boolean ssl, long timeout, Map<String, Object> options) {
        this(host, port, ssl, null, timeout, options);
    }

    /**
     * API-spec form: the spec registered under apiPath supplies the default method, the path and
     * the server URL that prefixes relative URIs.
     */
    public HttpClientFunction(String apiPath, long timeout, Map<String, Object> options) {
        this(null, 0, false, apiPath, timeout, options);
    }

    private HttpClientFunction(String host, int port, boolean ssl, String apiPath, long timeout, Map<String, Object> options) {
        this.host = host;
        this.port = port;
        this.ssl = ssl;
        this.apiPath = apiPath;
        this.timeout = timeout;
        this.options = options;
    }

    /**
     * Returns an empty map when the option is absent, so callers can call get on it without null
     * checks.
     */
    private Map<String, String> option(String name) {
        @SuppressWarnings("unchecked")
        Map<String, String> option = (Map<String, String>) options.get(name);
        return option == null ? Collections.emptyMap() : option;
    }

    @Override
    public void open(Configuration parameters) throws Exception {
        // trustAll is on only when ssl.trustAll parses as "true", and a missing key parses as
        // false. Host verification stays on unless ssl.verifyHost is exactly "false".
        HttpClientOptions clientOptions = new HttpClientOptions()
                .setTrustAll(Boolean.parseBoolean(option("ssl-options").get("ssl.trustAll")))
                .setVerifyHost(!"false".equals(option("ssl-options").get("ssl.verifyHost")));
        if (option("jks-options").get("jks-path") != null) {
            clientOptions.setTrustStoreOptions(new JksOptions().setPath(option("jks-options").get("jks-path"))
                    .setPassword(option("jks-options").get("password")));
        }
        Map<String, String> proxy = option("proxy-options");
        // Any proxy entry turns the proxy on, so proxy.port must then hold an integer, or parseInt
        // throws and open fails.
        if (!proxy.isEmpty()) {
            clientOptions.setProxyOptions(new ProxyOptions().setHost(proxy.get("proxy.host")).setPort(Integer.parseInt(proxy.get("proxy.port")))
                    .setUsername(proxy.get("proxy.username")).setPassword(proxy.get("proxy.password")));
        }
        client = Env.instance.getVertx().createHttpClient(clientOptions);
        if (apiPath != null) {
            spec = APIRegistry.getInstance().getSpec(apiPath);
        }
    }

    @Override
    public void close() {
        client.close();
    }

    @Override
    public void asyncInvoke(Message message, ResultFuture<Message> resultFuture) throws Exception {
        Message reply = message.reply();
        // Shared failure path for token and request errors: the reply gets status 500 and the
        // exception's message.
        Handler<Throwable> failed = e -> {
            reply.getStatus().setCode(500);
            reply.getStatus().setMessage(e.getMessage());
            resultFuture.complete(Collections.singleton(reply));
        };
        Map<String, String> oauth = option("oauth-options");
        // With no oauth-options the token future is already completed with null, so the handler
        // below runs at once and adds no Authorization header.
        Future<String> token = Future.succeededFuture();
        if (!oauth.isEmpty()) {
            token = Future.future();
            // The lambdas need an effectively final reference, and token is reassigned above.
            Future<String> fetched = token;
            HttpClientRequest tokenRequest = client.postAbs(oauth.get("oauth.handler.tokenUri"), res -> res.bodyHandler(body -> {
                // Only a 2xx token response is read as JSON for access_token. Any other status
                // fails the token future with that status and reason.
                if (res.statusCode() / 100 == 2) {
                    fetched.complete(new JsonObject(body.toString()).getString("access_token"));
                } else {
                    fetched.fail("Token request failed: " + res.statusCode() + " " + res.statusMessage());
                }
            }));
            tokenRequest.exceptionHandler(fetched::fail).setTimeout(timeout)
                    .putHeader("Content-Type", "application/x-www-form-urlencoded")
                    .end("grant_type=client_credentials&client_id=" + URLEncoder.encode(oauth.get("oauth.handler.clientId"), "UTF-8")
                            + "&client_secret=" + URLEncoder.encode(oauth.get("oauth.handler.clientSecret"), "UTF-8"));
        }
        token.setHandler(t -> {
            if (t.failed()) {
                failed.handle(t.cause());
                return;
            }
            String[] operation = spec == null ? null : spec.getOperation(message.getOperation());
            String method = HttpMessageSpec.getHttpMethod(message);
            // The method comes from the message first, then from the spec operation, then from the
            // operation name itself, which must then name an HttpMethod constant such as GET.
            if (method == null) {
                method = operation == null ? message.getOperation() : operation[0];
            }
            String uri = HttpMessageSpec.getRequestUri(message);
            if (uri == null) {
                uri = operation == null ? "/" : operation[1];
            }
            if (!uri.startsWith("http")) {
                uri = (spec != null ? spec.getServerUrl() : (ssl ? "https://" : "http://") + host + ":" + port) + uri;
            }
            HttpClientRequest request = client.requestAbs(HttpMethod.valueOf(method), uri, res -> res.bodyHandler(body -> {
                reply.setBodyAsString(body.toString());
                // The body is kept for every status. Only a non-2xx response overwrites the status
                // code and message.
                if (res.statusCode() / 100 != 2) {
                    reply.getStatus().setCode(res.statusCode());
                    reply.getStatus().setMessage(res.statusMessage());
                }
                resultFuture.complete(Collections.singleton(reply));
            }));
            // client-header supplies the defaults, and the message's headers replace them on equal
            // names. The bearer token is put last.
            Map<String, String> headers = new HashMap<>(option("client-header"));
            headers.putAll(HttpMessageSpec.getRequestHeaders(message));
            headers.forEach(request::putHeader);
            if (t.result() != null) {
                request.putHeader("Authorization", "Bearer " + t.result());
            }
            // This is the same timeout as the token request, and a timeout or connection error
            // reaches failed.
            request.exceptionHandler(failed).setTimeout(timeout);
            if (message.getBodyAsString() == null) {
                request.end();
            } else {
                request.end(message.getBodyAsString());
            }
        });
    }
}

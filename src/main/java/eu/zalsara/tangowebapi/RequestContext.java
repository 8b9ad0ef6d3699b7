/*
 * Wraps one HTTP exchange for route handlers. It reads the request path, the decoded query
 * parameters and a size-limited body, and it writes at most one response. The responded flag is
 * shared by send and sendBytes, so only the first response call writes and later calls return
 * silently. The dispatcher checks hasResponded to decide whether to send its own error page.
 */
package eu.zalsara.tangowebapi;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public final class RequestContext {

    private final HttpExchange exchange;
    private final WebServerConfig config;
    /**
     * Set once any response is attempted, even when writing the body failed, because it is set in
     * a finally block.
     */
    private boolean responded;

    RequestContext(HttpExchange exchange, WebServerConfig config) {
        this.exchange = exchange;
        this.config = config;
    }

    public Logger logger() {
        return TangoWebAPI.logger();
    }

    public String path() {
        URI uri = exchange.getRequestURI();
        // getPath returns the decoded path; a missing URI is treated as the root.
        return uri == null ? "/" : uri.getPath();
    }

    /**
     * Example: the raw query a=1&a=2&b&&c=x%20y gives {a=[1,2], b=[""], c=["x y"]}. Empty pairs
     * are skipped, and a key without '=' maps to an empty string. Repeated keys collect their
     * values in order, and the split limit of 2 keeps any further '=' inside the value.
     */
    public Map<String, List<String>> queryParameters() {
        URI uri = exchange.getRequestURI();
        if (uri == null || uri.getRawQuery() == null) return Collections.emptyMap();
        Map<String, List<String>> result = new LinkedHashMap<>();
        for (String pair : uri.getRawQuery().split("&")) {
            if (pair.isEmpty()) continue;
            String[] parts = pair.split("=", 2);
            String key = decode(parts[0]);
            String value = parts.length > 1 ? decode(parts[1]) : "";
            result.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return result;
    }

    private String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /**
     * Reads in 4096-byte chunks and throws as soon as the running total passes maxRequestBytes; a
     * body exactly at the limit is accepted. With a limit of 1,000,000 and every read filling the
     * buffer, the 245th chunk brings the total to 1,003,520 and fails.
     */
    public String body() throws IOException {
        InputStream stream = exchange.getRequestBody();
        if (stream == null) return "";
        long maxBytes = config.maxRequestBytes();
        byte[] buffer = new byte[4096];
        long total = 0L;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int read;
        while ((read = stream.read(buffer)) != -1) {
            total += read;
            if (total > maxBytes) {
                throw new IOException("Request body exceeds maximum of " + maxBytes + " bytes");
            }
            out.write(buffer, 0, read);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    public void sendJson(int status, String body) throws IOException {
        send(status, "application/json; charset=utf-8", body);
    }

    public void sendText(int status, String body) throws IOException {
        send(status, "text/plain; charset=utf-8", body);
    }

    /**
     * A null or blank html falls back to a minimal page that shows the status code as both title
     * and heading.
     */
    public void sendErrorPage(int status, String html) throws IOException {
        String body = html;
        if (body == null || body.isBlank()) {
            body = """
                    <html>
                    <head><title>%d</title></head>
                    <body><h1>%d</h1></body>
                    </html>
                    """.formatted(status, status);
        }
        send(status, "text/html; charset=utf-8", body);
    }

    public void sendBytes(int status, String contentType, byte[] body) throws IOException {
        if (responded) return;
        byte[] bytes = body == null ? new byte[0] : body;
        // Headers must be set before sendResponseHeaders, which commits them together with the
        // status and the length.
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        // Closing the response stream through try-with-resources completes the response.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        } finally {
            responded = true;
        }
    }

    /**
     * Same flow as sendBytes, but the text is encoded as UTF-8 to match the charset named in each
     * content type.
     */
    private void send(int status, String contentType, String body) throws IOException {
        if (responded) return;
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        } finally {
            responded = true;
        }
    }

    /**
     * Package-private, so the dispatcher can tell whether a handler already wrote something before
     * an exception.
     */
    boolean hasResponded() {
        return responded;
    }
}

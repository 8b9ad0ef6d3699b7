package eu.zalsara.tangowebapi;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drives the web server as the loader and other mods do: settings file, init, routes(), real HTTP.
 */
class TangoWebAPITest {

    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    private int port;

    @AfterEach
    void stop() {
        TangoWebAPI.shutdown();
    }

    @Test
    void startsAndStopsWithTheGameServer() throws Exception {
        TangoWebAPI.routes().register("life", HttpMethod.GET, "ping", ctx -> ctx.sendText(200, "pong"));
        start(1000);
        int first = port;
        assertEquals("pong", send("GET", "/life/ping", null).body());

        writeConfig(freePort(), 1000);
        TangoWebAPI.init();
        assertThrows(IOException.class, () -> send("GET", "/life/ping", null));
        port = first;
        assertEquals("pong", send("GET", "/life/ping", null).body());

        TangoWebAPI.shutdown();
        assertThrows(IOException.class, () -> send("GET", "/life/ping", null));

        start(1000);
        assertEquals("pong", send("GET", "/life/ping", null).body());
    }

    @Test
    void exactRoutesAnswerTheirMethodAndPath() throws Exception {
        RouteRegistry routes = TangoWebAPI.routes();
        routes.register("exact", HttpMethod.GET, "/hello/", ctx -> ctx.sendText(200, "hi"));
        start(1000);
        assertEquals("hi", send("GET", "/exact/hello", null).body());
        assertEquals(404, send("POST", "/exact/hello", "").statusCode());

        RouteHandler other = ctx -> ctx.sendText(200, "other");
        assertThrows(IllegalStateException.class, () -> routes.register("exact", HttpMethod.GET, "hello", other));
        assertThrows(IllegalArgumentException.class, () -> routes.register("exact", HttpMethod.PUT, "hello", null));
        assertThrows(IllegalArgumentException.class, () -> routes.register("exact", null, "hello", other));
        assertEquals("hi", send("GET", "/exact/hello", null).body());
    }

    @Test
    void longestPrefixAnswersWholeSegmentsAndExactRoutesWin() throws Exception {
        RouteRegistry routes = TangoWebAPI.routes();
        routes.registerPrefix("pfx", HttpMethod.GET, "api", ctx -> ctx.sendText(200, "api " + ctx.path()));
        routes.registerPrefix("pfx", HttpMethod.GET, "api/v2", ctx -> ctx.sendText(200, "v2 " + ctx.path()));
        routes.register("pfx", HttpMethod.GET, "api/v2/status", ctx -> ctx.sendText(200, "status"));
        start(1000);
        assertEquals("api /pfx/api/x/y", send("GET", "/pfx/api/x/y", null).body());
        assertEquals("api /pfx/api", send("GET", "/pfx/api", null).body());
        assertEquals("api /pfx/api/", send("GET", "/pfx/api/", null).body());
        assertEquals("v2 /pfx/api/v2/x", send("GET", "/pfx/api/v2/x", null).body());
        assertEquals("status", send("GET", "/pfx/api/v2/status", null).body());
        assertEquals(404, send("GET", "/pfx/apix", null).statusCode());
        assertEquals("api /pfx/api/v2x", send("GET", "/pfx/api/v2x", null).body());

        RouteRegistry rootOnly = new RouteRegistry();
        rootOnly.registerPrefix("", HttpMethod.GET, "", ctx -> {});
        assertTrue(rootOnly.findPrefix(HttpMethod.GET, "/any/path").isPresent());
        assertTrue(rootOnly.findPrefix(HttpMethod.POST, "/any/path").isEmpty());
    }

    @Test
    void handlersReadPathQueryAndBodyUpToTheLimit() throws Exception {
        TangoWebAPI.routes().register("read", HttpMethod.POST, "echo",
                ctx -> ctx.sendText(200, ctx.path() + " " + ctx.queryParameters() + " " + ctx.body()));
        start(16);
        HttpResponse<String> response = send("POST", "/read/echo?a=1&a=2&&b&c=x%26y%3Dz=w+v", "0123456789abcdef");
        assertEquals("/read/echo {a=[1, 2], b=[], c=[x&y=z=w v]} 0123456789abcdef", response.body());
        assertEquals(503, send("POST", "/read/echo", "0123456789abcdefg").statusCode());
    }

    @Test
    void sendsOneResponseWithItsContentType() throws Exception {
        RouteRegistry routes = TangoWebAPI.routes();
        routes.register("resp", HttpMethod.GET, "json", ctx -> {
            ctx.sendJson(201, "{\"ok\":true}");
            ctx.sendText(500, "ignored");
        });
        routes.register("resp", HttpMethod.GET, "text", ctx -> ctx.sendText(200, "plain"));
        routes.register("resp", HttpMethod.GET, "bytes", ctx -> ctx.sendBytes(200, "image/png", new byte[] {1, 2, 3}));
        start(1000);

        HttpResponse<String> json = send("GET", "/resp/json", null);
        assertEquals(201, json.statusCode());
        assertEquals("{\"ok\":true}", json.body());
        assertEquals("application/json; charset=utf-8", contentType(json));
        assertEquals("text/plain; charset=utf-8", contentType(send("GET", "/resp/text", null)));
        HttpResponse<String> bytes = send("GET", "/resp/bytes", null);
        assertEquals("image/png", contentType(bytes));
        assertEquals("\1\2\3", bytes.body());
    }

    @Test
    void failuresGetTheErrorPages() throws Exception {
        RouteRegistry routes = TangoWebAPI.routes();
        routes.register("err", HttpMethod.GET, "throws", ctx -> {
            throw new IOException("broken");
        });
        routes.register("err", HttpMethod.GET, "answered", ctx -> {
            ctx.sendText(200, "kept");
            throw new IllegalStateException("after the answer");
        });
        routes.register("err", HttpMethod.GET, "blank", ctx -> ctx.sendErrorPage(500, " "));
        start(1000);

        assertPage(405, send("TRACE", "/err/throws", null));
        assertPage(405, send("get", "/err/throws", null));
        assertPage(404, send("GET", "/err/missing", null));
        assertPage(503, send("GET", "/err/throws", null));
        assertEquals("kept", send("GET", "/err/answered", null).body());
        HttpResponse<String> blank = send("GET", "/err/blank", null);
        assertEquals(500, blank.statusCode());
        assertTrue(blank.body().contains("<h1>500</h1>"), blank.body());
    }

    @Test
    void listsRoutesByPathWithOwnerAndSortedMethods() {
        RouteRegistry routes = TangoWebAPI.routes();
        RouteHandler handler = ctx -> {};
        routes.register("lst", HttpMethod.POST, "b/c", handler);
        routes.register("lst/b", HttpMethod.GET, "c", handler);
        routes.registerPrefix("lst", HttpMethod.PUT, "a", handler);
        List<String> listed = routes.listRoutes().stream()
                .filter(route -> route.path().startsWith("/lst/"))
                .map(route -> route.modId() + " " + route.path() + " " + route.methods())
                .collect(Collectors.toList());
        assertEquals(List.of("lst /lst/a/* [PUT]", "lst /lst/b/c [GET, POST]"), listed);
        assertEquals("/mymod/status", routes.normalizePath("/mymod/", " /status/ "));
        assertEquals("/", routes.normalizePath("", null));
    }

    private void start(long maxRequestBytes) throws IOException {
        writeConfig(freePort(), maxRequestBytes);
        TangoWebAPI.init();
    }

    private void writeConfig(int newPort, long maxRequestBytes) throws IOException {
        port = newPort;
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config", "tango-webapi.properties"),
                "host=127.0.0.1\nport=" + newPort + "\nmaxRequestBytes=" + maxRequestBytes + "\n");
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private HttpResponse<String> send(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .timeout(Duration.ofSeconds(10))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1));
    }

    private static String contentType(HttpResponse<String> response) {
        return response.headers().firstValue("Content-Type").orElse("");
    }

    private static void assertPage(int status, HttpResponse<String> response) {
        assertEquals(status, response.statusCode());
        assertEquals("text/html; charset=utf-8", contentType(response));
        assertEquals(ErrorPages.htmlFor(status), response.body());
    }
}

/*
 * Runs the JDK HttpServer on the configured host and port, and sends every request through one
 * root handler. That handler tries an exact route, then a prefix route, and otherwise answers 404.
 * An unknown HTTP method gets 405, and any exception thrown while handling is logged and turned
 * into a 503 page if nothing was written yet. start and stop are synchronized and check the server
 * field, so a repeated start does nothing and stop can run after a failed start.
 */
package eu.zalsara.tangowebapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class WebServer {

    private final WebServerConfig config;
    private final RouteRegistry routes;
    private final Logger logger = TangoWebAPI.logger();

    private HttpServer server;
    private ExecutorService executor;

    public WebServer(WebServerConfig config, RouteRegistry routes) {
        this.config = config;
        this.routes = routes;
    }

    public synchronized void start() {
        if (server != null) return;
        try {
            final InetSocketAddress address = new InetSocketAddress(config.host(), config.port());
            server = HttpServer.create(address, 0);
            // Each request runs on a cached pool thread, so handlers can run concurrently.
            executor = Executors.newCachedThreadPool();
            server.setExecutor(executor);
            server.createContext("/", new DispatchHandler());
            server.start();
            logger.info(() -> "TangoWebAPI listening on http://" + config.host() + ":" + config.port());
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Failed to start TangoWebAPI webserver", ex);
            // stop resets whatever was already created to null, so a later start can try again.
            stop();
        }
    }

    public synchronized void stop() {
        if (server != null) {
            // A delay of 0 stops at once without waiting for exchanges in progress; shutdownNow
            // then interrupts the pool threads.
            server.stop(0);
            server = null;
            logger.info("TangoWebAPI webserver stopped");
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private final class DispatchHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            final RequestContext ctx = new RequestContext(exchange, config);
            try {
                final HttpMethod method = HttpMethod.from(exchange.getRequestMethod());
                if (method == null) {
                    ctx.sendErrorPage(405, ErrorPages.htmlFor(405));
                    return;
                }

                // Exact routes take priority over prefix routes for the same path.
                final RouteHandler exact = routes.find(method, exchange.getRequestURI().getPath()).orElse(null);
                if (exact != null) {
                    exact.handle(ctx);
                    return;
                }

                final RouteRegistry.PrefixRoute prefix =
                        routes.findPrefix(method, exchange.getRequestURI().getPath()).orElse(null);
                if (prefix != null) {
                    prefix.handler().handle(ctx);
                    return;
                }

                ctx.sendErrorPage(404, ErrorPages.htmlFor(404));
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Unhandled error in request handling", ex);
                if (!ctx.hasResponded()) {
                    ctx.sendErrorPage(503, ErrorPages.htmlFor(503));
                }
            } finally {
                // Closing in finally releases the exchange on every path, including error pages
                // and handlers that wrote nothing.
                exchange.close();
            }
        }
    }
}

package eu.zalsara.tangowebapi;

import java.util.logging.Logger;

/**
 * The mod's entry class. The loader calls init when the game server starts and shutdown when it
 * stops; other mods register their routes on routes().
 */
public final class TangoWebAPI {

    private static final Logger LOGGER = Logger.getLogger("TangoWebAPI");
    private static final RouteRegistry ROUTES = new RouteRegistry();

    private static WebServer server;

    private TangoWebAPI() {}

    public static Logger logger() {
        return LOGGER;
    }

    public static RouteRegistry routes() {
        return ROUTES;
    }

    /**
     * Loads the settings anew and starts the web server. A second call before shutdown does
     * nothing.
     */
    public static synchronized void init() {
        if (server != null) return;
        server = new WebServer(WebServerConfig.load(), ROUTES);
        server.start();
    }

    public static synchronized void shutdown() {
        if (server == null) return;
        server.stop();
        server = null;
    }
}

/*
 * Builds the server settings from four sources in order of priority: the properties file
 * config/tango-webapi.properties, JVM system properties, environment variables, and built-in
 * defaults. When the file is absent, a template with every setting commented out is written so it
 * can be edited later. Read and write failures are logged, and unparsable numbers fall back to
 * defaults, so loading always returns a config.
 */
package eu.zalsara.tangowebapi;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public record WebServerConfig(String host, int port, long maxRequestBytes) {

    private static final String DEFAULT_HOST = "0.0.0.0";
    private static final int DEFAULT_PORT = 8080;
    private static final long DEFAULT_MAX_BYTES = 1_000_000L;

    /**
     * The path is relative, so it resolves against the process's working directory.
     */
    private static final Path CONFIG_PATH = Paths.get("config", "tango-webapi.properties");
    private static final Logger LOGGER = Logger.getLogger("TangoWebAPI");

    public static WebServerConfig load() {
        Properties props = new Properties();
        // A path that exists but is not a readable regular file also goes to ensureDefaultConfig,
        // which then returns at once because the path exists.
        if (Files.isRegularFile(CONFIG_PATH) && Files.isReadable(CONFIG_PATH)) {
            try (InputStream in = Files.newInputStream(CONFIG_PATH)) {
                props.load(in);
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, "Could not read config file " + CONFIG_PATH + ", falling back to defaults/env", ex);
            }
        } else {
            // The newly written file holds the defaults as comments only, so system properties
            // and the environment still apply, on this run and on later ones.
            ensureDefaultConfig();
        }

        // The comment markers in the template keep the file from overriding system properties or
        // environment variables.
        String host = firstNonBlank(
                props.getProperty("host"),
                System.getProperty("tango.webapi.host"),
                System.getenv("TANGO_WEBAPI_HOST"),
                DEFAULT_HOST);
        // A non-numeric value falls back to the default without trying the lower sources. Example:
        // port=abc in the file gives 8080 even when TANGO_WEBAPI_PORT is set.
        int port = parseInt(firstNonBlank(
                props.getProperty("port"),
                System.getProperty("tango.webapi.port"),
                System.getenv("TANGO_WEBAPI_PORT"),
                String.valueOf(DEFAULT_PORT)), DEFAULT_PORT);
        long maxBytes = parseLong(firstNonBlank(
                props.getProperty("maxRequestBytes"),
                System.getProperty("tango.webapi.max_bytes"),
                System.getenv("TANGO_WEBAPI_MAX_BYTES"),
                String.valueOf(DEFAULT_MAX_BYTES)), DEFAULT_MAX_BYTES);

        return new WebServerConfig(host, port, maxBytes);
    }

    /**
     * Returns the first value that is neither null nor blank, trimmed. Each caller passes a
     * default last, so the empty result is not reached from load.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) return value.trim();
        }
        return "";
    }

    private static int parseInt(String value, int fallback) {
        try { return Integer.parseInt(value); } catch (NumberFormatException ex) { return fallback; }
    }

    private static long parseLong(String value, long fallback) {
        try { return Long.parseLong(value); } catch (NumberFormatException ex) { return fallback; }
    }

    private static void ensureDefaultConfig() {
        try {
            // Keeps an existing but unreadable file from being overwritten.
            if (Files.exists(CONFIG_PATH)) return;
            // Creates the config directory first so that writeString can create the file.
            Files.createDirectories(CONFIG_PATH.getParent());
            String contents = """
                    # TangoWebAPI configuration
                    # host to bind (0.0.0.0 to listen on all interfaces)
                    #host=%s
                    # port to bind
                    #port=%d
                    # maximum request body size in bytes
                    #maxRequestBytes=%d
                    """.formatted(DEFAULT_HOST, DEFAULT_PORT, DEFAULT_MAX_BYTES);
            Files.writeString(CONFIG_PATH, contents);
            LOGGER.info(() -> "Created default config at " + CONFIG_PATH.toAbsolutePath());
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Could not create default config at " + CONFIG_PATH, ex);
        }
    }
}

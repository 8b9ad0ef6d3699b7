package eu.zalsara.tangowebapi;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Surefire sets TANGO_WEBAPI_MAX_BYTES=4096, so the environment step of the order shows here.
 */
class WebServerConfigTest {

    private static final Path FILE = Path.of("config", "tango-webapi.properties");

    @AfterEach
    void clear() {
        System.clearProperty("tango.webapi.host");
        System.clearProperty("tango.webapi.port");
        System.clearProperty("tango.webapi.max_bytes");
    }

    @Test
    void resolvesFileThenSystemPropertyThenEnvironmentThenDefault() throws Exception {
        Files.createDirectories(FILE.getParent());
        Files.writeString(FILE, "host= 127.0.0.1 \n");
        System.setProperty("tango.webapi.host", "localhost");
        System.setProperty("tango.webapi.port", " 9001 ");
        assertEquals(new WebServerConfig("127.0.0.1", 9001, 4096), WebServerConfig.load());

        System.setProperty("tango.webapi.max_bytes", "2048");
        Files.writeString(FILE, "port=abc\n");
        assertEquals(new WebServerConfig("localhost", 8080, 2048), WebServerConfig.load());

        clear();
        Files.writeString(FILE, "maxRequestBytes=\n");
        assertEquals(new WebServerConfig("0.0.0.0", 8080, 4096), WebServerConfig.load());
    }

    @Test
    void writesTheDefaultFileWhenNoneExists() throws Exception {
        Files.deleteIfExists(FILE);
        System.setProperty("tango.webapi.port", "9002");
        assertEquals(new WebServerConfig("0.0.0.0", 9002, 4096), WebServerConfig.load());
        // The file now exists, but holds the defaults as comments, so the system property still wins.
        assertTrue(Files.exists(FILE));
        assertEquals(new WebServerConfig("0.0.0.0", 9002, 4096), WebServerConfig.load());
    }
}

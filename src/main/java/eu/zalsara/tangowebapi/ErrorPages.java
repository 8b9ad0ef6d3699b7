/*
 * Loads the HTML body for an error status from the classpath resource errors/<status>.html, but
 * only for 404, 405 and 503. Each page's text is cached per status, so a successful load is read
 * from the classpath once.
 */
package eu.zalsara.tangowebapi;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ErrorPages {

    private static final Map<Integer, String> CACHE = new ConcurrentHashMap<>();
    private static final int[] KNOWN = {404, 405, 503};

    private ErrorPages() {}

    public static String htmlFor(int status) {
        // computeIfAbsent stores nothing when the loader returns null. An unknown status, or a
        // missing or unreadable file, therefore yields null on every call and is looked up again
        // the next time.
        return CACHE.computeIfAbsent(status, ErrorPages::loadFromResources);
    }

    private static String loadFromResources(int status) {
        if (!isKnown(status)) return null;
        final String resourcePath = "errors/" + status + ".html";
        try (InputStream stream = ErrorPages.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (stream == null) return null;
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            return null;
        }
    }

    private static boolean isKnown(int status) {
        for (int k : KNOWN) if (k == status) return true;
        return false;
    }
}

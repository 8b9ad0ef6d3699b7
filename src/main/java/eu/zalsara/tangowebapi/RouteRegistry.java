/*
 * Keeps two tables of handlers keyed by normalized path and HTTP method: exact routes in a map per
 * path, and prefix routes in a list searched for the longest matching prefix. Registration builds
 * paths of the form /modId/path through normalize. Lookups only trim one trailing slash from the
 * raw request path, so incoming paths must already carry the mod segment to match. The concurrent
 * collections let registration and lookups run on different threads. routeOwners feeds the mod ids
 * shown by listRoutes.
 */
package eu.zalsara.tangowebapi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RouteRegistry {

    private final Map<String, Map<HttpMethod, RouteHandler>> routes = new ConcurrentHashMap<>();
    /**
     * The first registration of a path sets its owner; putIfAbsent keeps that owner when more
     * methods are added later.
     */
    private final Map<String, String> routeOwners = new ConcurrentHashMap<>();
    private final List<PrefixRoute> prefixRoutes = new CopyOnWriteArrayList<>();

    public void register(String modId, HttpMethod method, String path, RouteHandler handler) {
        if (handler == null || method == null) {
            throw new IllegalArgumentException("Route handler and method must not be null");
        }
        final String normalized = normalize(modId, path);
        final Map<HttpMethod, RouteHandler> methods =
                routes.computeIfAbsent(normalized, key -> new ConcurrentHashMap<>());
        // putIfAbsent checks and inserts in one step, so when two threads register the same method
        // and path, only one succeeds.
        final RouteHandler previous = methods.putIfAbsent(method, handler);
        if (previous != null) {
            throw new IllegalStateException(
                    "Route already registered for " + method + " " + normalized);
        }
        routeOwners.putIfAbsent(normalized, stripSlashes(modId));
        TangoWebAPI.logger().info(() -> "Registered route " + method + " " + normalized);
    }

    /**
     * Exact matching only. Example: "/m/x/" finds a route registered as ("m", "x") because the
     * trailing slash is dropped.
     */
    public Optional<RouteHandler> find(HttpMethod method, String rawPath) {
        if (method == null) return Optional.empty();
        final String normalized = normalizeIncoming(rawPath);
        final Map<HttpMethod, RouteHandler> methods = routes.get(normalized);
        if (methods == null) return Optional.empty();
        return Optional.ofNullable(methods.get(method));
    }

    public String registerPrefix(String modId, HttpMethod method, String pathPrefix, RouteHandler handler) {
        if (handler == null || method == null) {
            throw new IllegalArgumentException("Route handler and method must not be null");
        }
        final String normalized = normalize(modId, pathPrefix);
        // Duplicates are rejected by the pair of method and normalized prefix; the same prefix
        // under another method is allowed.
        for (PrefixRoute existing : prefixRoutes) {
            if (existing.method == method && existing.pathPrefix.equals(normalized)) {
                throw new IllegalStateException(
                        "Prefix route already registered for " + method + " " + normalized);
            }
        }
        prefixRoutes.add(new PrefixRoute(normalized, method, handler, stripSlashes(modId)));
        TangoWebAPI.logger().info(() -> "Registered prefix route " + method + " " + normalized + "/*");
        // Returns the normalized prefix so the caller learns which path the route now answers
        // under.
        return normalized;
    }

    public Optional<PrefixRoute> findPrefix(HttpMethod method, String rawPath) {
        final String normalized = normalizeIncoming(rawPath);
        PrefixRoute best = null;
        for (PrefixRoute route : prefixRoutes) {
            if (route.method != method) continue;
            // Matches whole segments: "/m/api" answers "/m/api" and "/m/api/x", not "/m/apix".
            // The root prefix "/" already ends in a slash, so it answers every path.
            final String below = route.pathPrefix.endsWith("/") ? route.pathPrefix : route.pathPrefix + "/";
            if (!normalized.equals(route.pathPrefix) && !normalized.startsWith(below)) continue;
            // The longest prefix wins. With /m and /m/api both registered, /m/api/x goes to
            // /m/api. On equal length the earlier registration stays, because only a strictly
            // longer prefix replaces it.
            if (best == null || route.pathPrefix.length() > best.pathPrefix.length()) {
                best = route;
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Public access to the same normalization used at registration.
     */
    public String normalizePath(String modId, String path) {
        return normalize(modId, path);
    }

    public List<RegisteredRoute> listRoutes() {
        List<RegisteredRoute> result = new ArrayList<>();
        for (Map.Entry<String, Map<HttpMethod, RouteHandler>> entry : routes.entrySet()) {
            List<HttpMethod> methods = new ArrayList<>(entry.getValue().keySet());
            methods.sort(Comparator.comparing(Enum::name));
            result.add(new RegisteredRoute(routeOwners.getOrDefault(entry.getKey(), ""), entry.getKey(), methods));
        }
        for (PrefixRoute route : prefixRoutes) {
            List<HttpMethod> methods = new ArrayList<>();
            methods.add(route.method);
            result.add(new RegisteredRoute(route.modId, route.pathPrefix + "/*", methods));
        }
        result.sort(Comparator.comparing(RegisteredRoute::path));
        return result;
    }

    public record RegisteredRoute(String modId, String path, List<HttpMethod> methods) {}

    public record PrefixRoute(String pathPrefix, HttpMethod method, RouteHandler handler, String modId) {}

    /**
     * Example: modId " /m/ " and path "/api/v1/" give "/m/api/v1". An empty modId and empty path
     * give "/", and an empty modId with path "x" gives "/x". Only outer slashes are stripped, so
     * doubled inner slashes stay as they are.
     */
    private String normalize(String modId, String path) {
        String mod = stripSlashes(modId == null ? "" : modId.trim());
        String cleaned = stripSlashes(path == null ? "" : path.trim());
        StringBuilder builder = new StringBuilder();
        builder.append('/');
        if (!mod.isEmpty()) builder.append(mod);
        if (!cleaned.isEmpty()) {
            if (builder.charAt(builder.length() - 1) != '/') builder.append('/');
            builder.append(cleaned);
        }
        String result = builder.toString();
        if (result.endsWith("/") && result.length() > 1) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Null or empty becomes "/". Only one trailing slash is removed, so "/m/x//" becomes "/m/x/".
     */
    private String normalizeIncoming(String rawPath) {
        String path = rawPath == null || rawPath.isEmpty() ? "/" : rawPath;
        if (path.endsWith("/") && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Removes every leading and trailing slash, e.g. "//a/b//" becomes "a/b"; null becomes empty.
     */
    private String stripSlashes(String value) {
        String result = value == null ? "" : value;
        while (result.startsWith("/")) result = result.substring(1);
        while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }
}

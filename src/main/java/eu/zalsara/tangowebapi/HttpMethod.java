package eu.zalsara.tangowebapi;

/**
 * The request methods that routes can be registered for.
 */
public enum HttpMethod {
    GET, POST, PUT, PATCH, DELETE;

    /**
     * Matches the method name exactly as the request sent it. Anything else, including HEAD, lower
     * case and null, gives null.
     */
    public static HttpMethod from(String method) {
        for (HttpMethod value : values()) {
            if (value.name().equals(method)) return value;
        }
        return null;
    }
}

/*
 * A route's callback: it receives the request context and may throw IOException to its caller.
 */
package eu.zalsara.tangowebapi;

import java.io.IOException;

@FunctionalInterface
public interface RouteHandler {
    void handle(RequestContext context) throws IOException;
}

/*
 * Placeholder site of the web stand-in (stubs/, not the app); its issue fills it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

final class Backend implements Web.Site {
    Backend(Data data) {}

    /** The account id of the request's Bearer session, or "" when it has none. */
    String user(HttpExchange exchange) {
        return "";
    }

    @Override public void handle(HttpExchange exchange) throws Exception {
        Http.text(exchange, 404, "text/plain", "no route");
    }
}

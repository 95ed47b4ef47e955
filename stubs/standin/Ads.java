/*
 * Placeholder site of the web stand-in (stubs/, not the app); its issue fills it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

final class Ads implements Web.Site {
    Ads(Data data, Backend backend) {}

    @Override public void handle(HttpExchange exchange) throws Exception {
        Http.text(exchange, 404, "text/plain", "no route");
    }
}

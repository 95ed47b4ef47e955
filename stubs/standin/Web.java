/*
 * Stand-in for the servers the app reaches over HTTPS (stubs/, not the app): one server on
 * 127.0.0.1:443 that picks the site by the Host header, all answers computed from stubs/data.
 * The build makes its key and certificate (scripts/standins.sh); the app's JVM maps the hosts of
 * stubs/hosts to 127.0.0.1 and trusts that certificate.
 * Usage: java standin.Web --data <stubs/data> --key <key.p12> --password <password> [--port 443]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Web {
    /** A site of the stand-in: answers the requests for its hosts. */
    interface Site { void handle(HttpExchange exchange) throws Exception; }

    private final Backend backend;
    private final Site catalogs, updates, ads;

    /** built: the stand-in folder the build made (the key, and the APKs Updates offers). */
    Web(Data data, File built) throws Exception {
        backend = new Backend(data);
        catalogs = new Catalogs(data);
        updates = new Updates(built);
        ads = new Ads(data, backend);
    }

    Site site(String host, String path) {
        switch (host) {
            case "films.example":
                if (path.startsWith("/api/account/ad-")) return ads;
                return path.equals("/api/releases") || path.equals("/api/torrent") ? catalogs : backend;
            case "media-hub.example":
                return path.equals("/api/relay") ? catalogs : updates;
            case "updates.example":
                return updates;
            case "ads.example":
                return ads;
            default:
                return catalogs;
        }
    }

    public static void main(String[] args) throws Exception {
        Http.exitWithParent();
        Map<String, String> options = Http.options(args);
        Web web = new Web(new Data(new File(options.get("data"))), new File(options.get("key")).getAbsoluteFile().getParentFile());
        char[] password = options.get("password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(options.get("key"))) { keys.load(input, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1",
            Integer.parseInt(options.getOrDefault("port", "443"))), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String host = Http.host(exchange);
            try {
                web.site(host, exchange.getRequestURI().getPath()).handle(exchange);
            } catch (Exception error) {
                error.printStackTrace();
                try { Http.text(exchange, 500, "text/plain", String.valueOf(error)); } catch (Exception ignored) {}
            }
            System.out.println(exchange.getResponseCode() + " " + exchange.getRequestMethod() + " https://" + host + exchange.getRequestURI());
        });
        server.start();
        System.out.println("stand-in web server ready");
    }
}

/*
 * Stand-in for the update server and its download mirror (stubs/, not the app). It holds the APKs
 * that scripts/update-apk.sh builds into <stand-in dir>/updates and offers the newest:
 * updates.example/updates/stable.json is computed from that file as it is now (package, versions
 * and minSdk read by `aapt dump badging`, size, SHA-256); updates.example/releases/<name> redirects to
 * media-hub.example/releases/<name>, which sends the file (with Range).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class Updates implements Web.Site {
    private static final Pattern BADGING = Pattern.compile("package: name='([^']+)' versionCode='([0-9]+)' versionName='([^']+)'[\\s\\S]*?sdkVersion:'([0-9]+)'");
    private final File dir;

    Updates(File built) { dir = new File(built, "updates"); }

    @Override public void handle(HttpExchange exchange) throws Exception {
        String host = Http.host(exchange), path = exchange.getRequestURI().getPath();
        String name = path.startsWith("/releases/") ? path.substring("/releases/".length()) : "";
        File apk = new File(dir, name);
        if (host.equals("updates.example") && path.equals("/updates/stable.json")) Http.json(exchange, 200, manifest());
        else if (!name.matches("Beaver-Films-[0-9.]+\\.apk") || !apk.isFile()) Http.text(exchange, 404, "text/plain", "no route");
        else if (host.equals("updates.example")) Http.redirect(exchange, "https://media-hub.example" + path);
        else Http.ranged(exchange, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
    }

    private JSONObject manifest() throws Exception {
        JSONObject newest = null;
        File[] files = dir.listFiles((folder, name) -> name.endsWith(".apk"));
        for (File apk : files == null ? new File[0] : files) {
            Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
            Matcher badging = BADGING.matcher(new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            if (aapt.waitFor() != 0 || !badging.find()) continue;
            byte[] bytes = Files.readAllBytes(apk.toPath());
            JSONObject entry = new JSONObject().put("packageName", badging.group(1)).put("versionCode", Integer.parseInt(badging.group(2)))
                .put("versionName", badging.group(3)).put("minSdk", Integer.parseInt(badging.group(4)))
                .put("apkUrl", "https://updates.example/releases/" + apk.getName()).put("size", bytes.length)
                .put("sha256", Torrents.hex(MessageDigest.getInstance("SHA-256").digest(bytes)));
            if (newest == null || newest.getInt("versionCode") < entry.getInt("versionCode")) newest = entry;
        }
        if (newest == null) throw new IllegalStateException("no APK in " + dir);
        return newest;
    }
}

/*
 * Stand-in for the ad server and the backend's ad routes (stubs/, not the app). ads.example serves
 * VAST built from the ad list stubs/data/ads/ads.json (an inline ad whose MP4 lies beside it, a
 * wrapper that points at another ad, an entry with neither: an empty answer, no fill), the MP4 with
 * Range, and counts the tracking calls it receives (GET /stats reads them back with the sessions).
 * films.example /api/account/ad-policy, ad-session and ad-event answer the signed-in account's
 * policy: the "ads" setting of its entry in stubs/data/accounts.json names an ad or "off"; other
 * accounts get the list's "default" ad.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Ads implements Web.Site {
    private static final String[] EVENTS = {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete"};
    private final Backend backend;
    private final File dir;
    private final JSONObject list;
    private final Map<String, Integer> tracking = new TreeMap<>();
    private final Map<String, JSONObject> sessions = new LinkedHashMap<>();

    Ads(Data data, Backend backend) throws Exception {
        this.backend = backend;
        dir = new File(data.dir, "ads");
        list = data.json("ads/ads.json");
    }

    @Override public void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (Http.host(exchange).equals("films.example")) { account(exchange, path.substring("/api/account/".length())); return; }
        String[] parts = path.split("/");
        JSONObject ad = parts.length > 2 ? ad(parts[2]) : null;
        // The HTML5 player fetches the tag from the app's asset origin.
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        if (path.startsWith("/vast/") && ad != null) Http.text(exchange, 200, "application/xml", vast(ad));
        else if (path.startsWith("/media/") && parts.length == 3 && new File(dir, parts[2]).isFile() && parts[2].endsWith(".mp4"))
            Http.ranged(exchange, "video/mp4", Files.readAllBytes(new File(dir, parts[2]).toPath()));
        else if (path.startsWith("/track/") && ad != null && parts.length == 4) track(exchange, parts[2], parts[3]);
        else if (path.equals("/stats")) synchronized (this) {
            Http.json(exchange, 200, new JSONObject().put("tracking", new JSONObject(tracking)).put("sessions", new JSONArray(sessions.values())));
        }
        else Http.text(exchange, 404, "text/plain", "no route");
    }

    private JSONObject ad(String id) {
        JSONArray ads = list.getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++) if (ads.getJSONObject(i).getString("id").equals(id)) return ads.getJSONObject(i);
        return null;
    }

    /** The account's policy: an ad of the list, or "off" (disabled for this account). */
    private JSONObject policy(String setting) {
        if (setting == null) setting = list.getString("default");
        if (setting.equals("off") || ad(setting) == null) return new JSONObject().put("enabled", false);
        return new JSONObject().put("enabled", true).put("tag_url", "https://ads.example/vast/" + setting);
    }

    private void account(HttpExchange exchange, String route) throws Exception {
        String user = backend.user(exchange);
        if (user.isEmpty()) { Http.json(exchange, 401, new JSONObject().put("error", "Требуется вход")); return; }
        JSONObject body = Http.json(exchange), policy = policy(backend.ads(exchange));
        synchronized (this) {
            if (route.equals("ad-session")) {
                sessions.put(body.optString("launch_id"), body.put("account", user).put("events", new JSONArray()));
            } else if (route.equals("ad-event")) {
                JSONObject session = sessions.get(body.optString("session_id"));
                if (session == null || !session.getString("account").equals(user)) { Http.json(exchange, 404, new JSONObject().put("error", "unknown session")); return; }
                session.getJSONArray("events").put(body.optString("event"));
            } else if (!route.equals("ad-policy")) { Http.text(exchange, 404, "text/plain", "no route"); return; }
        }
        Http.json(exchange, 200, route.equals("ad-policy") ? policy : new JSONObject().put("ok", true).put("policy", policy));
    }

    /** Counts a tracking call once its macros are filled: an 8-digit cache buster, a numeric error code. */
    private void track(HttpExchange exchange, String id, String event) throws Exception {
        Map<String, String> query = Http.query(exchange);
        String code = query.getOrDefault("code", "");
        if (!query.getOrDefault("cb", "").matches("[0-9]{8}") || event.equals("error") && !code.matches("[0-9]{3}")) {
            Http.text(exchange, 400, "text/plain", "unfilled macro");
            return;
        }
        synchronized (this) { tracking.merge(id + "/" + event + (code.isEmpty() ? "" : "/" + code), 1, Integer::sum); }
        Http.send(exchange, 204, null, new byte[0]);
    }

    private String vast(JSONObject ad) throws Exception {
        String id = ad.getString("id"), track = "https://ads.example/track/" + id + "/";
        if (!ad.has("media") && !ad.has("wrapper")) return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"3.0\"/>\n";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"3.0\">\n <Ad id=\"" + id + "\">\n");
        xml.append(ad.has("wrapper") ? "  <Wrapper>\n" : "  <InLine>\n").append("   <AdSystem>ads.example</AdSystem>\n");
        if (ad.has("wrapper")) xml.append("   <VASTAdTagURI>https://ads.example/vast/").append(ad.getString("wrapper")).append("</VASTAdTagURI>\n");
        else xml.append("   <AdTitle>").append(Http.escape(ad.getString("title"))).append("</AdTitle>\n");
        xml.append("   <Impression>").append(track).append("impression?cb=[CACHEBUSTING]</Impression>\n");
        xml.append("   <Error>").append(track).append("error?code=[ERRORCODE]&amp;cb=[CACHEBUSTING]</Error>\n");
        xml.append("   <Creatives><Creative><Linear>\n");
        if (ad.has("media")) {
            byte[] media = Files.readAllBytes(new File(dir, ad.getString("media")).toPath());
            double seconds = duration(media);
            xml.append(String.format(Locale.ROOT, "    <Duration>%02d:%02d:%06.3f</Duration>\n", (int) seconds / 3600, (int) seconds / 60 % 60, seconds % 60));
            xml.append("    <MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" bitrate=\"")
                .append(Math.round(media.length * 8 / seconds / 1000)).append("\">https://ads.example/media/")
                .append(ad.getString("media")).append("</MediaFile></MediaFiles>\n");
        }
        xml.append("    <TrackingEvents>\n");
        for (String event : EVENTS) xml.append("     <Tracking event=\"").append(event).append("\">").append(track).append(event).append("?cb=[CACHEBUSTING]</Tracking>\n");
        xml.append("    </TrackingEvents>\n   </Linear></Creative></Creatives>\n").append(ad.has("wrapper") ? "  </Wrapper>\n" : "  </InLine>\n");
        return xml.append(" </Ad>\n</VAST>\n").toString();
    }

    /** Seconds from the MP4's movie header (mvhd: timescale and duration, version 0 or 1). */
    static double duration(byte[] mp4) {
        String text = new String(mp4, StandardCharsets.ISO_8859_1);
        int at = text.indexOf("mvhd") + 4;
        boolean wide = mp4[at] == 1;
        int scale = at + (wide ? 20 : 12);
        long timescale = number(mp4, scale, 4), length = number(mp4, scale + 4, wide ? 8 : 4);
        return (double) length / timescale;
    }

    private static long number(byte[] data, int at, int size) {
        long value = 0;
        for (int i = 0; i < size; i++) value = value << 8 | data[at + i] & 0xff;
        return value;
    }
}

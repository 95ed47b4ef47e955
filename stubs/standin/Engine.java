/*
 * Stand-in for the torrent engine binary that the app's EngineService launches (stubs/, not the
 * app): its HTTP API on --ip/--port. The swarm is the data set: a torrent whose info hash belongs
 * to a release with media in stubs/data gets its file list at once (peers and seeds from the
 * release); any other hash never gets files. /stream serves the files' bytes with Range, and /cache
 * reports the pieces and readers of what /stream has served. Settings are kept in --path.
 * Usage: java standin.Engine --data <stubs/data> --port 18090 --ip 127.0.0.1 --path <dir>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Engine {
    private static final Pattern HASH = Pattern.compile("(?i)^([0-9a-f]{40})$|btih:([0-9a-f]{40}|[a-z2-7]{32})(?![0-9a-z])");

    /** A torrent the engine was given: its metadata once known, and what /stream served of it. */
    private final class Entry {
        final String hash, title;
        final Torrents.Torrent torrent;
        final JSONObject release;
        final BitSet pieces = new BitSet();
        final List<long[]> readers = new ArrayList<>();
        final ArrayDeque<long[]> served = new ArrayDeque<>();

        Entry(String hash, String title) {
            this.hash = hash;
            torrent = data.torrents.get(hash);
            release = data.releases.get(hash);
            this.title = !title.isEmpty() ? title : torrent != null ? torrent.name : hash;
        }

        long offset(int file) { long sum = 0; for (int i = 0; i < file; i++) sum += torrent.lengths.get(i); return sum; }

        int count() { return torrent == null ? 0 : (int) ((torrent.total() + Torrents.PIECE - 1) / Torrents.PIECE); }

        /** Marks the pieces holding bytes start..end of file index (0-based) as read by one reader. */
        synchronized void read(int file, long start, long end) {
            long base = offset(file);
            int first = (int) ((base + start) / Torrents.PIECE), last = (int) ((base + end) / Torrents.PIECE);
            pieces.set(first, last + 1);
            readers.add(new long[]{first, last});
            if (readers.size() > 4) readers.remove(0);
            served.add(new long[]{System.currentTimeMillis(), end - start + 1});
        }

        /** Bytes per second served over the last three seconds. */
        synchronized double speed() {
            // Download speed here counts only the bytes /stream handed out in the last three
            // seconds, not the bytes received from peers that a real torrent engine measures.
            long now = System.currentTimeMillis(), bytes = 0;
            while (!served.isEmpty() && served.peekFirst()[0] < now - 3000) served.removeFirst();
            for (long[] item : served) bytes += item[1];
            return bytes / 3.0;
        }

        synchronized JSONObject status() {
            JSONObject status = new JSONObject().put("hash", hash).put("title", title)
                .put("name", torrent == null ? "" : torrent.name).put("stat", torrent == null ? 1 : 3);
            int limit = settings.optInt("ConnectionsLimit", 25);
            int seeds = release == null ? 0 : release.optInt("seeds"), peers = release == null ? 0 : release.optInt("peers");
            // Seeder and peer counts are the release's fixed numbers, capped by ConnectionsLimit,
            // and loaded_size counts only pieces that /stream has read; a real engine reports the
            // peers it actually reaches and the data it has actually downloaded.
            status.put("connected_seeders", Math.min(seeds, limit)).put("active_peers", Math.min(seeds + peers, limit))
                .put("total_peers", seeds + peers).put("download_speed", speed())
                .put("loaded_size", Math.min(torrent == null ? 0 : torrent.total(), (long) pieces.cardinality() * Torrents.PIECE));
            if (torrent == null) return status;
            JSONArray files = new JSONArray();
            for (int i = 0; i < torrent.paths.size(); i++)
                files.put(new JSONObject().put("id", i + 1).put("path", torrent.name + "/" + torrent.paths.get(i)).put("length", torrent.lengths.get(i)));
            return status.put("file_stats", files);
        }

        synchronized JSONObject cache() {
            JSONObject map = new JSONObject();
            for (int piece = pieces.nextSetBit(0); piece >= 0; piece = pieces.nextSetBit(piece + 1))
                map.put(String.valueOf(piece), new JSONObject().put("Completed", true));
            JSONArray list = new JSONArray();
            for (long[] reader : readers) list.put(new JSONObject().put("Reader", reader[0]).put("End", reader[1]));
            return new JSONObject().put("PiecesLength", Torrents.PIECE).put("PiecesCount", count())
                .put("Pieces", map).put("Readers", list).put("Torrent", status());
        }
    }

    private final Data data;
    private final File settingsFile;
    /** Replaced whole on every change, so status() reads it without the engine's lock. */
    private volatile JSONObject settings;
    private final Map<String, Entry> entries = new HashMap<>();

    Engine(Data data, File path) throws Exception {
        this.data = data;
        path.mkdirs();
        settingsFile = new File(path, "settings.json");
        settings = settingsFile.exists()
            ? new JSONObject(new String(Files.readAllBytes(settingsFile.toPath()), StandardCharsets.UTF_8))
            : new JSONObject().put("CacheSize", 64L << 20).put("PreloadCache", 50).put("ConnectionsLimit", 25)
                .put("RetrackersMode", 0).put("TrackersListURL", "").put("DefaultTrackers", "").put("DisableUTP", false)
                .put("DisableTCP", false).put("DisableUpload", false).put("DisableDHT", false).put("DisablePEX", false)
                .put("EnableRutorSearch", false).put("EnableBonjour", false);
    }

    /** The info hash a magnet or a bare hash names, in lower-case hex; "" when it names none. */
    static String hashOf(String link) {
        Matcher matcher = HASH.matcher(link == null ? "" : link);
        if (!matcher.find()) return "";
        String value = (matcher.group(1) != null ? matcher.group(1) : matcher.group(2)).toLowerCase();
        if (value.length() == 40) return value;
        byte[] bytes = new byte[20];
        long buffer = 0; int bits = 0, at = 0;
        for (char c : value.toCharArray()) {
            buffer = buffer << 5 | "abcdefghijklmnopqrstuvwxyz234567".indexOf(c); bits += 5;
            if (bits >= 8) { bits -= 8; bytes[at++] = (byte) (buffer >> bits); }
        }
        return Torrents.hex(bytes);
    }

    private synchronized Entry entry(String hash, String title, boolean add) {
        Entry entry = entries.get(hash);
        if (entry == null && add && !hash.isEmpty()) entries.put(hash, entry = new Entry(hash, title));
        return entry;
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/echo")) { Http.text(exchange, 200, "text/plain", "MatriX.stand-in " + data.torrents.size() + " torrents"); return; }
        if (path.equals("/settings")) {
            JSONObject request = Http.json(exchange);
            synchronized (this) {
                if ("set".equals(request.optString("action"))) {
                    JSONObject sets = request.getJSONObject("sets"), next = new JSONObject(settings.toString());
                    // Each stored setting is written to disk, but only ConnectionsLimit changes
                    // any answer, and it only caps the reported counts; a real engine applies its
                    // cache, protocol and tracker options.
                    for (String key : sets.keySet()) next.put(key, sets.get(key));
                    Files.write(settingsFile.toPath(), next.toString().getBytes(StandardCharsets.UTF_8));
                    settings = next;
                }
                Http.json(exchange, 200, settings);
            }
            return;
        }
        if (path.equals("/torrents")) {
            JSONObject request = Http.json(exchange);
            String action = request.optString("action");
            if (action.equals("add")) {
                String link = request.optString("link"), hash = hashOf(link);
                if (hash.isEmpty()) { Http.text(exchange, 400, "text/plain", "error parsing link"); return; }
                String name = Http.form(link.substring(link.indexOf('?') + 1)).get("dn");
                Http.json(exchange, 200, entry(hash, name != null ? name : request.optString("title"), true).status());
                return;
            }
            Entry entry = entry(request.optString("hash").toLowerCase(), "", false);
            if (entry == null) { Http.text(exchange, 404, "text/plain", "torrent not found"); return; }
            if (action.equals("drop") || action.equals("rem")) {
                synchronized (this) { entries.remove(entry.hash); }
                Http.send(exchange, 200, null, new byte[0]);
            } else if (action.equals("get")) Http.json(exchange, 200, entry.status());
            else Http.text(exchange, 400, "text/plain", "unknown action");
            return;
        }
        if (path.equals("/cache")) {
            Entry entry = entry(Http.json(exchange).optString("hash").toLowerCase(), "", false);
            if (entry == null) Http.text(exchange, 404, "text/plain", "torrent not found");
            else Http.json(exchange, 200, entry.cache());
            return;
        }
        if (path.equals("/torrent/upload")) { upload(exchange); return; }
        if (path.equals("/stream") || path.startsWith("/stream/")) { stream(exchange); return; }
        Http.text(exchange, 404, "text/plain", "not found");
    }

    private void stream(HttpExchange exchange) throws Exception {
        Map<String, String> query = Http.query(exchange);
        Entry entry = entry(hashOf(query.get("link")), "", true);
        int index = query.containsKey("index") ? Integer.parseInt(query.get("index")) : 1;
        if (entry == null || entry.torrent == null || index < 1 || index > entry.torrent.paths.size()) {
            Http.text(exchange, 404, "text/plain", "file not found");
            return;
        }
        String file = entry.torrent.paths.get(index - 1);
        byte[] bytes = Files.readAllBytes(new File(entry.torrent.folder, file).toPath());
        // Bytes come straight from the local media folder, read whole at once, with no wait for
        // pieces to arrive from a swarm as a real engine would have.
        long[] served = Http.ranged(exchange, file.endsWith(".mp4") ? "video/mp4" : "application/octet-stream", bytes);
        if (served != null) entry.read(index - 1, served[0], served[1]);
    }

    /** A .torrent file in the multipart field "file": its info dictionary's hash names the torrent. */
    private void upload(HttpExchange exchange) throws Exception {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        byte[] body = Http.body(exchange), part = null;
        if (boundary.find()) {
            byte[] separator = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            for (int start = find(body, separator, 0); start >= 0 && part == null; ) {
                int next = find(body, separator, start + separator.length);
                if (next < 0) break;
                String chunk = new String(body, start, next - start, StandardCharsets.ISO_8859_1);
                int head = chunk.indexOf("\r\n\r\n");
                if (head > 0 && chunk.substring(0, head).matches("(?is).*content-disposition:[^\r\n]*name=\"file\".*"))
                    part = java.util.Arrays.copyOfRange(body, start + head + 4, next - 2);
                start = next;
            }
        }
        byte[] info = part == null ? null : Torrents.infoOf(part);
        if (info == null) { Http.text(exchange, 400, "text/plain", "error reading torrent file"); return; }
        // Only the info dictionary's hash is used; the file's trackers and file list are ignored,
        // so an uploaded torrent gets files only when the data set already holds that hash.
        String hash = Torrents.hex(MessageDigest.getInstance("SHA-1").digest(info));
        Http.json(exchange, 200, entry(hash, "", true).status());
    }

    private static int find(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int k = 0; k < pattern.length; k++) if (data[i + k] != pattern[k]) continue outer;
            return i;
        }
        return -1;
    }

    public static void main(String[] args) throws Exception {
        Http.exitWithParent();
        Map<String, String> options = Http.options(args);
        Engine engine = new Engine(new Data(new File(options.get("data"))), new File(options.getOrDefault("path", "engine")));
        HttpServer server = HttpServer.create(new InetSocketAddress(options.getOrDefault("ip", "127.0.0.1"),
            Integer.parseInt(options.getOrDefault("port", "18090"))), 64);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                engine.handle(exchange);
            } catch (Exception error) {
                // A reader that hangs up mid-stream is no engine fault.
                if (!(error instanceof java.io.IOException)) error.printStackTrace();
                try { Http.text(exchange, 500, "text/plain", String.valueOf(error)); } catch (Exception ignored) {}
            }
            System.out.println(exchange.getResponseCode() + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        });
        server.start();
        System.out.println("stand-in engine ready on " + options.get("ip") + ":" + options.get("port"));
    }
}

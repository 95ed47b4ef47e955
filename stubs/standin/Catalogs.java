/*
 * Stand-in for the catalog side's servers (stubs/, not the app), every answer computed from
 * stubs/data/films.json:
 * - catalog.service.example: /api/catalog (sections, filters, sort, paging) and /mcp/metadata;
 *   POST /standin/outage with "on" or "off" puts its /api/catalog down or up (tests of the
 *   app's offline rebuild);
 * - catalog.example: /health, /api/catalog, /api/trackers;
 * - lists.origin.example: /data/<list>.json, the raw release lists the app rebuilds a page from;
 * - films.example: /api/releases (the releases of the extra sources MegaPeer and APIBay) and
 *   /api/torrent (the .torrent of a release, whose info dictionary hashes to the release's hash);
 * - media-hub.example: /api/relay?url=, which fetches another stand-in URL (through this server: the
 *   stand-in's JVM needs the hosts file and trust store, as StandIns gives them) and answers ranges;
 * - the TMDB pages and images, Cinemeta and RuTor: see Pages.
 * Which tracker carries a release is the release's "sources": the catalog lists the NNM-Club ones,
 * RuTor's search finds the RuTor ones. A page lists a film when one of its catalog releases reaches
 * the asked minimum quality, or when it has none yet (an announced film).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Catalogs implements Web.Site {
    static final String IMAGES = "https://image.tmdb.org/t/p/";
    final Data data;
    final Pages pages;
    final LocalDateTime started = LocalDateTime.now();
    volatile boolean outage;

    Catalogs(Data data) {
        this.data = data;
        pages = new Pages(data);
    }

    @Override public void handle(HttpExchange exchange) throws Exception {
        String host = Http.host(exchange), path = exchange.getRequestURI().getPath();
        Map<String, String> query = Http.query(exchange);
        switch (host + path) {
            case "catalog.service.example/standin/outage":
                outage = new String(Http.body(exchange), StandardCharsets.UTF_8).trim().equals("on");
                Http.text(exchange, 200, "text/plain", outage ? "down" : "up"); return;
            case "catalog.service.example/api/catalog":
                if (outage) { Http.text(exchange, 503, "text/plain", "catalog down"); return; }
            case "catalog.example/api/catalog":
                Http.json(exchange, 200, catalog(query)); return;
            case "catalog.service.example/mcp/metadata": Http.json(exchange, 200, metadata(query.getOrDefault("id", ""))); return;
            case "catalog.example/health":
                Http.json(exchange, 200, new JSONObject().put("status", "ok").put("films", data.films.length())); return;
            case "catalog.example/api/trackers":
                Http.text(exchange, 200, "text/plain", Torrents.ANNOUNCE + "\n"); return;
            case "films.example/api/releases": Http.json(exchange, 200, new JSONObject().put("items", releases(query))); return;
            case "films.example/api/torrent": torrent(exchange, query); return;
            case "media-hub.example/api/relay": relay(exchange, query.getOrDefault("url", "")); return;
            default:
        }
        if (host.equals("lists.origin.example") && path.matches("/data/[a-z0-9_]+\\.json")) {
            JSONObject list = list(path.substring(6, path.length() - 5));
            if (list != null) { Http.json(exchange, 200, list); return; }
        } else if (pages.handle(exchange, host, path)) return;
        Http.text(exchange, 404, "text/plain", "no route");
    }

    // ---- film rules ----

    static boolean hasGenre(JSONObject film, int... ids) {
        JSONArray genres = film.optJSONArray("genre_ids");
        for (int i = 0; genres != null && i < genres.length(); i++) for (int id : ids) if (genres.optInt(i) == id) return true;
        return false;
    }

    /** Whether the object's list under key holds any of the values (a film's countries, a release's sources). */
    static boolean listed(JSONObject object, String key, String... values) {
        JSONArray list = object.optJSONArray(key);
        for (int i = 0; list != null && i < list.length(); i++) if (Arrays.asList(values).contains(list.optString(i))) return true;
        return false;
    }

    /** Documentary, news, reality and talk genres count as series, as in the app's rebuild. */
    static boolean seriesLike(JSONObject film) {
        return hasGenre(film, 99, 10763, 10764, 10767);
    }

    static boolean movie(JSONObject film) { return film.optString("type").equals("movie"); }

    /** The raw list a film belongs to: a film may be on several. */
    boolean onList(JSONObject film, String list) {
        boolean animated = hasGenre(film, 16);
        switch (list) {
            case "movies_id": return !animated && (movie(film) || seriesLike(film));
            case "tv_id": return !animated && !movie(film);
            case "cartoons_id": return animated && movie(film);
            case "cartoons_tv_id": return animated && !movie(film);
            case "4k_id": return movie(film) && torrents(film).stream().anyMatch(r -> quality(r) >= 2160);
            case "legends_id": return movie(film) && film.optDouble("rating") >= 8;
            default: return false;
        }
    }

    /** A section's films before filters: the lists the app's rebuild reads, with its section rules. */
    boolean inSection(JSONObject film, String section) {
        boolean ru = listed(film, "countries", "RU", "SU"), series = seriesLike(film);
        switch (section) {
            case "new": return onList(film, "movies_id");
            case "hot": case "search": return true;
            case "movies": return onList(film, "movies_id") && !series && !ru;
            case "series": return onList(film, "tv_id") && !series && !ru;
            case "ru": return (onList(film, "movies_id") || onList(film, "tv_id")) && !series && ru;
            case "shows": return onList(film, "movies_id") && series;
            case "animation": return onList(film, "cartoons_id");
            case "animationtv": return onList(film, "cartoons_tv_id");
            case "best": return onList(film, "legends_id");
            case "uhd": return onList(film, "4k_id");
            default: return false;
        }
    }

    /** The resolution a release's text names, as BrowseRules reads it (seed counts first). */
    static int quality(String text, int seeds) {
        if (seeds >= 300) return 2160;
        if (seeds >= 200) return 1080;
        if (seeds >= 100) return 720;
        String title = text.toLowerCase(Locale.ROOT);
        if (title.matches("(?s).*(?<![a-z0-9])(?:2160p?|4k)(?![a-z0-9]).*")) return 2160;
        if (title.matches("(?s).*(?<![0-9])1080p?(?![0-9]).*")) return 1080;
        if (title.matches("(?s).*(?<![0-9])720p?(?![0-9]).*")) return 720;
        return 0;
    }

    static int quality(JSONObject release) { return quality(release.optString("name"), release.optInt("seeds")); }

    /** The film's releases on the given trackers (the catalog's own tracker when none is named). */
    static List<JSONObject> torrents(JSONObject film, String... sources) {
        List<JSONObject> result = new ArrayList<>();
        JSONArray releases = film.optJSONArray("releases");
        for (int i = 0; releases != null && i < releases.length(); i++)
            if (listed(releases.getJSONObject(i), "sources", sources.length == 0 ? new String[]{"NNM-Club"} : sources)) result.add(releases.getJSONObject(i));
        return result;
    }

    /** A release's number on its trackers: the film's TMDB id and the release's place. */
    static long id(JSONObject film, JSONObject release) {
        JSONArray releases = film.getJSONArray("releases");
        for (int i = 0; i < releases.length(); i++) if (releases.get(i) == release) return film.optLong("tmdb") * 10 + i + 1;
        return 0;
    }

    static String slug(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", "-").replaceAll("^-|-$", "");
    }

    /** The page of a release on a tracker. */
    static String link(JSONObject film, JSONObject release, String source) {
        long id = id(film, release);
        switch (source) {
            case "NNM-Club": return "https://nnmclub.to/forum/viewtopic.php?t=" + id;
            case "RuTor": return "https://rutor.info/torrent/" + id + "/" + slug(release.getString("name"));
            case "MegaPeer": return "https://megapeer.vip/torrent/" + id + "/" + slug(release.getString("name"));
            default: return "https://apibay.org/description.php?id=" + id;
        }
    }

    /** A release as the catalog and the release search list it, linked to the given tracker. */
    static JSONObject row(JSONObject film, JSONObject release, String source) {
        JSONObject row = new JSONObject().put("name", release.getString("name")).put("magnet", release.getString("magnet"))
            .put("size", release.opt("size")).put("upload", release.optInt("seeds")).put("download", release.optInt("peers"))
            .put("sources", release.optJSONArray("sources")).put("link", link(film, release, source));
        if (source.equals("NNM-Club")) row.put("sourceId", String.valueOf(id(film, release)));
        return row;
    }

    static String image(String path, String size) { return path.isEmpty() ? "" : IMAGES + size + path; }

    static String normal(String text) { return text.toLowerCase(Locale.ROOT).replace('ё', 'е').trim(); }

    static boolean named(JSONObject film, String query) {
        String wanted = normal(query);
        return normal(film.optString("title")).contains(wanted) || normal(film.optString("original")).contains(wanted);
    }

    /** A film as a catalog page lists it. */
    static JSONObject item(JSONObject film) {
        JSONObject item = new JSONObject();
        for (String key : new String[]{"catalog_id", "tmdb", "imdb", "type", "title", "original", "year", "date", "rating", "countries", "genre_ids"})
            if (film.has(key)) item.put(key, film.get(key));
        item.put("poster", image(film.optString("poster"), "w500"))
            .put("background", image(film.optString("background"), "original"));
        JSONArray torrents = new JSONArray();
        for (JSONObject release : torrents(film)) torrents.put(row(film, release, "NNM-Club"));
        return item.put("torrents", torrents);
    }

    // ---- /api/catalog ----

    JSONObject catalog(Map<String, String> query) throws Exception {
        String section = query.getOrDefault("section", "new"), q = query.getOrDefault("q", ""), country = query.getOrDefault("country", "");
        int minimum = number(query.get("minimum"), 0), genre = number(query.get("genre"), 0);
        int offset = Math.max(0, number(query.get("offset"), 0)), limit = Math.max(1, Math.min(200, number(query.get("limit"), 80)));
        List<String> years = Arrays.asList(query.getOrDefault("years", "").split(","));
        List<JSONObject> chosen = new ArrayList<>();
        Map<String, Integer> countries = new LinkedHashMap<>();
        for (int i = 0; i < data.films.length(); i++) {
            JSONObject film = data.films.getJSONObject(i);
            List<JSONObject> torrents = torrents(film);
            if (!inSection(film, section) || section.equals("search") && q.isEmpty() || !q.isEmpty() && !named(film, q)
                || !torrents.isEmpty() && torrents.stream().noneMatch(r -> quality(r) >= minimum)
                || genre > 0 && !hasGenre(film, genre) || !years.get(0).isEmpty() && !years.contains(film.optString("year"))) continue;
            JSONArray codes = film.optJSONArray("countries");
            for (int k = 0; codes != null && k < codes.length(); k++) countries.merge(codes.getString(k), 1, Integer::sum);
            if (country.isEmpty() || listed(film, "countries", country)) chosen.add(film);
        }
        chosen.sort(order(query.getOrDefault("sort", "popular"), query.getOrDefault("rotation", "")));
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(chosen.size(), offset + limit); i++) items.put(item(chosen.get(i)));
        List<String> codes = new ArrayList<>(countries.keySet());
        codes.sort(Comparator.comparing((String code) -> -countries.get(code)).thenComparing(code -> code));
        return new JSONObject().put("items", items).put("date", started.format(DateTimeFormatter.ISO_LOCAL_DATE))
            .put("total", chosen.size()).put("nextOffset", offset + limit < chosen.size() ? offset + limit : -1)
            .put("countries", new JSONArray(codes));
    }

    static int number(String value, int fallback) {
        try { return Integer.parseInt(value); } catch (Exception ignored) { return fallback; }
    }

    /** popular: votes; rating; date and available: newest first; trending: votes per year since release; daily: the day's shuffle. */
    Comparator<JSONObject> order(String sort, String day) {
        Comparator<JSONObject> order;
        switch (sort) {
            case "rating": order = Comparator.comparingDouble(film -> -film.optDouble("rating")); break;
            case "date": case "available": order = Comparator.comparing((JSONObject film) -> film.optString("date")).reversed(); break;
            case "trending": order = Comparator.comparingDouble(film -> -film.optInt("votes") / (1.0 + Math.max(0, started.getYear() - film.optInt("year")))); break;
            case "daily": order = Comparator.comparing(film -> digest(day + film.optString("catalog_id"))); break;
            default: order = Comparator.comparingInt(film -> -film.optInt("votes"));
        }
        return order.thenComparing(film -> film.optString("catalog_id"));
    }

    static String digest(String text) {
        try { return Torrents.hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))); }
        catch (Exception impossible) { throw new IllegalStateException(impossible); }
    }

    // ---- /mcp/metadata ----

    /** A film by catalog id, or by the "type-tmdb" key the app's rebuild gives. */
    JSONObject film(String id) {
        JSONObject film = data.film(id);
        if (film == null && id.matches("(movie|tv)-\\d+")) film = data.film(id.substring(0, id.indexOf('-')), Long.parseLong(id.substring(id.indexOf('-') + 1)));
        return film;
    }

    /** The service holds the films it has a Russian description of; for others its item is null. */
    JSONObject metadata(String id) {
        JSONObject film = film(id), item = new JSONObject();
        if (film == null || !film.has("overview")) return new JSONObject().put("item", JSONObject.NULL);
        for (String key : new String[]{"overview", "cast", "director", "original", "imdb", "studio", "certification"})
            if (film.has(key)) item.put(key, film.get(key));
        return new JSONObject().put("item", item.put("poster", image(film.optString("poster"), "w500"))
            .put("background", image(film.optString("background"), "original")).put("runtime", film.optInt("runtime") + " мин"));
    }

    // ---- lists.origin.example ----

    JSONObject list(String name) {
        if (!Arrays.asList("movies_id", "tv_id", "cartoons_id", "cartoons_tv_id", "4k_id", "legends_id").contains(name)) return null;
        JSONArray items = new JSONArray();
        for (int i = 0; i < data.films.length(); i++) {
            JSONObject film = data.films.getJSONObject(i);
            if (!onList(film, name)) continue;
            JSONArray torrent = new JSONArray();
            // quality carries the seed count, which the app's BrowseRules.quality reads first.
            for (JSONObject release : torrents(film))
                torrent.put(new JSONObject().put("name", release.getString("name")).put("link", link(film, release, "NNM-Club"))
                    .put("quality", release.optInt("seeds")).put("magnet", release.getString("magnet")).put("size", release.opt("size")));
            items.put(new JSONObject().put("id", film.optLong("tmdb")).put("media_type", film.optString("type")).put("torrent", torrent)
                .put("vote_average", film.optDouble("rating")).put("vote_count", film.optInt("votes")).put("release_date", film.optString("date"))
                .put("genre_ids", film.optJSONArray("genre_ids")).put("countries", film.optJSONArray("countries")));
        }
        return new JSONObject().put("date", started.format(DateTimeFormatter.ISO_LOCAL_DATE))
            .put("time", started.format(DateTimeFormatter.ofPattern("HH:mm"))).put("items", items);
    }

    // ---- films.example ----

    /** The extra sources' releases of the films named by title or original title, type and year. */
    JSONArray releases(Map<String, String> query) {
        JSONArray items = new JSONArray();
        String q = query.getOrDefault("q", ""), original = query.getOrDefault("original", ""), year = query.getOrDefault("year", "");
        for (int i = 0; i < data.films.length(); i++) {
            JSONObject film = data.films.getJSONObject(i);
            if (!film.optString("type").equals(query.getOrDefault("type", "movie")) || !year.isEmpty() && !year.equals(film.optString("year"))
                || !(!q.isEmpty() && named(film, q) || !original.isEmpty() && normal(film.optString("original")).equals(normal(original)))) continue;
            for (JSONObject release : torrents(film, "MegaPeer", "APIBay"))
                items.put(row(film, release, listed(release, "sources", "MegaPeer") ? "MegaPeer" : "APIBay"));
        }
        return items;
    }

    void torrent(HttpExchange exchange, Map<String, String> query) throws Exception {
        String hash = query.getOrDefault("hash", "").toLowerCase(Locale.ROOT);
        Torrents.Torrent torrent = data.torrents.get(hash);
        for (int i = 0; torrent != null && i < data.films.length(); i++) {
            JSONArray releases = data.films.getJSONObject(i).optJSONArray("releases");
            for (int k = 0; releases != null && k < releases.length(); k++)
                if (releases.getJSONObject(k).optString("hash").equals(hash)
                    && String.valueOf(id(data.films.getJSONObject(i), releases.getJSONObject(k))).equals(query.get("id"))) {
                    Http.send(exchange, 200, "application/x-bittorrent", torrent.file());
                    return;
                }
        }
        Http.text(exchange, 404, "text/plain", "no such torrent");
    }

    // ---- media-hub.example ----

    /** Fetches a stand-in URL (a host mapped to this machine) whole and answers the asked range of it. */
    void relay(HttpExchange exchange, String address) throws Exception {
        URL url;
        try { url = new URL(address); } catch (Exception bad) { url = null; }
        if (url == null || !url.getProtocol().equals("https") || !InetAddress.getByName(url.getHost()).isLoopbackAddress()) {
            Http.text(exchange, 400, "text/plain", "relay refused");
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(15000);
        int status = connection.getResponseCode();
        try (InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            byte[] body = input == null ? new byte[0] : input.readAllBytes();
            if (status >= 400) Http.send(exchange, status, connection.getContentType(), body);
            else Http.ranged(exchange, connection.getContentType(), body);
        } finally {
            connection.disconnect();
        }
    }
}

/*
 * Part of the catalog stand-in (stubs/, not the app): the outside sites the details pages read,
 * each page made from the film of stubs/data/films.json it names:
 * - www.themoviedb.org/{movie|tv}/<tmdb>: a page with the parts the app's Catalog selects (poster,
 *   backdrop, overview, original title, certification, runtime, studio, cast, director, IMDb link);
 *   what the film lacks in the data set the page lacks too;
 * - image.tmdb.org, media.themoviedb.org, images.metahub.space: placeholder PNGs, one solid disc
 *   whose colour comes from the image's path, sized after the asked size;
 * - v3-cinemeta.strem.io: /catalog/<type>/top/search=<title>.json and /meta/<type>/<imdb>.json, in
 *   English (its description is the film's "overview_en");
 * - rutor.info, rutor.is: /search/0/0/000/0/<words>, the RuTor releases whose names hold every word.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pages.handle picks the site by host and the page by a path pattern, and returns false without
 * sending anything when the host is unknown, the path fits no pattern or no film matches. TMDB
 * pages look the film up by type and id, and a slug after the id is allowed. Cinemeta search and
 * meta use only films that have an IMDb id, with Cinemeta's "series" type mapped to the data's
 * "tv". RuTor lists each RuTor release whose normalised name contains every normalised word. Any
 * path on the image hosts gets a PNG: the first number after a slash sets the width, kept within
 * 16 to 1280, and the height follows at 2:3, or 16:9 for backdrops, so w300 gives 300 by 450 and
 * w1920 gives 1280 by 720. A runtime of 135 is shown as 2ч 15м.
 */
final class Pages {
    static { System.setProperty("java.awt.headless", "true"); }
    private static final Pattern TMDB = Pattern.compile("/(movie|tv)/(\\d+)[^/]*");
    private static final Pattern SEARCH = Pattern.compile("/catalog/(movie|series)/top/search=(.+)\\.json");
    private static final Pattern META = Pattern.compile("/meta/(movie|series)/(tt\\d+)\\.json");
    private final Data data;

    Pages(Data data) { this.data = data; }

    /** Answers the request when a site here has the page; false when it has none. */
    boolean handle(HttpExchange exchange, String host, String path) throws Exception {
        Matcher matcher;
        switch (host) {
            case "www.themoviedb.org":
                if (!(matcher = TMDB.matcher(path)).matches()) return false;
                JSONObject film = data.film(matcher.group(1), Long.parseLong(matcher.group(2)));
                if (film == null) return false;
                Http.text(exchange, 200, "text/html", tmdb(film));
                return true;
            case "image.tmdb.org": case "media.themoviedb.org": case "images.metahub.space":
                Http.send(exchange, 200, "image/png", image(path));
                return true;
            case "v3-cinemeta.strem.io":
                if ((matcher = SEARCH.matcher(path)).matches()) {
                    JSONArray metas = new JSONArray();
                    for (JSONObject known : films(matcher.group(1)))
                        if (Catalogs.named(known, matcher.group(2)))
                            metas.put(new JSONObject().put("id", known.getString("imdb")).put("releaseInfo", known.optString("year")));
                    Http.json(exchange, 200, new JSONObject().put("metas", metas));
                    return true;
                }
                if (!(matcher = META.matcher(path)).matches()) return false;
                for (JSONObject known : films(matcher.group(1)))
                    if (known.optString("imdb").equals(matcher.group(2))) {
                        Http.json(exchange, 200, new JSONObject().put("meta", meta(known)));
                        return true;
                    }
                return false;
            case "rutor.info": case "rutor.is":
                if (!path.startsWith("/search/0/0/000/0/")) return false;
                Http.text(exchange, 200, "text/html", rutor(path.substring(18)));
                return true;
            default:
                return false;
        }
    }

    private List<JSONObject> films(String type) {
        List<JSONObject> films = new ArrayList<>();
        for (int i = 0; i < data.films.length(); i++) {
            JSONObject film = data.films.getJSONObject(i);
            if (film.optString("type").equals(type.equals("series") ? "tv" : "movie") && film.has("imdb")) films.add(film);
        }
        return films;
    }

    String tmdb(JSONObject film) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html lang=\"ru-RU\"><head><title>")
            .append(Http.escape(film.optString("title"))).append("</title></head><body>");
        if (film.has("background"))
            html.append("<div class=\"backdrop\" style=\"background-image: url('https://media.themoviedb.org/t/p/w1920_and_h800_multi_faces")
                .append(film.getString("background")).append("')\"></div>");
        if (film.has("poster"))
            html.append("<img class=\"poster\" src=\"https://media.themoviedb.org/t/p/w300_and_h450_bestv2").append(film.getString("poster")).append("\">");
        int runtime = film.optInt("runtime");
        html.append("<h2>").append(Http.escape(film.optString("title"))).append("</h2><div class=\"facts\"><span class=\"certification\">")
            .append(Http.escape(film.optString("certification"))).append("</span><span class=\"runtime\">")
            .append(runtime >= 60 ? runtime / 60 + "ч " : "").append(runtime % 60).append("м</span></div>");
        if (film.has("overview")) html.append("<div class=\"overview\"><p>").append(Http.escape(film.getString("overview"))).append("</p></div>");
        JSONArray cast = film.optJSONArray("cast");
        html.append("<ol class=\"people scroller\">");
        for (int i = 0; cast != null && i < cast.length(); i++)
            html.append("<li class=\"card\"><p><a href=\"/person/").append(i + 1).append("\">").append(Http.escape(cast.getString(i))).append("</a></p></li>");
        html.append("</ol><ol class=\"people no_image\">");
        if (film.has("director"))
            html.append("<li class=\"profile\"><p><a href=\"/person/0\">").append(Http.escape(film.getString("director"))).append("</a></p><p class=\"character\">Режиссёр</p></li>");
        html.append("</ol><section class=\"facts left_column\"><p><strong><bdi>Исходное название</bdi></strong> ")
            .append(Http.escape(film.optString("original"))).append("</p></section>");
        if (film.has("studio"))
            html.append("<ul class=\"networks\"><li><a href=\"/company/").append(Math.abs(film.getString("studio").hashCode() % 100000))
                .append("\"><img alt=\"").append(Http.escape(film.getString("studio"))).append("\" src=\"/logo.png\"></a></li></ul>");
        if (film.has("imdb"))
            html.append("<a class=\"social_link\" href=\"https://www.imdb.com/title/").append(film.getString("imdb")).append("/\">IMDb</a>");
        return html.append("</body></html>").toString();
    }

    /** One solid disc on a dark ground; the colour comes from the path, the size from its size part. */
    static byte[] image(String path) throws Exception {
        Matcher size = Pattern.compile("/(?:w|h)?(\\d+)").matcher(path);
        boolean wide = path.contains("-b.") || path.contains("/background/") || path.contains("w1920") || path.contains("w1280");
        int width = size.find() ? Math.max(16, Math.min(1280, Integer.parseInt(size.group(1)))) : wide ? 1280 : 342;
        int height = wide ? width * 9 / 16 : width * 3 / 2;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D canvas = image.createGraphics();
        canvas.setColor(new Color(0x10151c));
        canvas.fillRect(0, 0, width, height);
        canvas.setColor(new Color(Integer.parseInt(Catalogs.digest(path).substring(0, 6), 16)));
        int side = Math.min(width, height) * 2 / 3;
        canvas.fillOval((width - side) / 2, (height - side) / 2, side, side);
        canvas.dispose();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "png", output);
        return output.toByteArray();
    }

    JSONObject meta(JSONObject film) {
        String imdb = film.getString("imdb");
        JSONArray countries = new JSONArray(), director = new JSONArray();
        JSONArray codes = film.optJSONArray("countries");
        for (int i = 0; codes != null && i < codes.length(); i++) countries.put(new Locale("", codes.getString(i)).getDisplayCountry(Locale.ENGLISH));
        if (film.has("director")) director.put(film.getString("director"));
        return new JSONObject().put("moviedb_id", film.optLong("tmdb")).put("name", film.optString("original"))
            .put("description", film.optString("overview_en"))
            .put("poster", "https://images.metahub.space/poster/medium/" + imdb + "/img")
            .put("background", "https://images.metahub.space/background/medium/" + imdb + "/img")
            .put("runtime", film.optInt("runtime") + " min").put("cast", film.optJSONArray("cast") == null ? new JSONArray() : film.getJSONArray("cast"))
            .put("director", director).put("country", String.join(", ", countries.toList().stream().map(String::valueOf).toArray(String[]::new)));
    }

    String rutor(String words) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body><div id=\"index\"><table width=\"100%\">"
            + "<tr class=\"backgr\"><td>Добавлен</td><td>Название</td><td>Размер</td><td>Пиры</td></tr>");
        String[] wanted = Catalogs.normal(words).split("\\s+");
        for (int i = 0; i < data.films.length(); i++) {
            JSONObject film = data.films.getJSONObject(i);
            release:
            for (JSONObject release : Catalogs.torrents(film, "RuTor")) {
                String name = release.getString("name");
                for (String word : wanted) if (!Catalogs.normal(name).contains(word)) continue release;
                long id = Catalogs.id(film, release);
                html.append("<tr class=\"gai\"><td>").append(Http.escape(film.optString("date"))).append("</td><td><a href=\"")
                    .append(Http.escape(release.getString("magnet"))).append("\"><img src=\"/m.png\"></a><a href=\"/torrent/")
                    .append(id).append('/').append(Catalogs.slug(name)).append("\">").append(Http.escape(name)).append("</a></td><td align=\"right\">")
                    .append(Http.escape(release.opt("size"))).append("</td><td align=\"center\"><span class=\"green\"><img src=\"/s.gif\">&nbsp;")
                    .append(release.optInt("seeds")).append("</span>&nbsp;<img src=\"/d.gif\"><span class=\"red\">&nbsp;")
                    .append(release.optInt("peers")).append("</span></td></tr>");
            }
        }
        return html.append("</table></div></body></html>").toString();
    }
}

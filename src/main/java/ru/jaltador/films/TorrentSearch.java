/*
 * Finds torrent releases for a movie and derives display data from them. The three-argument
 * search() asks a JSON release API first and falls back to scraping a tracker's HTML search page
 * with Jsoup when that fails or returns nothing. merge() folds extra results into a list by info
 * hash. The other helpers derive a source label, a source filter, a quality label and a size in
 * bytes from one release object.
 */
package ru.jaltador.films;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

final class TorrentSearch {

    /**
     * Gathers distinct non-empty names from sources, dropping one excluded name and fixing the
     * case of another; with none left it uses source, then a label guessed from link substrings,
     * ending at a fixed fallback. Names are joined with " + ".
     */
    static String sourceLabel(JSONObject torrent) {
        LinkedHashSet<String> labels = new LinkedHashSet<>();
        JSONArray sources = torrent.optJSONArray("sources");
        if (sources != null) {
            for (int index = 0; index < sources.length(); index++) {
                String label = sources.optString(index).trim();
                if (!label.isEmpty() && !"APIBay".equalsIgnoreCase(label)) {
                    labels.add("Rutor".equalsIgnoreCase(label) ? "RuTor" : label);
                }
            }
        }
        if (labels.isEmpty()) {
            String source = torrent.optString("source").trim();
            if (!source.isEmpty()) {
                labels.add("Rutor".equalsIgnoreCase(source) ? "RuTor" : source);
            } else {
                String link = torrent.optString("link");
                String label = link.startsWith("/torrent/") || link.contains("rutor.info/") || link.contains("rutor.is/")
                        ? "RuTor"
                        : link.contains("nnmclub.to/")
                        ? "NNM-Club"
                        : link.contains("megapeer.vip/") ? "MegaPeer" : "Неизвестен";
                labels.add(label);
            }
        }
        return TextUtils.join(" + ", labels);
    }

    /**
     * With a non-empty sources array, passes if any entry differs from the excluded name:
     * [excluded, X] passes, [excluded] alone fails. Otherwise only source is checked, so a release
     * with no source at all passes.
     */
    static boolean allowedSource(JSONObject torrent) {
        JSONArray sources = torrent.optJSONArray("sources");
        if (sources != null && sources.length() > 0) {
            for (int index = 0; index < sources.length(); index++) {
                if ("APIBay".equalsIgnoreCase(sources.optString(index))) continue;
                return true;
            }
            return false;
        }
        return !"APIBay".equalsIgnoreCase(torrent.optString("source").trim());
    }

    static JSONArray search(Context context, String query, JSONObject movie) throws Exception {
        try {
            String encodedQuery = URLEncoder.encode(query, "UTF-8");
            // original falls back to original_title; a missing year is sent empty.
            String encodedOriginal = URLEncoder.encode(movie.optString("original", movie.optString("original_title")), "UTF-8");
            String encodedYear = URLEncoder.encode(movie.optString("year"), "UTF-8");
            String type = "tv".equals(movie.optString("type")) ? "tv" : "movie";
            String url = "https://films.example/api/releases?q=" + encodedQuery
                    + "&original=" + encodedOriginal
                    + "&year=" + encodedYear
                    + "&type=" + type;
            // A failure or an empty items array is only recorded through Diagnostics before the
            // HTML search runs; errors from that search propagate.
            JSONArray result = new JSONObject(Net.text(context, url)).optJSONArray("items");
            if (result != null && result.length() > 0) return result;
        } catch (Exception error) {
            Diagnostics.record(context, "multi_source_search_failed", error.getClass().getSimpleName());
        }
        return search(context, query);
    }

    // Duplicates of an already listed release are folded into it: trackers and sources are combined.
    static void merge(List<JSONObject> primary, JSONArray additional) {
        // Primary items whose magnet gives an empty hash all share the empty key, which additional
        // items never match because they skip empty hashes.
        Map<String, JSONObject> byHash = new LinkedHashMap<>();
        for (JSONObject item : primary) {
            byHash.put(MagnetRules.infoHash(item.optString("magnet")), item);
        }
        for (int index = 0; index < additional.length(); index++) {
            JSONObject item = additional.optJSONObject(index);
            if (item == null || !allowedSource(item)) continue;
            String hash = MagnetRules.infoHash(item.optString("magnet"));
            if (hash.isEmpty()) continue;
            JSONObject existing = byHash.get(hash);
            if (existing == null) {
                primary.add(item);
                byHash.put(hash, item);
                continue;
            }
            try {
                LinkedHashSet<String> trackers = new LinkedHashSet<>();
                LinkedHashSet<String> sources = new LinkedHashSet<>();
                // The existing release is read first, so its trackers and sources stay ahead of
                // the new ones; a candidate without a sources array contributes its source field,
                // defaulting to a fixed name.
                for (JSONObject candidate : new JSONObject[]{existing, item}) {
                    for (String part : candidate.optString("magnet").split("&")) {
                        if (part.startsWith("tr=")) trackers.add(URLDecoder.decode(part.substring(3), "UTF-8"));
                    }
                    JSONArray candidateSources = candidate.optJSONArray("sources");
                    if (candidateSources != null) {
                        for (int sourceIndex = 0; sourceIndex < candidateSources.length(); sourceIndex++) {
                            sources.add(candidateSources.optString(sourceIndex));
                        }
                    } else {
                        sources.add(candidate.optString("source", "RuTor"));
                    }
                }
                String original = existing.optString("magnet");
                StringBuilder magnet = new StringBuilder("magnet:?");
                // Rebuilds the existing magnet without its tr= parameters and empty parts, then
                // appends the merged trackers re-encoded: magnet:?xt=X&tr=A plus tr=B from the new
                // item gives magnet:?xt=X&tr=A&tr=B.
                for (String part : original.substring(original.indexOf('?') + 1).split("&")) {
                    if (part.startsWith("tr=") || part.isEmpty()) continue;
                    if (magnet.charAt(magnet.length() - 1) != '?') magnet.append('&');
                    magnet.append(part);
                }
                int added = 0;
                for (String tracker : trackers) {
                    // Adds at most 96 trackers and stops once the magnet exceeds 20,000
                    // characters, so the last tracker added may take it over that length.
                    if (++added > 96 || magnet.length() > 20_000) break;
                    magnet.append("&tr=").append(URLEncoder.encode(tracker, "UTF-8"));
                }
                existing.put("magnet", magnet.toString());
                existing.put("sources", new JSONArray(sources));
                existing.put("source", TextUtils.join(" + ", sources));
                // upload becomes the larger seed count of the two, stored as a number.
                existing.put("upload", Math.max(BrowseRules.seedCount(existing.optString("upload")), BrowseRules.seedCount(item.optString("upload"))));
                // Russian audio from the new item overrides along with its evidence; its
                // translation fills in only when the existing one is empty.
                if ("ru".equals(item.optString("audio_language"))) {
                    existing.put("audio_language", "ru");
                    existing.put("audio_evidence", item.optString("audio_evidence"));
                    if (existing.optString("translation").isEmpty()) {
                        existing.put("translation", item.optString("translation"));
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    static JSONArray search(Context context, String query) throws Exception {
        // URLEncoder writes spaces as +, which the path gets as %20; the second host is tried only
        // if the first request throws.
        String suffix = "/search/0/0/000/0/" + URLEncoder.encode(query, "UTF-8").replace("+", "%20");
        String html;
        try {
            html = Net.text(context, "https://rutor.info" + suffix);
        } catch (Exception primary) {
            html = Net.text(context, "https://rutor.is" + suffix);
        }
        Document doc = Jsoup.parse(html);
        JSONArray items = new JSONArray();
        // A row counts only with both a magnet link and a /torrent/ link and at least four cells;
        // size is the second-to-last cell, seed and leech counts keep digits only, and reading
        // stops at 100 items.
        for (Element row : doc.select("#index tr")) {
            Element magnet = row.selectFirst("a[href^=magnet:]");
            Element link = row.selectFirst("a[href^=/torrent/]");
            if (magnet == null || link == null) continue;
            Elements cells = row.select("td");
            if (cells.size() < 4) continue;
            JSONObject item = new JSONObject();
            item.put("name", link.text());
            item.put("magnet", magnet.attr("href"));
            item.put("link", link.attr("href"));
            item.put("size", cells.get(cells.size() - 2).text());
            Element seeds = row.selectFirst(".green");
            Element leeches = row.selectFirst(".red");
            if (seeds != null) item.put("upload", seeds.text().replaceAll("[^0-9]", ""));
            if (leeches != null) item.put("download", leeches.text().replaceAll("[^0-9]", ""));
            item.put("source", "RuTor");
            items.put(item);
            if (items.length() >= 100) break;
        }
        // An empty result from a page without the text index is treated as an unexpected page and
        // thrown; an empty page containing it is returned as no results.
        if (items.length() == 0 && !html.contains("index")) {
            throw new IOException("Источник вернул неподдерживаемую страницу");
        }
        return items;
    }

    static String quality(JSONObject torrent) {
        // The height from BrowseRules.quality maps by threshold: 2160 and up, 1080 and 720 get
        // their own labels, anything lower a fallback label.
        int value = BrowseRules.quality(torrent.optString("name") + " " + torrent.optString("link"), torrent.optInt("quality"));
        if (value >= 2160) return "4K";
        if (value >= 1080) return "1080p";
        if (value >= 720) return "720p";
        return "Не указано";
    }

    /**
     * Takes the first number, with a comma read as a decimal point, and scales it by a binary unit
     * found anywhere in the text, Latin or Cyrillic: "1,5 GB" gives 1.5 × 1073741824 = 1610612736.
     * Text without a number yields Long.MAX_VALUE, and text without a known unit counts as bytes.
     */
    static long size(JSONObject torrent) {
        String value = torrent.optString("size").replace(',', '.').replace('\u00a0', ' ');
        Matcher matcher = Pattern.compile("([0-9]+(?:\\.[0-9]+)?)").matcher(value);
        if (!matcher.find()) return Long.MAX_VALUE;
        double amount = Double.parseDouble(matcher.group(1));
        String unit = value.toUpperCase(Locale.ROOT);
        double multiplier = unit.contains("TB") || unit.contains("ТБ")
                ? 1024.0 * 1024 * 1024 * 1024
                : unit.contains("GB") || unit.contains("ГБ")
                ? 1024.0 * 1024 * 1024
                : unit.contains("MB") || unit.contains("МБ") ? 1024.0 * 1024 : 1.0;
        return (long) (amount * multiplier);
    }
}

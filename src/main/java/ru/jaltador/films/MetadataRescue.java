/*
 * Recovers torrent metadata that the local engine lacks. load finds the catalog torrent entry
 * whose magnet hash matches and takes a numeric torrent id from it. It then downloads the torrent
 * file bytes from the films API, asks the engine whether it already knows the hash, and otherwise
 * passes the bytes to upload. upload posts them as a multipart form to the engine on localhost
 * port 18090 and parses its reply. Diagnostics events mark the start, a failed download and a
 * finished upload.
 */
package ru.jaltador.films;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class MetadataRescue {
    /** Fetches the torrent metadata file for the magnet's hash from the films API and
     * uploads it to the local engine, unless the engine already knows its files. */
    static JSONObject load(Context context, JSONObject movie, String magnet) throws Exception {
        String hash = MagnetRules.infoHash(magnet);
        // No movie, or no info hash in the magnet, means there is nothing to look up.
        if (movie == null || hash.isEmpty()) return null;
        // The selected torrent is preferred when its magnet carries the same hash; otherwise the
        // first row of the torrents array with a matching hash wins and the loop stops there.
        JSONObject match = movie.optJSONObject("selected_torrent");
        if (match == null || !hash.equals(MagnetRules.infoHash(match.optString("magnet")))) {
            match = null;
            JSONArray rows = movie.optJSONArray("torrents");
            if (rows != null) {
                for (int index = 0; index < rows.length() && match == null; index++) {
                    JSONObject row = rows.optJSONObject(index);
                    if (row != null && hash.equals(MagnetRules.infoHash(row.optString("magnet")))) match = row;
                }
            }
        }
        if (match == null) return null;
        String link = match.optString("link");
        String host;
        // An unparsable link gives an empty host, and a relative link can give a null host from
        // getHost.
        try { host = new URI(link).getHost(); } catch (Exception ignored) { host = ""; }
        boolean megapeer = "megapeer.vip".equalsIgnoreCase(host);
        boolean nnmclub = "nnmclub.to".equalsIgnoreCase(host);
        // A null or empty host is let through along with the listed hosts and takes the default
        // source path; any other host ends the lookup.
        if (!megapeer && !nnmclub && host != null && !host.isEmpty() && !"rutor.info".equalsIgnoreCase(host) &&
                !"rutor.is".equalsIgnoreCase(host)) return null;
        // For example, a link ending in "/torrent/12345/name" yields "12345", since the digits
        // must be followed by a slash or the end of the link.
        Matcher idMatch = Pattern.compile("/torrent/([0-9]{1,10})(?:/|$)").matcher(link);
        String torrentId;
        // This source takes its id from the row's sourceId field instead of from the link.
        if (nnmclub) torrentId = match.optString("sourceId");
        else if (idMatch.find()) torrentId = idMatch.group(1);
        else return null;
        // Checked again because sourceId is not matched by the pattern, so the id put into the
        // query is always one to ten digits.
        if (!torrentId.matches("[0-9]{1,10}")) return null;
        Diagnostics.record(context, "metadata_http_start", "hash=" + hash + " source=" +
                (nnmclub ? "NNM-Club" : megapeer ? "MegaPeer" : "RuTor"));
        byte[] data;
        try {
            // Both branches cap the download at 2 * 1024 * 1024 = 2097152 bytes; compat mode
            // routes the same URL through Net.relayUrl and fetches it with getRanged.
            data = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                    .getBoolean("network_compat", false)
                    ? Net.getRanged(context, Net.relayUrl("https://films.example/api/torrent?id=" + torrentId + "&hash=" + hash +
                    (nnmclub ? "&source=nnmclub" : megapeer ? "&source=megapeer" : "")), 2 * 1024 * 1024)
                    : Net.get(context, "https://films.example/api/torrent?id=" + torrentId + "&hash=" + hash +
                    (nnmclub ? "&source=nnmclub" : megapeer ? "&source=megapeer" : ""), 2 * 1024 * 1024);
        } catch (Exception error) {
            Diagnostics.record(context, "metadata_http_failed", error.getClass().getSimpleName() + ": " +
                    error.getMessage());
            // Rethrown after logging so the caller still sees the download failure.
            throw error;
        }
        try {
            // An engine entry that already lists files is returned as is; an entry with no files
            // is removed so the upload can register it again, and any engine error here just leads
            // on to the upload.
            JSONObject cached = Api.torrent("get", hash);
            JSONArray stats = cached.optJSONArray("file_stats");
            if (stats != null && stats.length() > 0) return cached;
            Api.torrent("rem", hash);
        } catch (Exception ignored) {}
        JSONObject uploaded = upload(data);
        // Compared ignoring case, so a hex hash in either case from the magnet still matches the
        // engine's.
        if (!hash.equalsIgnoreCase(uploaded.optString("hash")))
            throw new IOException("Хеш загруженной раздачи не совпал");
        Diagnostics.record(context, "metadata_http_ready", "hash=" + hash + " bytes=" + data.length);
        return uploaded;
    }

    static JSONObject upload(byte[] data) throws Exception {
        // The boundary changes on each call because it is built from System.nanoTime in hex.
        String boundary = "BeaverMetadata" + Long.toHexString(System.nanoTime());
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; " +
                "filename=\"metadata.torrent\"\r\nContent-Type: application/x-bittorrent\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII);
        HttpURLConnection connection = (HttpURLConnection)
                new URL("http://127.0.0.1:18090/torrent/upload").openConnection();
        connection.setConnectTimeout(2_500);
        connection.setReadTimeout(18_000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // The declared length must equal the head, data and tail bytes written below; a different
        // count makes the stream fail.
        connection.setFixedLengthStreamingMode(head.length + data.length + tail.length);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(head);
                output.write(data);
                output.write(tail);
            }
            int status = connection.getResponseCode();
            // The error stream is read for statuses of 400 and above so the body is consumed
            // before the exception.
            String body = Api.read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (status >= 400) throw new IOException("Движок не принял метаданные: HTTP " + status);
            // The engine may reply with an array or with a single object; an array counts as
            // recognized only when it has exactly one entry.
            if (body.trim().startsWith("[")) {
                JSONArray rows = new JSONArray(body);
                if (rows.length() != 1) throw new IOException("Движок не распознал torrent-файл");
                return rows.getJSONObject(0);
            }
            return new JSONObject(body);
        } finally {
            connection.disconnect();
        }
    }
}

/*
 * Builds the pending-playback record for a remote play command and picks which video file of a
 * torrent to play. pending copies the command's movie, attaches the chosen release and derives the
 * info hash from its magnet. choose filters the file list, then returns a file matching a
 * requested index or season and episode, or else the largest file that EpisodeTree.EXTRA does not
 * flag. Failures surface as IOException messages such as no_video_files, episode_not_found and
 * episode_required.
 */
package ru.jaltador.films;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Media-selection decisions for remote playback. */
final class RemoteMediaPlan {
    /**
     * getJSONObject throws a JSONException when movie or release is absent, while position_ms,
     * index and file default to 0 or the empty string through the opt getters.
     */
    static JSONObject pending(JSONObject command) throws Exception {
        // Reparsing the serialized movie gives a separate object, so storing selected_torrent
        // below leaves the command's own movie unchanged.
        JSONObject catalogMovie = new JSONObject(command.getJSONObject("movie").toString());
        JSONObject selectedRelease = command.getJSONObject("release");
        String magnet = selectedRelease.getString("magnet");
        String hash = MagnetRules.infoHash(magnet);
        if (hash.isEmpty()) {
            throw new IOException("Некорректная ссылка раздачи");
        }
        catalogMovie.put("selected_torrent", selectedRelease);
        return new JSONObject()
                .put("hash", hash).put("magnet", magnet)
                .put("title", catalogMovie.optString("title"))
                .put("poster", catalogMovie.optString("poster"))
                .put("year", catalogMovie.optString("year"))
                .put("catalog_movie", catalogMovie)
                .put("position", command.optLong("position_ms"))
                .put("index", command.optInt("index"))
                .put("file", command.optString("file"));
    }

    /**
     * Every file the filter keeps must be a JSONObject; non-object entries are skipped rather than
     * failing the loop.
     */
    static JSONObject choose(JSONArray files, JSONObject command) throws Exception {
        ArrayList<JSONObject> videos = new ArrayList<>();
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.optJSONObject(i);
            if (file != null && file.optString("path").toLowerCase(Locale.ROOT).matches("")) {
                videos.add(file);
            }
        }
        if (videos.isEmpty()) {
            throw new IOException("no_video_files");
        }
        // Absent keys read as 0, and 0 means that value was not requested.
        int index = command.optInt("index");
        int season = command.optInt("season");
        int episode = command.optInt("episode");
        String selectedFile = command.optString("file");
        for (JSONObject file : videos) {
            int[] code = EpisodeTree.parts(file.optString("path"));
            // The index branch wins whenever index is positive, and the episode branch runs only
            // without an index, with season 0 matching any season. Example: index 0, season 0,
            // episode 3 returns the first video whose parsed episode part is 3.
            if ((index > 0 && file.optInt("") == index && (selectedFile.isEmpty() || selectedFile.equals(file.optString("path"))))
                    || (index <= 0 && episode > 0 && code[1] == episode && (season == 0 || code[0] == season))) {
                return file;
            }
        }
        // After an explicit index or episode request finds nothing, the method fails instead of
        // guessing a file.
        if (index > 0 || episode > 0) throw new IOException("episode_not_found");
        String type = command.optJSONObject("movie") == null ? "" : command.optJSONObject("movie").optString("type");
        if ("".equals(type)) throw new IOException("episode_required");
        // Largest files first.
        videos.sort((left, right) -> Long.compare(right.optLong("length"), left.optLong("length")));
        // After the sort, the first file whose base name EXTRA does not match is the largest such
        // file. If every file matches, the largest file overall is returned below.
        for (JSONObject file : videos) {
            if (!EpisodeTree.EXTRA.matcher(EpisodeLabels.basename(file.optString("path"))).find()) return file;
        }
        return videos.get(0);
    }
}

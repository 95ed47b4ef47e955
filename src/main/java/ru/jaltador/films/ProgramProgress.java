/*
 * Derives an episode label and a watch percentage from a program JSON. videos keeps files that
 * Api.video accepts, sorted by EpisodeLabels.order, and series decides whether the program counts
 * as multi-episode. Per-video fractions are clamped to 0–1, averaged and floored to a whole
 * percent.
 */
package ru.jaltador.films;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProgramProgress {
/**
 * A catalog_movie type overrides the program's own; tv or series always counts as a series, movie
 * never does, and any other type counts only with more than one video.
 */
static boolean series(JSONObject program, int videoCount) { JSONObject movie = program.optJSONObject("catalog_movie"); String type = movie == null ? program.optString("type") : movie.optString("type"); return type.equals("tv") || type.equals("series") || (!type.equals("movie") && videoCount > 1); }
static ArrayList<JSONObject> videos(JSONObject program) {
    ArrayList<JSONObject> result = new ArrayList<>(); JSONArray files = program.optJSONArray("files"); if (files != null) for (int i = 0; i < files.length(); i++) { JSONObject file = files.optJSONObject(i); if (file != null && Api.video(file.optString("path"))) result.add(file); }
    result.sort((first, second) -> EpisodeLabels.order(first.optString("path")).compareTo(EpisodeLabels.order(second.optString("path")))); return result;
}
static String episode(JSONObject program, int selected, String selectedPath) {
    ArrayList<JSONObject> episodes = videos(program); if (!series(program, episodes.size())) return "";
    // fallback is the 1-based position of the current video, also used as its default id
    int fallback = 0; for (JSONObject video : episodes) { fallback++; if (video.optInt("id", fallback) == selected || video.optString("path").equals(selectedPath)) return EpisodeLabels.numberLabel(selectedPath == null || selectedPath.isEmpty() ? video.optString("path") : selectedPath, fallback); }
    // With no match, the label comes from selectedPath with number 1.
    return EpisodeLabels.numberLabel(selectedPath == null ? "" : selectedPath, 1);
}
/**
 * Example: position 30, duration 120 gives 0.25. With no duration, a watched video counts as 1 and
 * any other as 0.
 */
static double fraction(long position, long duration, boolean watched) { return duration > 0 ? Math.max(0, Math.min(1, position / (double) duration)) : (watched ? 1 : 0); }
/**
 * Example: {1, 0.5, 0} sums to 1.5, and 150/3 gives 50. The 1e-6 keeps sums a hair below an
 * integer from flooring down; an empty array gives 0.
 */
static int total(double[] fractions) { if (fractions.length == 0) return 0; double sum = 0; for (double value : fractions) sum += Math.max(0, Math.min(1, value)); return Math.min(100, (int) Math.floor(sum * 100 / fractions.length + 1e-6)); }
static int percent(JSONObject program) {
    // A single video, or a non-series program, uses the program-level position and duration.
    ArrayList<JSONObject> videos = videos(program); if (videos.size() <= 1 || !series(program, videos.size())) return total(new double[] { fraction(program.optLong("position"), program.optLong("duration"), false) });
    JSONObject progress = program.optJSONObject("episode_progress"); double[] values = new double[videos.size()];
    for (int i = 0; i < videos.size(); i++) {
        // Progress is keyed by the video id as a string, defaulting to its 1-based position.
        // Without an entry, only the video whose id equals index takes the program's own position;
        // the rest stay at 0.
        int id = videos.get(i).optInt("id", i + 1); JSONObject item = progress == null ? null : progress.optJSONObject(String.valueOf(id));
        if (item != null) values[i] = fraction(item.optLong("position"), item.optLong("duration"), item.optBoolean("watched"));
        else if (id == program.optInt("index", -1)) values[i] = fraction(program.optLong("position"), program.optLong("duration"), false);
    } return total(values);
}}

/*
 * A self-rescheduling Runnable that runs on the activity's main handler every 4 s while the
 * activity is active. Each run saves state, logs a tick, and writes a journal sample when enough
 * time has passed. While the stats view is shown, it also fetches cache and torrent statistics on
 * the io executor and posts the speed, peer and prebuffer text back to the main thread. Results
 * from an older generation or an inactive activity are discarded.
 */
package ru.jaltador.films;

import android.content.Context;

import androidx.media3.common.Player;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class PlayerTicker implements Runnable {
    final PlayerActivity activity;

    PlayerTicker(final PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Returns without reposting, so ticking stops for good once the activity is inactive,
        // until something posts this Runnable again.
        if (!activity.active) return;
        activity.save(true);
        activity.logPlayback("tick");
        // Journals a sample every 2 s while the player is buffering, and every 15 s otherwise.
        if (activity.player != null && System.currentTimeMillis() - activity.journalAt > (activity.player.getPlaybackState() == Player.STATE_BUFFERING ? 2000 : 15000)) {
            activity.journalAt = System.currentTimeMillis();
            activity.journal("sample");
        }
        if (activity.stats != null && activity.stats.isShown()) {
            activity.io.execute(() -> {
                // The generation is read when the background task starts. UI updates apply only if
                // it is still the same when the posted block runs on the main thread.
                int ticket = activity.generation;
                try {
                    JSONObject stats = new JSONObject(Api.call("/cache", Api.object("action", "get", "hash", activity.hash), 4000));
                    JSONObject torrent = stats.optJSONObject("Torrent");
                    if (torrent == null) torrent = Api.torrent("get", activity.hash);
                    JSONArray readers = stats.optJSONArray("Readers");
                    JSONObject torrentPieces = stats.optJSONObject("Pieces");
                    int start = -1, end = -1, bestLead = -1;
                    if (readers != null) for (int i = 0; i < readers.length(); i++) {
                        JSONObject reader = readers.getJSONObject(i);
                        // A reader's end is capped at the last piece index. Its lead is end minus
                        // start.
                        int readerStart = reader.optInt("Reader", -1), readerEnd = Math.min(reader.optInt("End", -1), stats.optInt("PiecesCount", 0) - 1), lead = readerEnd - readerStart;
                        // Picks the reader with the largest lead, and on a tie the one starting
                        // later. Example: readers 10–30 and 50–70 both lead 20, so start becomes
                        // 50.
                        if (readerStart >= 0 && lead >= 0 && (lead > bestLead || lead == bestLead && readerStart > start)) { start = readerStart; end = readerEnd; bestLead = lead; }
                    }
                    // The preload setting is in MB, 16 by default, which gives 16,777,216 bytes.
                    // It is then capped at the length of the file whose id equals the activity's
                    // index.
                    long preload = 1048576L * activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("preload", 16);
                    JSONArray files = torrent.optJSONArray("file_stats");
                    if (files != null) for (int i = 0; i < files.length(); i++) { JSONObject file = files.getJSONObject(i); if (file.optInt("id") == activity.index && file.optLong("length") > 0) preload = Math.min(preload, file.optLong("length")); }
                    // -1 when the stats carry no Pieces map, which shows as "—%". Otherwise a
                    // piece counts as ready only when its entry has Completed set to true.
                    int buffer = torrentPieces == null ? -1 : CacheReserve.percent(start, end, stats.optLong("PiecesLength"), preload, piece -> { JSONObject value = torrentPieces.optJSONObject(String.valueOf(piece)); return value != null && value.optBoolean("Completed"); });
                    // The download speed is divided by 1,048,576 to show MB/s.
                    String text = String.format(Locale.US, "%.1f МБ/с  ·  %d сидов  ·  %d подключено", torrent.optDouble("download_speed", 0) / 1048576, torrent.optInt("connected_seeders"), torrent.optInt("active_peers"));
                    String percent = buffer < 0 ? "—%" : buffer + "%";
                    activity.main.post(() -> { if (activity.active && ticket == activity.generation) { if (activity.stats != null) activity.stats.setText(text); if (activity.bufferBadge != null) { activity.bufferBadge.setText(percent); activity.bufferBadge.setContentDescription("Предбуфер: " + percent); } } });
                } catch (Exception error) { activity.main.post(() -> { if (activity.active && ticket == activity.generation) { if (activity.stats != null) activity.stats.setText("Движок недоступен · открой «Повторить»"); if (activity.bufferBadge != null) activity.bufferBadge.setText("—%"); } }); }
            });
        }
        // Always reposts itself after 4 s while active, whether or not the background fetch has
        // finished.
        activity.main.postDelayed(this, 4000);
    }
}

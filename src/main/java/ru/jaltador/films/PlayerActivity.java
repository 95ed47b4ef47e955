package ru.jaltador.films;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Plays a file of a torrent streamed by the local engine. */
public class PlayerActivity extends LuxActivity {
    boolean active;
    ExoPlayer player;
    long journalAt;
    TextView stats, bufferBadge;
    final ExecutorService io = Executors.newSingleThreadExecutor();
    volatile int generation;
    String hash;
    int index;
    final Handler main = new Handler(Looper.getMainLooper());

    static void $r8$lambda$vl1w3jEPirZj3NYEj7LSpZ57gjs(PlayerActivity activity, long bytes) { throw new UnsupportedOperationException("TODO issue 5"); }
    static void $r8$lambda$jXvERYwX2OiyibQPGa_zLcFJpkw(PlayerActivity activity, HttpURLConnection connection) { throw new UnsupportedOperationException("TODO issue 5"); }
    void save(boolean periodic) { throw new UnsupportedOperationException("TODO issue 5"); }
    void logPlayback(String event) { throw new UnsupportedOperationException("TODO issue 5"); }
    void journal(String event) { throw new UnsupportedOperationException("TODO issue 5"); }
    JSONObject remoteStatus() { throw new UnsupportedOperationException("TODO issue 5"); }
    boolean remotePlaybackStarted() { throw new UnsupportedOperationException("TODO issue 5"); }
    void remoteTimeout(String id) { throw new UnsupportedOperationException("TODO issue 5"); }
    void remoteReleaseForReplacement() { throw new UnsupportedOperationException("TODO issue 5"); }
    void remoteCommand(String action, JSONObject payload) throws Exception { throw new UnsupportedOperationException("TODO issue 5"); }
    boolean remoteControlReady(String action, JSONObject payload) { throw new UnsupportedOperationException("TODO issue 5"); }
}

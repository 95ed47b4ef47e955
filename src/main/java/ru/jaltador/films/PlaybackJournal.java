/*
 * Records playback events as one JSON object per line in the app's files directory and serves the
 * whole journal over a loopback-only HTTP listener. event() stamps a copy of each payload and
 * hands it to a single writer thread, which appends it to the file. prune() rewrites the file so
 * it keeps only entries from the last 24 hours, up to about the newest 1 MB of text. Appending,
 * pruning and reading all hold the class lock, so a request never reads the file while it is being
 * appended to or rewritten. start() must run before any request can be served, and it creates a
 * new key each time the listener is launched.
 */
package ru.jaltador.films;

import android.content.Context;
import android.os.Debug;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Append-only JSON-lines journal of playback events, pruned to the last 24 hours and about 1 MB,
 * and served as NDJSON to local clients that send the reader's key.
 */
final class PlaybackJournal {
    /**
     * A single thread, so appends happen one at a time and in the order event() queued them.
     */
    static final ExecutorService writer = Executors.newSingleThreadExecutor();
    /**
     * Wall-clock time of the last prune. It starts at 0, so the first event written after launch
     * always prunes.
     */
    static long prunedAt;
    /**
     * Cached PSS value and the elapsedRealtime at which it was taken. They are reused for 30 s so
     * that Debug.getPss is not called for every event.
     */
    private static long memoryKb;
    private static long memoryAt;
    /**
     * Set once the listener is launched, and cleared if the listener fails, so start() can run
     * again.
     */
    static boolean server;
    /**
     * Made at each start of the reader and written to the app's private files, which other apps
     * cannot read; a request must carry it as /events?key=….
     */
    static String key;

    static File file(Context context) {
        return new File(context.getFilesDir(), "playback-events.jsonl");
    }

    /**
     * The payload is copied through its string form, so later changes by the caller do not reach
     * the queued event. A payload that cannot be copied or stamped is dropped without a log entry.
     */
    static void event(Context context, JSONObject payload) {
        Context app = context.getApplicationContext();
        final JSONObject event;
        try {
            event = new JSONObject(payload.toString());
            event.put("at", System.currentTimeMillis());
            event.put("elapsedMs", SystemClock.elapsedRealtime());
        } catch (Exception ignored) {
            return;
        }
        writer.execute(() -> {
            try {
                // The presence of appPssKb only asks for a memory reading. The caller's value is
                // always replaced by the cached PSS in KB.
                if (event.has("appPssKb")) {
                    long elapsed = SystemClock.elapsedRealtime();
                    if (elapsed - memoryAt > 30000L || memoryAt == 0L) {
                        memoryKb = Debug.getPss();
                        memoryAt = elapsed;
                    }
                    event.put("appPssKb", memoryKb);
                }
                synchronized (PlaybackJournal.class) {
                    File journal = file(app);
                    // Prunes when more than an hour has passed since the last prune or the file
                    // exceeds 2 MB, for example on the first event after launch.
                    if (System.currentTimeMillis() - prunedAt > 3600000L || journal.length() > 2097152L) prune(journal);
                    try (FileOutputStream output = new FileOutputStream(journal, true)) {
                        output.write((event.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (Exception e) {
                Log.w("BeaverJournal", e.getClass().getSimpleName());
            }
        });
    }

    /**
     * prunedAt is set before the existence check, so a missing file still postpones the next
     * hourly prune.
     */
    static void prune(File journal) throws Exception {
        prunedAt = System.currentTimeMillis();
        if (!journal.exists()) return;
        ArrayDeque<String> lines = new ArrayDeque<>();
        int chars = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(journal), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                try {
                    // Lines that do not parse are dropped, and so are lines without "at", because
                    // optLong returns 0 for those.
                    if (new JSONObject(line).optLong("at") < prunedAt - 86400000L) continue;
                } catch (Exception ignored) {
                    continue;
                }
                // Lines are counted in characters, not bytes. Once more than 1,048,576 characters
                // are kept, the oldest lines are dropped, and a single longer line empties the
                // window.
                lines.add(line);
                chars += line.length();
                while (chars > 1048576 && !lines.isEmpty()) chars -= lines.removeFirst().length();
            }
        }
        File next = new File(journal.getParentFile(), journal.getName() + ".tmp");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(next), StandardCharsets.UTF_8)) {
            for (String line : lines) out.write(line + "\n");
        }
        // If the rename fails, the temporary file is deleted and the journal stays as it was
        // before the prune.
        if (!next.renameTo(journal)) next.delete();
    }

    static synchronized void start(Context context) {
        // Guard against a second listener, checked under the same static lock that the failure
        // path uses to reset it.
        if (server) return;
        server = true;
        Context app = context.getApplicationContext();
        // Generated on every launch and written to the key file, so an older key stops working
        // after the listener restarts.
        key = UUID.randomUUID().toString();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(app.getFilesDir(), "playback-events.key")), StandardCharsets.UTF_8)) {
            out.write(key);
        } catch (Exception ignored) {
        }
        Thread thread = new Thread(() -> {
            try (ServerSocket listener = new ServerSocket(18109, 2, InetAddress.getByName("127.0.0.1"))) {
                while (true) {
                    try (Socket client = listener.accept()) {
                        // A client that sends nothing times out after 2 s. The exception is
                        // swallowed, and the loop goes back to accept().
                        client.setSoTimeout(2000);
                        BufferedReader input = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                        String request = input.readLine();
                        // Only the exact request line for /events with the key is accepted; headers
                        // are never read.
                        boolean found = ("GET /events?key=" + key + " HTTP/1.1").equals(request) || ("GET /events?key=" + key + " HTTP/1.0").equals(request);
                        byte[] body;
                        synchronized (PlaybackJournal.class) {
                            // Pruning runs on every request, including those rejected with 404.
                            prune(file(app));
                            File journal = file(app);
                            // An accepted request with no journal file still gets 200 with an
                            // empty body.
                            if (found && journal.exists()) {
                                try (FileInputStream journalInput = new FileInputStream(journal);
                                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                                    byte[] buffer = new byte[8192];
                                    int read;
                                    while ((read = journalInput.read(buffer)) != -1) output.write(buffer, 0, read);
                                    body = output.toByteArray();
                                }
                            } else body = (found ? "" : "Not found").getBytes(StandardCharsets.UTF_8);
                        }
                        OutputStream out = client.getOutputStream();
                        // Content-Length comes from the buffered body, so the whole journal is
                        // held in memory before it is sent.
                        out.write(("HTTP/1.1 " + (found ? "200 OK" : "404 Not Found") +
                            "\r\nContent-Type: application/x-ndjson; charset=utf-8" +
                            "\r\nCache-Control: no-store\r\nConnection: close" +
                            "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                        out.write(body);
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
                // Reached when the socket cannot be opened or accept fails, for example when the
                // port is taken. It clears the flag so a later start() can try again.
                synchronized (PlaybackJournal.class) {
                    server = false;
                }
                Log.w("BeaverJournal", "Loopback reader unavailable");
            }
        }, "beaver-journal-reader");
        // A daemon thread, so the endless accept loop does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }
}

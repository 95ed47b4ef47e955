/*
 * Loads poster and background bitmaps into ImageViews through a memory LRU, a small thumbnail LRU,
 * a disk cache of downloaded files and the network. request tags each view with a key and attaches
 * it to one Job per key, so requests for the same image share a single download. Visible work runs
 * on a two-thread foreground pool and prefetch on a one-thread pool, and a queued prefetch job is
 * promoted when a view asks for it. Jobs finish on the main thread, where they update views whose
 * tag still matches, record failures and schedule backoff retries through ArtworkPolicy; a network
 * callback replays the stored bindings when connectivity returns.
 */
package ru.jaltador.films;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class Artwork {
    final Context context;
    final Handler main = new Handler(Looper.getMainLooper());
    final Catalog catalog;
    final File disk;
    /**
     * Visible requests get two threads and prefetch gets its own single thread; both queues are
     * unbounded.
     */
    final ThreadPoolExecutor foreground = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>());
    final ThreadPoolExecutor ahead = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>());
    /**
     * Jobs are keyed by image key; jobs, failures and attempts are updated under synchronized
     * (jobs).
     */
    final Map<String, Job> jobs = new HashMap<>();
    /**
     * failures holds the time of the last failure in ms and attempts the number of consecutive
     * failures per key; both feed ArtworkPolicy.retry.
     */
    final Map<String, Long> failures = new HashMap<>();
    final Map<String, Integer> attempts = new HashMap<>();
    /**
     * Sizes are counted in bitmap allocation bytes; the constructor replaces the 8 MB start value
     * with DeviceBudget.artworkBytes.
     */
    final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        protected int sizeOf(String key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    };
    /**
     * Thumbnails survive pause and stand in while a full bitmap reloads; the constructor resizes
     * this cache to 3 or 8 MB.
     */
    final LruCache<String, Bitmap> thumbnails = new LruCache<String, Bitmap>(2 * 1024 * 1024) {
        protected int sizeOf(String key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    };
    /**
     * Weak keys let views be collected; each entry holds the view's latest request so the network
     * callback can replay it.
     */
    final WeakHashMap<ImageView, Binding> bindings = new WeakHashMap<>();
    final ConnectivityManager connectivity;
    final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        public void onAvailable(Network network) {
            // The callback arrives off the main thread, so its work is posted to main, where views
            // and bindings are used; failures are cleared first so the replayed requests skip
            // backoff.
            main.post(() -> {
                if (closed) return;
                retryFailures();
                if (paused) return;
                // Iterates a copy because request puts into bindings during the loop.
                for (Map.Entry<ImageView, Binding> entry : new ArrayList<>(bindings.entrySet())) {
                    ImageView view = entry.getKey();
                    Binding binding = entry.getValue();
                    if (view != null && view.isAttachedToWindow())
                        request(view, binding.item, binding.changed, binding.bg);
                }
            });
        }
    };
    /**
     * volatile because worker threads check these flags.
     */
    volatile boolean closed;
    volatile boolean paused;

    Artwork(Context context, Catalog catalog) {
        this.context = context.getApplicationContext();
        this.catalog = catalog;
        memory.resize(DeviceBudget.artworkBytes(this.context));
        thumbnails.resize((DeviceBudget.constrained(this.context) ? 3 : 8) * 1024 * 1024);
        disk = new File(context.getCacheDir(), "posters");
        //noinspection ResultOfMethodCallIgnored
        disk.mkdirs();
        connectivity = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // If registration throws, images still load, but nothing reloads them automatically
            // when the network returns.
            connectivity.registerNetworkCallback(
                    new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                    networkCallback);
        } catch (Exception ignored) {
        }
    }

    void pause(boolean on) {
        paused = on;
        if (on) {
            // With paused already set, an empty prefetch window drops every job not yet running;
            // full-size bitmaps are then freed and thumbnails kept.
            prefetch(Collections.emptyList(), 0, 0);
            memory.evictAll();
        }
    }
    void unbind(ImageView view) {
        bindings.remove(view);
        // Clearing the tag makes jobs still in flight skip this view when they finish.
        view.setTag(null);
        view.setImageDrawable(null);
    }

    static String id(JSONObject item, boolean bg) {
        return ArtworkRecord.identity(item) + (bg ? "-background" : "");
    }

    void poster(ImageView view, JSONObject item, Runnable changed) {
        request(view, item, changed, false);
    }

    void background(ImageView view, JSONObject item) {
        request(view, item, null, true);
    }

    byte[] readImage(String url) throws Exception {
        return Net.get(context, url, 4 << 20);
    }

    void request(ImageView view, JSONObject item, Runnable changed, boolean bg) {
        if (closed || paused) return;
        JSONObject source = ArtworkRecord.source(item);
        bindings.put(view, new Binding(source, changed, bg));
        String key = id(source, bg);
        // sameTag tells whether the view already belongs to this key, so whatever placeholder or
        // thumbnail it shows is not swapped out.
        boolean sameTag = key.equals(view.getTag());
        view.setTag(key);
        Bitmap cached = memory.get(key);
        if (cached != null) {
            // The bitmap is set only when the view is not already showing it, which avoids a
            // needless redraw; changed runs on every memory hit.
            if (!(view.getDrawable() instanceof BitmapDrawable) ||
                    ((BitmapDrawable) view.getDrawable()).getBitmap() != cached)
                view.setImageBitmap(cached);
            if (changed != null) changed.run();
            return;
        }
        Bitmap small = bg ? null : thumbnails.get(key);
        // A thumbnail shows at once while the full image loads; without one, posters get the
        // loading placeholder and backgrounds are cleared.
        if (!sameTag || view.getDrawable() == null) {
            if (small != null) view.setImageBitmap(small);
            else view.setImageDrawable(bg ? null : new StolenPoster(context, false));
        }
        synchronized (jobs) {
            Long failedAt = failures.get(key);
            // A key that failed recently waits out its backoff: with attempts at 2 it is retried
            // only 8 s after the last failure. Until then no job starts, and a poster with no
            // thumbnail shows the failed placeholder.
            if (failedAt != null &&
                    !ArtworkPolicy.retry(failedAt,
                            attempts.getOrDefault(key, 1), System.currentTimeMillis())) {
                if (!bg && small == null) view.setImageDrawable(new StolenPoster(context, true));
                return;
            }
            Job job = jobs.get(key);
            if (job == null) {
                job = new Job(key, source, bg, false);
                jobs.put(key, job);
                job.watchers.add(new Observer(view, changed));
                foreground.execute(job);
            } else {
                job.watchers.add(new Observer(view, changed));
                // A prefetch job still waiting on ahead moves to foreground; remove returns false
                // once a worker has taken it, and the job then keeps running where it is.
                if (job.prefetch && !job.running && ahead.getQueue().remove(job)) {
                    job.prefetch = false;
                    foreground.execute(job);
                }
            }
        }
    }

    void prefetch(List<JSONObject> items, int first, int last) {
        if (closed) return;
        HashSet<String> wanted = new HashSet<>();
        // The window is clamped to the list: first -3 and last 50 over 40 items gives 0..40.
        first = Math.max(0, first);
        last = Math.min(items.size(), last);
        for (int index = first; index < last; index++)
            wanted.add(id(items.get(index), false));
        synchronized (jobs) {
            Iterator<Map.Entry<String, Job>> iterator = jobs.entrySet().iterator();
            while (iterator.hasNext()) {
                Job job = iterator.next().getValue();
                // A job not yet running is dropped when paused, or when its key is outside the
                // window and no attached view with a matching tag waits on it; running jobs always
                // finish.
                if (!job.running && (paused || !wanted.contains(job.key) && !job.hasObservers())) {
                    foreground.getQueue().remove(job);
                    ahead.getQueue().remove(job);
                    iterator.remove();
                }
            }
            for (int index = first; !paused && index < last; index++) {
                JSONObject item = ArtworkRecord.source(items.get(index));
                String key = id(item, false);
                // A prefetch is started only for a key that is not in memory, not already pending
                // and past its backoff, and only while fewer than 120 jobs are pending.
                if (memory.get(key) == null && !jobs.containsKey(key) &&
                        (!failures.containsKey(key) ||
                                ArtworkPolicy.retry(failures.get(key),
                                        attempts.getOrDefault(key, 1), System.currentTimeMillis())) &&
                        jobs.size() < 120) {
                    Job job = new Job(key, item, false, true);
                    jobs.put(key, job);
                    ahead.execute(job);
                }
            }
            Log.d("BeaverArtwork", "Prefetch window " + first + ".." + last +
                    " pending=" + jobs.size());
        }
    }

    boolean loadingVisiblePosters() {
        // True while any visible request is running or queued; prefetch work is not counted.
        return foreground.getActiveCount() > 0 || !foreground.getQueue().isEmpty();
    }

    /**
     * Runs the job synchronously on the calling thread; marking it running before it is published
     * keeps prefetch from discarding it.
     */
    void warmPoster(JSONObject item) {
        JSONObject source = ArtworkRecord.source(item);
        String key = id(source, false);
        Job job;
        synchronized (jobs) {
            if (closed || paused || memory.get(key) != null || jobs.containsKey(key)) return;
            Long failedAt = failures.get(key);
            if (failedAt != null) {
                if (!ArtworkPolicy.retry(failedAt,
                        attempts.getOrDefault(key, 1), System.currentTimeMillis())) return;
                // A failure past its backoff is forgotten, so a new failure starts the count again
                // at 1.
                failures.remove(key); attempts.remove(key);
            }
            job = new Job(key, source, false, true);
            job.running = true;
            jobs.put(key, job);
        }
        // With no watchers, needsDecode is false and the job only fills the disk cache; its result
        // is still posted to main.
        job.run();
    }

    final class Job implements Runnable {
        final String key;
        final JSONObject item;
        final boolean bg;
        /**
         * Observers are added under the jobs lock, and needsDecode reads them under the same lock.
         */
        final ArrayList<Observer> watchers = new ArrayList<>();
        boolean prefetch;
        volatile boolean running;

        Job(String key, JSONObject item, boolean bg, boolean prefetch) {
            this.key = key;
            this.item = item;
            this.bg = bg;
            this.prefetch = prefetch;
        }

        boolean hasObservers() {
            for (Observer watcher : watchers) {
                ImageView view = watcher.view.get();
                if (view != null && view.isAttachedToWindow() && key.equals(view.getTag()))
                    return true;
            }
            return false;
        }

        boolean needsDecode() {
            // Decoding is skipped when no attached view shows this key, so prefetch and warm jobs
            // only download to disk.
            synchronized (jobs) { return hasObservers(); }
        }
        public void run() {
            // running is set before the closed check, so from here on prefetch no longer removes
            // this job.
            running = true;
            if (closed) return;
            JSONObject live = null;
            Bitmap decoded = null;
            Exception error = null;
            try {
                // A poster shipped in the assets is used instead of the network copy.
                boolean fromAssets = false;
                if (!bg) {
                    // A poster is first looked up in assets as posters/<catalog_id or hash>.jpg;
                    // finding one skips the network even when nothing needs decoding.
                    String bundled = "posters/" + item.optString("catalog_id",
                            item.optString("hash")) + ".jpg";
                    try (InputStream bundledStream = context.getAssets().open(bundled)) {
                        fromAssets = true;
                        if (needsDecode()) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            decoded = BitmapFactory.decodeStream(bundledStream, null, options);
                        }
                    } catch (IOException ignored) {
                    }
                }
                if (!fromAssets) {
                    String url = item.optString(bg ? "background" : "poster");
                    // An item with no URL but a tmdb field gets one from catalog; the returned
                    // record is merged into item later, on the main thread.
                    if (url.isEmpty() && item.has("tmdb")) {
                        live = bg ? catalog.backdrop(item) : catalog.enrich(item);
                        if (live != null)
                            url = live.optString(bg ? "background" : "poster");
                    }
                    if (url.isEmpty()) throw new IOException("No matching artwork");
                    String resolved = ArtworkPolicy.url(url, bg);
                    // Files are named by the SHA-256 of the resolved URL, so each size variant is
                    // cached separately.
                    File imageFile = new File(disk, digest(resolved) + ".img");
                    if (!imageFile.exists()) {
                        byte[] bytes = readImage(resolved);
                        // Writing to a per-thread temp file and then renaming means readers never
                        // see a partial image; if the rename fails but another thread already
                        // committed the file, that copy is used.
                        File temp = new File(disk,
                                imageFile.getName() + "." + Thread.currentThread().getId() + ".tmp");
                        try (FileOutputStream out = new FileOutputStream(temp)) { out.write(bytes); }
                        if (!temp.renameTo(imageFile)) {
                            //noinspection ResultOfMethodCallIgnored
                            temp.delete();
                            if (!imageFile.exists()) throw new IOException("Image cache commit failed");
                        }
                        // The disk is trimmed only after a new file is written.
                        trimDisk();
                    }
                    if (needsDecode())
                        decoded = decode(imageFile, bg ? 960 : 360, 540);
                }
                if (decoded != null) {
                    if (!bg) {
                        // Thumbnails are at most 112 px wide with the aspect ratio kept, and at
                        // least 1 px high: a 240x360 poster gives 112x168.
                        int thumbWidth = Math.min(112, decoded.getWidth());
                        int thumbHeight = Math.max(1, Math.round(decoded.getHeight() *
                                ((float) thumbWidth / decoded.getWidth())));
                        thumbnails.put(key, Bitmap.createScaledBitmap(decoded,
                                thumbWidth, thumbHeight, true));
                    }
                    memory.put(key, decoded);
                }
            } catch (Exception loadError) {
                error = loadError;
                Log.w("BeaverArtwork", key + ": " + loadError.getClass().getSimpleName() + " "
                        + loadError.getMessage());
            }
            JSONObject enriched = live;
            Bitmap bitmap = decoded;
            Exception failure = error;
            main.post(() -> {
                // After close or pause the result is dropped and only the job entry is removed.
                if (closed || paused) {
                    synchronized (jobs) { jobs.remove(key); }
                    return;
                } synchronized (jobs) {
                    // The entry is removed only while it still maps to this job, so a newer job
                    // for the key stays in place.
                    if (jobs.get(key) == this) jobs.remove(key);
                    if (failure != null) {
                        failures.put(key, System.currentTimeMillis());
                        // attempts counts consecutive failures, and a success clears both records.
                        attempts.put(key, attempts.getOrDefault(key, 0) + 1);
                    } else {
                        failures.remove(key);
                        attempts.remove(key);
                    }
                }
                if (enriched != null) Catalog.merge(item, enriched);
                if (failure != null && !watchers.isEmpty()) {
                    ArrayList<Observer> retry = new ArrayList<>(watchers);
                    // Attached views still tagged with this key are requested again after the
                    // backoff: 2 s after the first failure, 8 s after the second, 30 s after the
                    // third, then 60 s.
                    main.postDelayed(() -> {
                        if (closed || paused) return;
                        for (Observer observer : retry) {
                            ImageView retryView = observer.view.get();
                            if (retryView != null && retryView.isAttachedToWindow() &&
                                    key.equals(retryView.getTag()))
                                request(retryView, item, observer.changed, bg);
                        }
                    }, ArtworkPolicy.delay(attempts.getOrDefault(key, 1)));
                }
                for (Observer observer : new ArrayList<>(watchers)) {
                    ImageView view = observer.view.get();
                    if (view == null || !key.equals(view.getTag())) continue;
                    // Views whose tag has changed are skipped. No bitmap and no failure means the
                    // decode was skipped for lack of an attached view, so an attached view
                    // requests again. Otherwise a poster with no thumbnail gets the failed
                    // placeholder.
                    if (bitmap != null) {
                        view.setImageBitmap(bitmap);
                        if (observer.changed != null) observer.changed.run();
                    } else if (failure == null && view.isAttachedToWindow()) {
                        request(view, item, observer.changed, bg);
                    } else if (!bg && thumbnails.get(key) == null) {
                        view.setImageDrawable(new StolenPoster(context, true));
                    }
                }
            });
        }
    }

    static Bitmap decode(File file, int width, int height) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inPreferredConfig = Bitmap.Config.RGB_565;
        decode.inSampleSize = 1;
        // The sample size doubles while either side is over 1.5 times its target: a 2000x3000 file
        // for 360x540 stops at 4 and decodes to about 500x750.
        while (bounds.outWidth / decode.inSampleSize > width * 1.5 ||
                bounds.outHeight / decode.inSampleSize > height * 1.5)
            decode.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), decode);
        // A file that does not decode is deleted, so the next attempt downloads it again.
        if (bitmap == null) { //noinspection ResultOfMethodCallIgnored
            file.delete(); throw new IOException("Unsupported image"); }
        return bitmap;
    }

    void retryFailures() {
        // Forgets all backoff, so the next requests load at once.
        synchronized (jobs) { failures.clear(); attempts.clear(); }
    }

    static String digest(String url) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8"));
        StringBuilder out = new StringBuilder();
        // Hex encoding of the 32-byte hash gives a 64-character name.
        for (byte b : bytes) out.append(String.format(Locale.US, "%02x", b & 0xff));
        return out.toString();
    }

    /**
     * Synchronized on the instance because workers from both pools may trim at the same time.
     */
    synchronized void trimDisk() {
        File[] files = disk.listFiles();
        if (files == null) return;
        long bytes = 0;
        for (File file : files) bytes += file.length();
        long limit = 32 * 1024 * 1024;
        // Below 32 MB nothing happens; otherwise the oldest .img files by modification time are
        // deleted until the total is under 24 MB, so a 40 MB cache loses just over 16 MB. Temp
        // files count toward the total but are never deleted here.
        if (bytes < limit) return;
        Arrays.sort(files, (left, right) ->
                Long.compare(left.lastModified(), right.lastModified()));
        for (File file : files) {
            if (!file.getName().endsWith(".img")) continue;
            long size = file.length();
            if (file.delete()) bytes -= size;
            if (bytes < limit - 8 * 1024 * 1024) return;
        }
    }

    void close() {
        // closed is set first so workers and posted callbacks stop before the pools and handler
        // are torn down.
        closed = true;
        try {
            connectivity.unregisterNetworkCallback(networkCallback);
        } catch (Exception ignored) {
        }
        bindings.clear();
        foreground.shutdownNow();
        ahead.shutdownNow();
        // Drops pending main-thread results and scheduled backoff retries.
        main.removeCallbacksAndMessages(null);
        synchronized (jobs) {
            jobs.clear();
        }
        memory.evictAll();
        thumbnails.evictAll();
    }

    /**
     * The last request made for a view, which the network callback replays.
     */
    static final class Binding {
        final JSONObject item;
        final Runnable changed;
        final boolean bg;

        Binding(JSONObject item, Runnable changed, boolean bg) {
            this.item = item;
            this.changed = changed;
            this.bg = bg;
        }
    }

    /**
     * Holds the view weakly so a pending job does not keep it alive.
     */
    static final class Observer {
        final WeakReference<ImageView> view;
        final Runnable changed;

        Observer(ImageView view, Runnable changed) {
            this.view = new WeakReference<>(view);
            this.changed = changed;
        }
    }
}

/*
 * Fetches remote bytes and files over TLS built from one trust setup. tls builds a single socket
 * factory from system and bundled roots, and every client here is created from it together with
 * the matching trust field. get tries a direct fetch; when the compatibility setting is on,
 * allow-listed hosts go through a relay, with chunked range requests and then the original address
 * as fallbacks. download streams an update file to disk with size limits and progress callbacks.
 * read and write handle UTF-8 files, and write commits through a temporary file.
 */
package ru.jaltador.films;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.conscrypt.Conscrypt;

/**
 * Has only static members; the clients and TLS objects below are created lazily and then reused
 * for the life of the process.
 */
final class Net {
    /**
     * Shared client for getDirect, built on first use under the class lock; its interceptor
     * reports each request to Diagnostics.
     */
    private static OkHttpClient http;
    private static OkHttpClient accountHttp;
    /**
     * Volatile so a factory cached by one thread is seen by others; tls and trust are written
     * together inside the synchronized tls method, trust first.
     */
    private static volatile SSLSocketFactory tls;
    private static X509TrustManager trust;
    /**
     * Receives the bytes written so far and the maximum passed to download, not the server's
     * content length; an exception thrown here ends the transfer.
     */
    interface DownloadProgress { void update(long bytes, long total) throws IOException; }
    /**
     * Lazily builds a client for account calls that never follows redirects, so a 3xx response
     * reaches the caller. It reuses the shared TLS factory but not the resilient DNS.
     */
    static synchronized OkHttpClient accountClient(Context context) throws Exception {
        if (accountHttp == null) accountHttp = new OkHttpClient.Builder()
            .sslSocketFactory(tls(context), trust).connectTimeout(7, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS).writeTimeout(15, TimeUnit.SECONDS)
            .followRedirects(false).followSslRedirects(false).build(); return accountHttp;
    }
    /**
     * Builds the factory once; if any step throws, tls stays null and the next call repeats the
     * whole build.
     */
    private static synchronized SSLSocketFactory tls(Context context) throws Exception {
        if (tls != null) return tls;
        // Conscrypt is created without its own trust manager, so the keystore assembled below
        // decides which certificates are trusted.
        Provider conscrypt = Conscrypt.newProviderBuilder().provideTrustManager(false).build();
        KeyStore roots = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null streams creates an empty in-memory keystore that the loops below fill.
        roots.load(null, null);
        TrustManagerFactory system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        system.init((KeyStore) null);
        for (TrustManager manager : system.getTrustManagers())
            if (manager instanceof X509TrustManager) {
                // Each accepted system issuer is copied in under a "system-" alias numbered from
                // zero.
                int k = 0;
                for (X509Certificate certificate : ((X509TrustManager) manager).getAcceptedIssuers())
                    roots.setCertificateEntry("system-" + k++, certificate);
            }
        int bundled = 0;
        try (InputStream input = context.getAssets().open("cacert.pem")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] bytes = new byte[8192];
            for (int count; (count = input.read(bytes)) != -1;) buffer.write(bytes, 0, count);
            // The lazy match makes each match span exactly one PEM block; text between blocks is
            // ignored.
            Matcher matcher = Pattern.compile(
                    "-----BEGIN CERTIFICATE-----[\\s\\S]+?-----END CERTIFICATE-----"
            ).matcher(buffer.toString("US-ASCII"));
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            while (matcher.find()) {
                Certificate certificate = factory.generateCertificate(
                    new ByteArrayInputStream(matcher.group().getBytes("US-ASCII")));
                roots.setCertificateEntry("mozilla-" + bundled++, certificate);
            }
            // Fewer than 100 parsed certificates aborts the setup, so no context is built from a
            // partial bundle.
            if (bundled < 100) throw new java.io.IOException("Incomplete certificate bundle: " + bundled);
            Log.i("BeaverTLS", "Imported CA certificates: " + bundled);
        }
        TrustManagerFactory manager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // trust is the first manager of the same array passed to the SSL context below, so the
        // checks OkHttp runs match the socket's own.
        manager.init(roots); trust = (X509TrustManager) manager.getTrustManagers()[0];
        // Position 1 makes Conscrypt the preferred provider for the whole process, not only for
        // this context.
        Security.insertProviderAt(conscrypt, 1);
        SSLContext sslContext = SSLContext.getInstance("TLS", conscrypt);
        sslContext.init(null, manager.getTrustManagers(), null); tls = sslContext.getSocketFactory(); return tls;
    }
    /**
     * Exact host matches plus three domain suffixes; the leading dot means the bare suffix domain
     * itself is not matched. A malformed URL yields false.
     */
    static boolean relayAllowed(String value) { try {
        String host = new URL(value).getHost().toLowerCase(Locale.ROOT);
        return host.equals("www.themoviedb.org") || host.equals("image.tmdb.org")
            || host.equals("media.themoviedb.org") || host.equals("v3-cinemeta.strem.io")
            || host.equals("images.metahub.space") || host.equals("rutor.info")
            || host.equals("rutor.is") || host.equals("releases.yourok.ru")
            || host.endsWith(".fastpic.org") || host.endsWith(".fastpic.ru") || host.endsWith(".imageban.ru");
    } catch (Exception ignored) { return false; } }
    /**
     * The whole original URL becomes one encoded query parameter, so its own query string survives
     * the relay.
     */
    static String relayUrl(String value) throws Exception {
        return "https://media-hub.example/api/relay?url=" + URLEncoder.encode(value, "UTF-8");
    }
    /**
     * An interrupted thread always counts as cancelled; otherwise only an InterruptedIOException
     * that is neither a SocketTimeoutException nor carries the message "timeout" does, so timeouts
     * remain eligible for fallbacks.
     */
    static boolean cancelled(Exception error) {
        return Thread.currentThread().isInterrupted() || error instanceof InterruptedIOException
            && !(error instanceof SocketTimeoutException) && !"timeout".equals(error.getMessage());
    }
    static byte[] get(Context context, String value, int maximum) throws Exception {
        boolean networkCompat = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getBoolean("network_compat", false);
        // With the setting on, an address on an allow-listed host becomes relayUrl(value); with it
        // off, or for any other host, value is requested unchanged.
        String requested = networkCompat && relayAllowed(value) ? relayUrl(value) : value;
        try { return getDirect(context, requested, maximum); }
        catch (Exception primaryError) {
            // Cancellation propagates at once so no fallback request starts after the caller gave
            // up.
            if (cancelled(primaryError)) throw primaryError;
            Diagnostics.record(context, "http_body_error", new URL(requested).getHost()
                + ": " + primaryError.getClass().getSimpleName());
            // Only a request that went to the relay gets the ranged retry, since getRanged rejects
            // any other host.
            if (networkCompat && new URL(requested).getHost().equals("media-hub.example")) try {
                return getRanged(context, requested, maximum);
            } catch (Exception rangeError) {
                if (cancelled(rangeError)) throw rangeError;
                Diagnostics.record(context, "range_recovery_failed",
                    rangeError.getClass().getSimpleName() + ": " + rangeError.getMessage());
            }
            // Last resort for a relayed request: the original address; its failure propagates
            // instead of primaryError.
            if (!requested.equals(value)) return getDirect(context, value, maximum);
            throw primaryError;
        }
    }
    /**
     * Rebuilds a response from Range requests of at most 8192 bytes against the relay. It uses a
     * fresh HTTP/1.1 client per call and learns the total size from the first answer.
     */
    static byte[] getRanged(Context context, String value, int maximum) throws Exception {
        URL target = new URL(value);
        if (!target.getProtocol().equals("https") || !target.getHost().equals("media-hub.example"))
            throw new java.io.IOException("Invalid reserve address");
        SSLSocketFactory socketFactory = tls(context);
        OkHttpClient reserve = new OkHttpClient.Builder().sslSocketFactory(socketFactory, trust)
            .dns(new ResilientDns(context, socketFactory, trust))
            .protocols(Collections.singletonList(Protocol.HTTP_1_1))
            // No idle connections are kept between chunk requests.
            .connectionPool(new ConnectionPool(0, 1, TimeUnit.SECONDS))
            .connectTimeout(7, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build();
        ByteArrayOutputStream complete = new ByteArrayOutputStream();
        int expected = -1;
        int requests = 0;
        // expected stays -1 until the first answer sets it from Content-Range or from the length
        // of a plain 200 body.
        while (expected < 0 || complete.size() < expected) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("interrupted");
            int start = complete.size();
            // Inclusive end, so each request asks for at most 8192 bytes. Example: a 20000-byte
            // body takes bytes=0-8191, 8192-16383 and 16384-24575, the last answered with 3616
            // bytes.
            int end = start + 8191;
            byte[] part = null;
            for (int attempt = 0; attempt < 2; attempt++) {
                try (Response response = reserve.newCall(new Request.Builder().url(value)
                    .header("Range", "bytes=" + start + "-" + end)
                    .header("Accept-Encoding", "identity").header("Connection", "close")
                    .header("User-Agent", "BeaverFilms/2.3").build()).execute()) {
                    requests++;
                    if (!response.isSuccessful() || response.body() == null)
                        throw new java.io.IOException("HTTP " + response.code());
                    String range = response.header("Content-Range", "");
                    if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                        Matcher matcher = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)")
                            .matcher(range);
                        // The returned range must start exactly where the buffer ends, or the
                        // pieces would be misaligned.
                        if (!matcher.matches() || Integer.parseInt(matcher.group(1)) != start)
                            throw new java.io.IOException("Invalid byte range");
                        int size = Integer.parseInt(matcher.group(3));
                        // The total must fit both the caller's maximum and 3145728 bytes, and must
                        // not change between chunks.
                        if (size < 1 || size > Math.min(maximum, 3145728)
                            || expected >= 0 && expected != size)
                            throw new java.io.IOException("Invalid reserve size");
                        expected = size;
                    } else if (start != 0 || response.body().contentLength() > 8192) {
                        throw new java.io.IOException("Source does not support ranges");
                    }
                    ByteArrayOutputStream current = new ByteArrayOutputStream();
                    try (InputStream input = response.body().byteStream()) {
                        byte[] chunk = new byte[4096]; for (int count;
                            (count = input.read(chunk)) != -1;)
                            if (current.size() + count <= 8192) current.write(chunk, 0, count);
                        else throw new java.io.IOException("Oversized reserve chunk");
                    }
                    part = current.toByteArray();
                    // A plain 200 answer carries the whole (small) body, so its length is the total size.
                    if (part.length == 0
                        || response.code() == HttpURLConnection.HTTP_PARTIAL
                            && part.length != Math.min(8192, expected - start))
                        throw new java.io.IOException("Truncated reserve chunk");
                    // A 200 answer sets expected to its own length, so the loop ends after this
                    // single request.
                    if (response.code() == HttpURLConnection.HTTP_OK) expected = part.length;
                    break;
                } catch (Exception error) {
                    // Each chunk gets one retry unless the call was cancelled.
                    if (cancelled(error) || attempt == 1) throw error;
                }
            }
            // part is set here, because a second failed attempt rethrows before reaching this
            // line.
            complete.write(part);
            if (complete.size() > maximum) throw new java.io.IOException("Reserve response too large");
        }
        Diagnostics.record(context, "range_recovery_ready",
            "bytes=" + complete.size() + " requests=" + requests);
        return complete.toByteArray();
    }
    /**
     * Fetches value in one request with the shared client, sends the catalog endpoint through
     * CatalogTransport, and caps the (possibly gunzipped) body at maximum bytes.
     */
    static byte[] getDirect(Context context, String value, int maximum) throws Exception {
        URL target = new URL(value);
        long startedAt = SystemClock.elapsedRealtime();
        Log.i("BeaverNet", "start " + target.getHost() + target.getPath());
        // Plain http is allowed for one release host only; everything else must use https.
        if (!"https".equals(target.getProtocol())
            && !("http".equals(target.getProtocol()) && "releases.yourok.ru".equals(target.getHost())))
            throw new java.io.IOException("Требуется HTTPS");
        SSLSocketFactory factory = tls(context);
        OkHttpClient client;
        // Creating the client under the class lock lets concurrent callers share one client and
        // its connection pool.
        synchronized (Net.class) {
            if (http == null) {
                http = new OkHttpClient.Builder().sslSocketFactory(factory, trust)
                    .dns(new ResilientDns(context, factory, trust))
                    .addInterceptor(chain -> {
                        // Logs each call's URL, start time and status, or -1 with the error, then
                        // rethrows so callers still see the failure.
                        long started = System.currentTimeMillis();
                        try {
                            Response response = chain.proceed(chain.request());
                            Diagnostics.network(context, chain.request().url().toString(), started,
                                response.code(), null);
                            return response;
                        } catch (java.io.IOException error) {
                            Diagnostics.network(context, chain.request().url().toString(), started, -1, error);
                            throw error;
                        }
                    })
                    .connectTimeout(7, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build();
            }
            client = http;
        }
        if (target.getHost().equals("catalog.service.example") && target.getPath().equals("/api/catalog")) {
            // The catalog endpoint is handed to CatalogTransport with two values derived from the
            // shared client and a callback that records each connection retry.
            byte[] data = CatalogTransport.get(CatalogTransport.primary(client), CatalogTransport.fresh(client),
                new Request.Builder().url(value).header("User-Agent", "BeaverFilms/2.0").build(), maximum,
                error -> Diagnostics.record(context, "catalog_connection_retry",
                    error.getClass().getSimpleName()));
            Diagnostics.record(context, "http_body_ready", target.getHost() + target.getPath()
                + " bytes=" + data.length + " totalMs=" + (SystemClock.elapsedRealtime() - startedAt));
            return data;
        }
        try (Response response = client.newCall(new Request.Builder().url(value)
            .header("User-Agent", "BeaverFilms/2.0").build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) throw new java.io.IOException("HTTP " + response.code());
            // A pushback capacity of 2 lets both peeked bytes be returned to the stream.
            try (PushbackInputStream probe = new PushbackInputStream(response.body().byteStream(), 2)) {
                // Bodies starting with the gzip magic bytes are decompressed.
                int first = probe.read(); int second = probe.read();
                // Unreading second before first restores the original order; for an empty or
                // one-byte body only the bytes actually read are pushed back.
                if (second >= 0) probe.unread(second); if (first >= 0) probe.unread(first);
                InputStream raw = first == 0x1f && second == 0x8b ? new GZIPInputStream(probe) : probe;
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192]; int total = 0;
                for (int count; (count = raw.read(buffer)) != -1;) {
                    // The limit counts decompressed bytes, so a small gzip body cannot expand past
                    // maximum.
                    total += count; if (total > maximum) throw new java.io.IOException("Response too large");
                    output.write(buffer, 0, count);
                }
                Diagnostics.record(context, "http_body_ready", target.getHost() + target.getPath()
                + " bytes=" + total + " totalMs=" + (SystemClock.elapsedRealtime() - startedAt));
                return output.toByteArray();
            }
        }
    }
    /**
     * Decodes the body as UTF-8 with a cap of 12 * 1024 * 1024 bytes, through the same relay and
     * fallback logic as get.
     */
    static String text(Context context, String value) throws Exception { return new String(get(context, value, 12 * 1024 * 1024), "UTF-8"); }
    /**
     * Uses its own client with longer timeouts and writes straight into target rather than memory.
     */
    static void download(Context context, String value, File target, long maximum, DownloadProgress progress) throws Exception {
        SSLSocketFactory updateTls = tls(context);
        Response response = new OkHttpClient.Builder()
            .sslSocketFactory(updateTls, trust)
            .dns(new ResilientDns(context, updateTls, trust)).connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS).build()
            .newCall(new Request.Builder().url(value).header("User-Agent", "BeaverFilms/2.1").build()).execute();
        try (Response active = response) {
            // Checks the final request after any redirects: it must be HTTPS on the relay host
            // used by relayUrl, so a redirect elsewhere fails the download.
            if (!active.isSuccessful() || active.body() == null || !active.request().url().isHttps()
                    || !active.request().url().host().equals("media-hub.example"))
                throw new java.io.IOException("Не удалось скачать обновление");
            // An unknown length of -1 passes this check; the loop below still enforces maximum
            // while streaming.
            if (active.body().contentLength() > maximum)
                throw new java.io.IOException("APK больше ожидаемого размера");
            long total = 0, reported = 0;
            try (InputStream input = active.body().byteStream();
                 FileOutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[65536]; for (int count; (count = input.read(buffer)) != -1;) {
                    total += count;
                    if (total > maximum) throw new java.io.IOException("APK больше ожидаемого размера");
                    output.write(buffer, 0, count);
                    // Progress fires after each further 262144 bytes, or when exactly maximum
                    // bytes have arrived.
                    if (total - reported >= 262144 || total == maximum) { reported = total; progress.update(total, maximum); }
                }
            }
        }
    }
    /**
     * Reads the whole file into memory and decodes it as UTF-8.
     */
    static String read(File file) throws java.io.IOException {
        try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; for (int count; (count = input.read(buffer)) != -1;) output.write(buffer, 0, count);
            return output.toString("UTF-8");
        }
    }
    /**
     * Static synchronized, so two writes from this class never share the temporary file at once;
     * target only changes through the rename, so a failed write leaves its old content in place.
     */
    static synchronized void write(File target, String value) throws java.io.IOException {
        File temporary = new File(target.getParentFile(), target.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) { output.write(value.getBytes("UTF-8")); }
        // On a failed rename the temporary file is removed before the error is reported.
        if (!temporary.renameTo(target)) { temporary.delete(); throw new java.io.IOException("Cannot commit metadata cache"); }
    }
}

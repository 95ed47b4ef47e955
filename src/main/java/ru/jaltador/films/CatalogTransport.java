/*
 * Fetches catalog bytes over OkHttp with a size cap and at most one retry. get tries the quick
 * client first. On a retryable failure it calls Retry.started and repeats the request on the fresh
 * client. primary and fresh build those clients from one base with short timeouts. Rejected marks
 * HTTP failures and oversized bodies, and neither is retried.
 */
package ru.jaltador.films;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

final class CatalogTransport {
    interface Retry {
        void started(IOException error);
    }

    static final class Rejected extends IOException {
        Rejected(String message) {
            super(message);
        }
    }

    static byte[] get(OkHttpClient quickClient, OkHttpClient freshClient, Request request,
                             int limit, Retry retry) throws IOException {
        if (!request.method().equals("GET")) throw new IOException("Catalog requires GET");
        for (int attempt = 0; attempt < 2; attempt++) {
            // Checked before each attempt and each read so an interrupted worker stops promptly
            // with InterruptedIOException.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("interrupted");
            try (Response response = (attempt == 0 ? quickClient : freshClient)
                    .newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null)
                    throw new Rejected("HTTP " + response.code());
                // Content-Length is -1 when unknown, so this rejects only declared sizes. The read
                // loop enforces the cap on actual bytes; e.g. 900 buffered plus a 200-byte read
                // breaks a 1000 limit.
                if (response.body().contentLength() > limit) throw new Rejected("Response too large");
                try (InputStream input = response.body().byteStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = input.read(buffer)) != -1;) {
                        if (Thread.currentThread().isInterrupted())
                            throw new InterruptedIOException("interrupted");
                        if (output.size() + read > limit) throw new Rejected("Response too large");
                        output.write(buffer, 0, read);
                    }
                    return output.toByteArray();
                }
            } catch (IOException error) {
                // A retry happens only after the first attempt, for errors other than Rejected,
                // with the thread not interrupted. An InterruptedIOException qualifies only if it
                // is a SocketTimeoutException or carries the message "timeout".
                if (attempt == 1 || error instanceof Rejected || Thread.currentThread().isInterrupted()
                        || error instanceof InterruptedIOException
                        && (!(error instanceof SocketTimeoutException)
                        && !("timeout".equals(error.getMessage()))))
                    throw error;
                retry.started(error);
            }
        }
        throw new IOException("Catalog unavailable");
    }

    static OkHttpClient primary(OkHttpClient base) {
        return base.newBuilder().connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(4, TimeUnit.SECONDS).callTimeout(5, TimeUnit.SECONDS).build();
    }

    static OkHttpClient fresh(OkHttpClient base) {
        // HTTP/1.1 and a pool that keeps no idle connections make the retry open a new connection
        // instead of reusing one from base's pool.
        return primary(base).newBuilder().protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .connectionPool(new ConnectionPool(0, 1, TimeUnit.SECONDS)).build();
    }
}

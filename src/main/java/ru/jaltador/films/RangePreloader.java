/*
 * Downloads a byte range of a URL, throwing the bytes away and reporting each chunk's size to a
 * progress callback, and re-requests from where it stopped until the range is complete or an
 * overall deadline passes. Each attempt's connection is handed to the listener and replaced with
 * null once it closes, so a caller can see or close the live connection. Cancellation through the
 * active supplier or a thread interrupt is checked around every network step and ends the load
 * with InterruptedIOException.
 */
package ru.jaltador.films;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

final class RangePreloader {
    static void load(String url, long start, long length, long deadlineMs, int readTimeoutMs,
                     BooleanSupplier active, LongConsumer progress,
                     Consumer<HttpURLConnection> connectionListener) throws Exception {
        if (length <= 0) return;
        // The deadline uses nanoTime, so wall-clock changes do not shift it; done counts bytes
        // received across all attempts.
        long deadline = System.nanoTime() + deadlineMs * 1_000_000L, done = 0;
        byte[] buffer = new byte[32 * 1024];
        while (done < length) {
            check(active);
            // Whole milliseconds left before the deadline; both timeouts of this attempt are
            // capped by it.
            long left = (deadline - System.nanoTime()) / 1_000_000L;
            if (left <= 0) throw new SocketTimeoutException("Не удалось заполнить буфер: пиры не передают данные");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connectionListener.accept(connection);
            try {
                // Clamped to at least 1 ms because a timeout of 0 means wait forever in
                // HttpURLConnection.
                connection.setConnectTimeout((int) Math.min(2500, Math.max(1, left)));
                connection.setReadTimeout((int) Math.min(readTimeoutMs, Math.max(1, left)));
                long position = start + done;
                // Resumes after bytes already received, e.g. start=1000, length=500, done=200 asks
                // for "bytes=1200-1499".
                connection.setRequestProperty("Range",
                        "bytes=" + position + "-" + (start + length - 1));
                int code = connection.getResponseCode();
                // A plain 200 is accepted only when the request starts at byte 0, since a full
                // body then begins at the requested offset.
                if (code != HttpURLConnection.HTTP_PARTIAL && (code != HttpURLConnection.HTTP_OK || position != 0))
                    throw new IOException("Предбуфер: HTTP " + code);
                if (code == HttpURLConnection.HTTP_PARTIAL) {
                    String responseRange = connection.getHeaderField("Content-Range");
                    // The returned range must begin at the requested position, or the counted
                    // bytes would not line up.
                    if (responseRange == null || !responseRange.startsWith("bytes " + position + "-"))
                        throw new IOException("Предбуфер: неверный диапазон ответа");
                }
                try (InputStream in = connection.getInputStream()) {
                    while (done < length) {
                        check(active);
                        if (System.nanoTime() >= deadline)
                            throw new SocketTimeoutException("Истекло время заполнения буфера");
                        // The read is capped at the bytes still wanted, so done never exceeds
                        // length.
                        int n = in.read(buffer, 0, (int) Math.min(buffer.length, length - done));
                        if (n < 0) throw new EOFException("Предбуфер загружен не полностью");
                        // Re-checked after the blocking read so bytes arriving after cancellation
                        // are not counted.
                        check(active);
                        done += n;
                        progress.accept(n);
                    }
                }
            } catch (SocketTimeoutException | EOFException e) {
                // Timeouts and early end of stream are retried after a 100 ms pause while time
                // remains; other errors propagate.
                check(active);
                if (System.nanoTime() >= deadline) throw e;
                Thread.sleep(100);
            } finally {
                connection.disconnect();
                // Cleared after disconnect so the listener never holds a closed connection.
                connectionListener.accept(null);
            }
        }
    }

    private static void check(BooleanSupplier active) throws InterruptedIOException {
        if (!active.getAsBoolean() || Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Подготовка отменена");
    }
}

/*
 * Exercises RangePreloader.load against an in-process HttpServer whose one handler answers each
 * Range request with zero bytes and a Content-Range header. The handler records every Range header
 * in ranges, so tests can assert which byte windows were asked for and in what order. Three
 * fields, changed by a test before it calls load, shape the replies: chunk caps each body, status
 * replaces 206, and shift moves the answered start. A fresh server is started before each test and
 * stopped after it.
 */
package ru.jaltador.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Prebuffer reads over Range requests from a small local server made for each test. */
public class RangePreloaderTest {
    HttpServer server;
    /**
     * Filled by the server's handler and read by the test after load returns.
     */
    final List<String> ranges = new ArrayList<>();
    /**
     * Defaults are at most 1 << 20 = 1048576 bytes per reply, a proper 206 status and no shift.
     */
    int chunk = 1 << 20, status = 206, shift;

    @Before public void start() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            Matcher wanted = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(range);
            // matches() must run before group() can be read. Its result is not checked, so every
            // request here is expected to send a closed bytes=a-b range.
            wanted.matches();
            // For bytes=5-29 with chunk 10 and no shift: from = 5 and to = min(29, 5 + 10 - 1) =
            // 14, giving a ten-byte reply.
            long from = Long.parseLong(wanted.group(1)) + shift, to = Math.min(Long.parseLong(wanted.group(2)), from + chunk - 1);
            // The total length is fixed at 1000 whatever the request.
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/1000");
            exchange.sendResponseHeaders(status, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) { out.write(new byte[(int) (to - from + 1)]); }
        });
        server.start();
    }

    @After public void stop() { server.stop(0); }

    String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream"; }

    @Test public void shortBodiesResumeFromTheNextByte() throws Exception {
        chunk = 10;
        AtomicLong total = new AtomicLong();
        List<Object> connections = new ArrayList<>();
        // Asks for 25 bytes from offset 5, ending at 29. Each short reply makes load ask again
        // from the byte after the last one received.
        RangePreloader.load(url(), 5, 25, 5_000, 1_000, () -> true, total::addAndGet, connections::add);
        // The replies cover 5-14, 15-24 and 25-29, so the third request is the last and 10 + 10 +
        // 5 = 25 bytes are counted.
        assertEquals(List.of("bytes=5-29", "bytes=15-29", "bytes=25-29"), ranges);
        assertEquals(25, total.get());
        // There are six callbacks for three requests: the first value reported is non-null and the
        // second is null.
        assertEquals(6, connections.size());
        assertTrue(connections.get(0) != null && connections.get(1) == null);
    }

    @Test public void wrongAnswersCancellationAndTheDeadlineStopTheLoad() throws Exception {
        status = 200;
        // A 200 answer to a request that starts past 0 fails with this message.
        assertEquals("Предбуфер: HTTP 200", assertThrows(IOException.class,
                () -> RangePreloader.load(url(), 5, 25, 5_000, 1_000, () -> true, n -> {}, c -> {})).getMessage());
        RangePreloader.load(url(), 0, 25, 5_000, 1_000, () -> true, n -> {}, c -> {}); // a whole body is fine from 0
        status = 206;
        // Replies now start one byte after the requested start, which load rejects.
        shift = 1;
        assertEquals("Предбуфер: неверный диапазон ответа", assertThrows(IOException.class,
                () -> RangePreloader.load(url(), 5, 25, 5_000, 1_000, () -> true, n -> {}, c -> {})).getMessage());
        int requests = ranges.size();
        // A false cancellation check and a zero fourth argument both fail before any request is
        // sent, as the unchanged ranges size shows.
        assertThrows(InterruptedIOException.class, () -> RangePreloader.load(url(), 0, 25, 5_000, 1_000, () -> false, n -> {}, c -> {}));
        assertThrows(SocketTimeoutException.class, () -> RangePreloader.load(url(), 0, 25, 0, 1_000, () -> true, n -> {}, c -> {}));
        assertEquals(requests, ranges.size());
    }
}

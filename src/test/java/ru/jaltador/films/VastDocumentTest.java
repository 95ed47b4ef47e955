/*
 * Tests VastDocument by building small VAST 4.0 documents as UTF-8 bytes and checking what parse
 * and pod return or throw. The helpers nest strings: file makes one MediaFile, inline wraps files
 * in an InLine ad with fixed impression, error and tracking URLs, and vast wraps ads in the root
 * element. The tests cover media choice, tracker filtering, wrappers, pod ordering and refused
 * input.
 */
package ru.jaltador.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class VastDocumentTest {
    /**
     * The byte order mark before the XML declaration means every parse in these tests also has to
     * get past a leading BOM.
     */
    static byte[] vast(String ads) {
        return ("\uFEFF<?xml version=\"1.0\"?><VAST version=\"4.0\">" + ads + "</VAST>").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * An empty sequence leaves out the sequence attribute, so the ad id is just "a" and the
     * impression URL ends in "seq=".
     */
    static String inline(String sequence, String files) {
        return "<Ad id=\"a" + sequence + "\"" + (sequence.isEmpty() ? "" : " sequence=\"" + sequence + "\"") + "><InLine>"
                + "<Impression><![CDATA[ https://t.example/imp?seq=" + sequence + " ]]></Impression>"
                + "<Impression>http://t.example/plain</Impression><Error>https://t.example/e?c=[ERRORCODE]</Error>"
                + "<Creatives><Creative><Linear><TrackingEvents>"
                + "<Tracking event=\"start\">https://t.example/start</Tracking>"
                + "<Tracking event=\"complete\">https://127.0.0.1/complete</Tracking>"
                + "</TrackingEvents><MediaFiles>" + files + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad>";
    }

    /**
     * A null bitrate or api leaves that attribute out, which is how the tests build media files
     * with no bitrate at all.
     */
    static String file(String type, String bitrate, String api, String url) {
        return "<MediaFile delivery=\"progressive\" type=\"" + type + "\"" + (bitrate == null ? "" : " bitrate=\"" + bitrate + "\"")
                + (api == null ? "" : " apiFramework=\"" + api + "\"") + "><![CDATA[" + url + "]]></MediaFile>";
    }

    @Test public void inlineAdTakesTheSecureMp4NearestTo1500kbpsAndSecureTrackers() throws Exception {
        // Trace with a target of 1500: the http and VPAID files and the webm are never chosen, 600
        // is 900 away, 2100 is 600 away, and "fast" taken as 1000 is 500 away, so it wins.
        VastDocument.Plan plan = VastDocument.parse(vast(inline("", file("video/mp4", "600", null, "https://c.example/600.mp4")
                + file("video/mp4", "1500", null, "http://c.example/1500.mp4")
                + file("video/mp4", "1500", "VPAID", "https://c.example/vpaid.mp4")
                + file("video/webm", "1500", null, "https://c.example/1500.webm")
                + file("VIDEO/MP4", "2100", null, "https://c.example/2100.mp4")
                + file("video/mp4", "fast", null, "https://c.example/unknown.mp4"))));
        assertEquals("https://c.example/unknown.mp4", plan.media); // unknown bitrate counts as 1000
        assertEquals("", plan.failure);
        // The CDATA impression is trimmed of its spaces, and the plain http impression is left
        // out.
        assertEquals(List.of("https://t.example/imp?seq="), plan.tracking.get("impression"));
        assertEquals(List.of("https://t.example/e?c=[ERRORCODE]"), plan.tracking.get("error"));
        assertEquals(List.of("https://t.example/start"), plan.tracking.get("start"));
        // The complete tracker points at a loopback address, so it is dropped while start is kept.
        assertFalse(plan.tracking.containsKey("complete"));
    }

    @Test public void wrappersAndAdsWithoutACreative() throws Exception {
        // Spaces around the wrapper URL are trimmed, and a wrapper plan has no media.
        VastDocument.Plan wrapper = VastDocument.parse(vast("<Ad><Wrapper><VASTAdTagURL> https://w.example/next.xml </VASTAdTagURL></Wrapper></Ad>"));
        assertEquals("https://w.example/next.xml", wrapper.wrapper);
        assertEquals("", wrapper.media);
        // A wrapper whose next URL uses http is refused rather than followed.
        assertEquals("unsafe_wrapper", assertThrows(IOException.class, () -> VastDocument.parse(
                vast("<Ad><Wrapper><VASTAdTagURI>http://w.example/next.xml</VASTAdTagURI></Wrapper></Ad>"))).getMessage());
        // A localhost file is the only media here, so the ad has nothing it may play.
        assertEquals("no_linear_tv_creative", assertThrows(IOException.class, () -> VastDocument.parse(
                vast(inline("", file("video/mp4", "1500", null, "https://localhost/a.mp4"))))).getMessage());
        // Without sequences the first ad that can play is chosen.
        assertEquals("https://c.example/b.mp4", VastDocument.pod(vast(inline("", "") + inline("", file("video/mp4", null, null, "https://c.example/b.mp4")))).get(0).media);
    }

    @Test public void podsPlayInSequenceOrderOncePerNumber() throws Exception {
        List<VastDocument.Plan> pod = VastDocument.pod(vast(inline("2", file("video/mp4", null, null, "https://c.example/2.mp4"))
                + inline("", file("video/mp4", null, null, "https://c.example/none.mp4"))
                + inline("1", file("video/mp4", null, null, "https://c.example/1.mp4"))
                + inline("2", file("video/mp4", null, null, "https://c.example/2b.mp4"))));
        // The ad without a sequence is left out, and of the two ads numbered 2 only the earlier
        // one in the document is kept.
        assertEquals(2, pod.size());
        assertEquals("https://c.example/1.mp4", pod.get(0).media);
        assertEquals("https://c.example/2.mp4", pod.get(1).media);
        StringBuilder large = new StringBuilder();
        for (int sequence = 1; sequence <= 17; sequence++) large.append(inline(String.valueOf(sequence), ""));
        // All 17 ads have no media files, so this test expects the size error even when no ad
        // could play.
        assertEquals("ad_pod_too_large", assertThrows(IOException.class, () -> VastDocument.pod(vast(large.toString()))).getMessage());
    }

    @Test public void unsafeOrEmptyDocumentsAreRefused() {
        // A DOCTYPE that declares an entity is refused before any ad is read.
        assertEquals("unsafe_vast_xml", assertThrows(IOException.class, () -> VastDocument.parse(
                "<!doctype VAST [<!ENTITY x \"y\">]><VAST><Ad/></VAST>".getBytes(StandardCharsets.UTF_8))).getMessage());
        // This buffer is one byte over 512 KiB.
        assertEquals("vast_too_large", assertThrows(IOException.class, () -> VastDocument.parse(new byte[512 * 1024 + 1])).getMessage());
        // 0xC3 starts a two-byte UTF-8 sequence that never completes, so the bytes cannot be
        // decoded.
        assertThrows(IOException.class, () -> VastDocument.parse(new byte[] {'<', 'V', (byte) 0xC3, '>'}));
        // A document with no Ad element ends in NoSuchElementException rather than IOException.
        assertThrows(NoSuchElementException.class, () -> VastDocument.parse(vast("<Error>https://t.example/e</Error>")));
        // Bracketed macros such as [ERRORCODE] do not make a URL insecure.
        assertTrue(VastDocument.secureUrl("https://t.example/e?c=[ERRORCODE]&r=[CACHEBUSTING]"));
        // Refused in turn: plain http, a private IPv4 address, IPv6 loopback, a .local name, user
        // info in the URL, an empty host and localhost in upper case.
        for (String url : new String[] {"http://t.example/", "https://10.0.0.1/", "https://[::1]/", "https://tv.local/",
                "https://u:p@t.example/", "https:///path", "https://LOCALHOST/"})
            assertFalse(url, VastDocument.secureUrl(url));
    }
}

/*
 * Pins the link gates with accepted and refused inputs side by side: MagnetRules' topic checks and
 * info-hash output, ReelLink's choice of a Reel in shared text, Net's relay host list and Net's
 * test for cancellation, so a rule that loosens or tightens breaks an assert.
 */
package ru.jaltador.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

import org.junit.Test;

/** Magnets, shared Reel links and the relay allow-list: the gates every added link passes. */
public class LinkRulesTest {
    static final String HEX = "11f6ad8ec52a2984abaafd7c3b516503785c2072";
    static final String BASE32 = "CH3K3DWFFIUYJK5K7V6DWULFAN4FYIDS"; // the same 20 bytes

    @Test public void magnetsNeedOneWellFormedTopic() {
        assertTrue(MagnetRules.valid("magnet:?dn=Film&xt=urn:btih:" + HEX.toUpperCase()));
        assertTrue(MagnetRules.valid("MAGNET:?xt=urn:btih:" + BASE32));
        // One malformed xt does not spoil a link whose other, percent-encoded topic is well
        // formed; the next line refuses the same digest under the prefix 1221.
        assertTrue(MagnetRules.valid("magnet:?xt=urn:btih:bad&xt=urn%3Abtmh%3A1220" + HEX + HEX.substring(0, 24)));
        assertFalse(MagnetRules.valid("magnet:?xt=urn:btmh:1221" + HEX + HEX.substring(0, 24)));
        assertFalse(MagnetRules.valid("magnet:?xt=urn:btih:" + HEX.substring(1)));
        // The topic must be an xt value, and the query must start with "magnet:?".
        assertFalse(MagnetRules.valid("magnet:?dn=urn:btih:" + HEX));
        assertFalse(MagnetRules.valid("magnet:xt=urn:btih:" + HEX));
        assertFalse(MagnetRules.valid("https://x.example/?xt=urn:btih:" + HEX));
        // Refused for its length alone, since its topic is well formed.
        assertFalse(MagnetRules.valid("magnet:?xt=urn:btih:" + HEX + "&tr=" + "a".repeat(32_768)));
        assertFalse(MagnetRules.valid(null));
    }

    @Test public void infoHashGivesLowercaseHexForBothForms() {
        assertEquals(HEX, MagnetRules.infoHash("magnet:?dn=a&xt=urn:btih:" + HEX.toUpperCase() + "&tr=x"));
        assertEquals(HEX, MagnetRules.infoHash("magnet:?xt=urn%3Abtih%3A" + BASE32));
        // Only btih topics yield a hash; a link whose only topic is btmh gives an empty string.
        assertEquals("", MagnetRules.infoHash("magnet:?xt=urn:btmh:1220" + HEX + HEX.substring(0, 24)));
        assertEquals("", MagnetRules.infoHash(null));
    }

    @Test public void reelLinkTakesTheFirstPlainInstagramReel() {
        // Passed over in turn are user info, a port, a host that only starts with instagram.com, a
        // /p/ path and the three-character code; the match ignores host case and loses its query,
        // fragment and surrounding punctuation.
        assertEquals("https://www.instagram.com/reel/AbC_1-x/", ReelLink.extract(
                "Смотри https://user@instagram.com/reel/Zzzzzz https://instagram.com:8443/reel/Yyyyyy "
                        + "https://instagram.com.evil.example/reel/Xxxxxx https://www.instagram.com/p/Wwwwww "
                        + "https://www.instagram.com/reel/Abc "
                        + "(https://M.Instagram.com/reel/AbC_1-x?igsh=q#t)!"));
        assertEquals("https://www.instagram.com/reel/AbCdE/", ReelLink.extract("https://instagram.com/reel/AbCdE/."));
        // Plain http is refused, and so is text padded past a length limit.
        assertEquals("", ReelLink.extract("http://instagram.com/reel/AbCdE"));
        assertEquals("", ReelLink.extract("https://instagram.com/reel/AbCdE " + " ".repeat(16000)));
        assertEquals("", ReelLink.extract(null));
    }

    @Test public void relayTakesOnlyListedHostsAndSubdomainsOfTheSuffixes() {
        // Host case is ignored; rutor.info is listed as an exact host and fastpic.org only as a
        // suffix, so the bare fastpic.org fails.
        assertTrue(Net.relayAllowed("https://IMAGE.TMDB.ORG/t/p/w342/a.jpg"));
        assertTrue(Net.relayAllowed("http://rutor.info/torrent/1"));
        assertTrue(Net.relayAllowed("https://i1.fastpic.org/big/a.jpg"));
        assertFalse(Net.relayAllowed("https://fastpic.org/a.jpg"));
        // A match needs a dot boundary and must end the host.
        assertFalse(Net.relayAllowed("https://evilrutor.info/"));
        assertFalse(Net.relayAllowed("https://rutor.info.evil.example/"));
        assertFalse(Net.relayAllowed("not a url"));
    }

    @Test public void onlyInterruptionsThatAreNotTimeoutsCancel() {
        assertTrue(Net.cancelled(new InterruptedIOException("interrupted")));
        // The message decides, so "timeout" is not a cancellation, and neither is
        // SocketTimeoutException.
        assertFalse(Net.cancelled(new InterruptedIOException("timeout")));
        assertFalse(Net.cancelled(new SocketTimeoutException("read")));
        assertFalse(Net.cancelled(new IOException("reset")));
        Thread.currentThread().interrupt();
        try {
            assertTrue(Net.cancelled(new IOException("reset")));
        } finally {
            // Clears the interrupt flag so it does not leak into later tests on this thread.
            Thread.interrupted();
        }
    }
}

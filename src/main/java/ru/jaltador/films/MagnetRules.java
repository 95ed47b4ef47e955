/*
 * Checks whether a string is a magnet link with a usable BitTorrent exact-topic parameter and
 * extracts a lowercase hex info hash from it. Both methods catch all exceptions and then return
 * false or "", so callers never see parse errors.
 */
package ru.jaltador.films;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Locale;

public final class MagnetRules {
    private MagnetRules() {}

    public static boolean valid(String link) {
        // Null input and links longer than 32768 characters are rejected before any parsing.
        if (link == null || link.length() > 32_768) return false;
        try {
            // A URISyntaxException from malformed input is caught below and yields false.
            if (!"magnet".equalsIgnoreCase(new URI(link).getScheme())) return false;
            String query = link.substring(link.indexOf(':') + 1);
            // The text after the first colon must begin with "?", so only the "magnet:?…" form
            // passes.
            if (!query.startsWith("?")) return false;
            for (String part : query.substring(1).split("&")) {
                int equal = part.indexOf('=');
                // Parameters without "=" or not named exactly xt are skipped; the first xt that
                // matches either pattern accepts the link.
                if (equal < 0 || !"xt".equals(part.substring(0, equal))) continue;
                String urn = URLDecoder.decode(part.substring(equal + 1), "UTF-8").toLowerCase(Locale.ROOT);
                // The value is lowercased first, so uppercase hex and base32 are accepted too: 40
                // hex digits or 32 base32 characters, or below, a btmh value with a fixed 1220
                // prefix and 64 hex digits.
                if (urn.matches("urn:btih:([a-f0-9]{40}|[a-z2-7]{32})")) return true;
                if (urn.matches("urn:btmh:1220[a-f0-9]{64}")) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Unlike valid, no scheme or length check is made, and btmh links give "". Without a "?",
     * indexOf returns -1, so the whole link is split.
     */
    static String infoHash(String link) {
        if (link == null) return "";
        try {
            for (String part : link.substring(link.indexOf('?') + 1).split("&")) {
                // Only parameters starting with exactly lowercase "xt=" are read.
                if (!part.startsWith("xt=")) continue;
                String urn = URLDecoder.decode(part.substring(3), "UTF-8").toLowerCase(Locale.ROOT);
                if (urn.matches("urn:btih:[a-f0-9]{40}")) return urn.substring(9);
                if (urn.matches("urn:btih:[a-z2-7]{32}")) {
                    String value = urn.substring(9);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // Base32 decoding: each character adds 5 bits, and each full byte is emitted
                    // from the top of the pending bits. 32 characters give 160 bits, or 20 bytes,
                    // which become 40 hex digits like the hex form. Bits shifted out of the int
                    // are never needed, since at most 12 pending bits are read.
                    int buffer = 0, bits = 0;
                    for (char c : value.toCharArray()) {
                        buffer = buffer << 5 | "abcdefghijklmnopqrstuvwxyz234567".indexOf(c);
                        bits += 5;
                        if (bits >= 8) {
                            bits -= 8;
                            out.write((buffer >> bits) & 255);
                        }
                    }
                    StringBuilder hex = new StringBuilder();
                    // Masking with 255 stops negative bytes from sign-extending, and %02x keeps
                    // the leading zeros.
                    for (byte b : out.toByteArray()) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
                    return hex.toString();
                }
            }
        } catch (Exception ignored) {}
        return "";
    }
}

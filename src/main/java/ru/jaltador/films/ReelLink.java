package ru.jaltador.films;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ReelLink {
    static String extract(String text) {
        // Null or very long texts are skipped.
        if (text == null || text.length() > 16000) return "";
        Matcher urls = Pattern.compile("https://[^\\s<>\"']+", Pattern.CASE_INSENSITIVE).matcher(text);
        while (urls.find()) {
            try {
                // Trailing punctuation is stripped, so ".../reel/abc12/)." becomes
                // ".../reel/abc12/"; unparsable links are skipped.
                URI url = new URI(urls.group().replaceAll("[),.!]+$", ""));
                String host = url.getHost() == null ? "" : url.getHost().toLowerCase(Locale.ROOT);
                // Rejects other hosts, user info, explicit ports and any path other than a 5–32
                // character reel id.
                if (!(host.equals("instagram.com") || host.equals("www.instagram.com")
                        || host.equals("m.instagram.com"))
                        || url.getUserInfo() != null || url.getPort() != -1
                        || !url.getPath().matches("/reel/[A-Za-z0-9_-]{5,32}/?")) continue;
                return "https://www.instagram.com" + url.getPath()
                        + (url.getPath().endsWith("/") ? "" : "/");
            } catch (Exception ignored) {}
        }
        return "";
    }
}

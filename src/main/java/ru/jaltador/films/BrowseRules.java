/*
 * Stateless rules for browsing torrents and sizing caches: parsing seed counts, spotting cam or
 * telesync releases, guessing resolution, and picking memory and cache sizes. cacheFor builds on
 * CACHE_MB and cacheFits; the other methods stand alone.
 */
package ru.jaltador.films;

import java.util.Locale;
import java.util.regex.Pattern;

final class BrowseRules {
    static final int[] CACHE_MB = {32, 64, 96, 128, 192, 256, 384, 512, 768, 1024, 1536, 2048};
    static final int[] PRELOAD_MB = {8, 16, 24, 32, 48, 64, 96, 128, 192, 256, 384, 512, 768, 1024};

    private static final Pattern CAM_OR_TS = Pattern.compile(
            "(?:^|[^a-z0-9])(?:cam(?:[ ._-]?rip)?|(?:hd|hq)[ ._-]?cam(?:rip)?|(?:hd|hq)[ ._-]?ts|ts|telesync)(?=$|[^a-z0-9])",
            Pattern.CASE_INSENSITIVE);

    /**
     * Joins every digit in the text, so "1,234 seeds" gives 1234. Values beyond int are capped,
     * and unparseable or null input yields 0.
     */
    static int seedCount(String text) {
        int count = 0;
        try {
            String digits = text.replaceAll("[^0-9]", "");
            if (!digits.isEmpty()) count = (int) Math.min(Integer.MAX_VALUE,
                    Long.parseLong(digits));
        } catch (Exception ignored) {
            count = 0;
        }
        return count;
    }

    static boolean isCamOrTs(String text) {
        // MPEG-TS mentions are removed first so the bare "ts" alternative does not flag a
        // container name. The boundary groups keep words such as "cats" from matching.
        return CAM_OR_TS.matcher(text.replaceAll("(?i)mpeg[ ._-]?ts", "")).find();
    }

    /**
     * Seed counts win over the title: 150 seeds gives 720 whatever the name. With 50 seeds, "Film
     * 1080p" gives 1080, while the digit lookarounds stop "11080p" from matching.
     */
    static int quality(String text, int seeds) {
        if (seeds >= 300) return 2160;
        if (seeds >= 200) return 1080;
        if (seeds >= 100) return 720;
        String title = text == null ? "" : text.toLowerCase(Locale.ROOT);
        if (title.matches("(?s).*(?<![a-z0-9])(?:2160p?|4k)(?![a-z0-9]).*")) return 2160;
        if (title.matches("(?s).*(?<![0-9])1080p?(?![0-9]).*")) return 1080;
        if (title.matches("(?s).*(?<![0-9])720p?(?![0-9]).*")) return 720;
        return 0;
    }

    static boolean russian(String[] countries) {
        for (String country : countries) if (country.equals("RU") || country.equals("SU")) return true;
        return false;
    }

    static int memoryBudget(long limitMb, long totalMb, int lowRamMb) {
        // Keeps back at least 384 MB or a quarter of RAM. Limit 1024 and total 2048 give reserve
        // 512, safe = min(682, 512) = 512, then a clamp to 0..2048.
        long reserve = Math.max(384L, totalMb / 4L);
        long safe = Math.min(totalMb / 3L, limitMb - reserve);
        return (int) Math.max(0L, Math.min(2048L, safe));
    }

    /**
     * Falls back to the smallest CACHE_MB entry that fits, or -1 if none does; heap 100 with
     * selected 64 fails the fit and yields 128.
     */
    static int cacheFor(int heap, int selected, int maxByHardware) {
        if (cacheFits(heap, selected) && selected <= maxByHardware) return selected;
        for (int candidate : CACHE_MB) if (cacheFits(heap, candidate) && candidate <= maxByHardware) return candidate;
        return -1;
    }

    static String movieKey(String movieId, String torrentId) {
        return (movieId == null || movieId.isEmpty()) ? "torrent:" + torrentId : "movie:" + movieId;
    }

    static boolean supersedes(String movieId, String torrentId, String title, String selectedTitle, boolean sameContent) {
        return movieId.equals(torrentId) || (sameContent && title.equals(selectedTitle));
    }

    static boolean cacheFits(int heap, int cacheMb) {
        // Requires the cache to lie between about 1.11 and 20 times the heap: heap 100 admits 112
        // to 2000.
        return heap * 100L >= cacheMb * 5L && heap * 100L <= cacheMb * 90L;
    }
}

/*
 * Turns video file paths into episode labels and sort keys. basename strips the directory and a
 * video extension. title takes season and episode numbers from SEASON or EPISODE and keeps a
 * cleaned remainder, and display shortens that prefix. numberLabel tries EpisodeTree.parts, then a
 * digits-only name, then the patterns, then the index. order pads numbers so text sorting follows
 * numeric order.
 */
package ru.jaltador.films;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class EpisodeLabels {
    /**
     * This matches "S01E02", "s1.e3" or "1x02", but not a frame size such as "1920x1080". The
     * season is group 1 or 3, and the episode is group 2 or 4.
     */
    static final Pattern SEASON =
            Pattern.compile("(?i)(?:s(\\d{1,2})[ ._-]*e(\\d{1,3})|(?<!\\d)(\\d{1,2})x(\\d{1,3})(?!\\d))");
    /**
     * Group 1 follows an episode word; group 2 is a leading number before a separator, so "03
     * Pilot" gives 3.
     */
    static final Pattern EPISODE =
            Pattern.compile("(?iu)(?:серия|episode|ep)[ ._-]*(\\d{1,3})|^(\\d{1,3})[ ._-]");
    static String basename(String path) {
        // With no separator both indexes are -1, so the whole string is kept.
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1)
                .replaceFirst("(?i)\\.(mkv|mp4|avi|mov|m4v|ts|webm|m2ts)$", "");
    }
    static String display(String path, int index) {
        // "Сезон 1 · Серия 2 · Pilot" becomes "1×2 · Pilot"; labels without a trailing name stay
        // unchanged.
        return title(path, index).replaceFirst("^Сезон ([0-9]+) · Серия ([0-9]+) · ", "$1×$2 · ");
    }
    static String numberLabel(String path, int index) {
        int[] parts = EpisodeTree.parts(path);
        // A negative part means that number was not found in the path.
        if (parts[0] >= 0 && parts[1] >= 0) return "Сезон " + parts[0] + " · Серия " + parts[1];
        String name = basename(path);
        if (name.matches("\\d{1,3}")) return "Серия " + Integer.parseInt(name);
        Matcher season = SEASON.matcher(name);
        if (season.find())
            return "Сезон " + Integer.parseInt(season.group(1) != null ? season.group(1) : season.group(3))
                    + " · Серия " + Integer.parseInt(season.group(2) != null ? season.group(2) : season.group(4));
        Matcher episode = EPISODE.matcher(name);
        if (episode.find())
            return "Серия " + Integer.parseInt(episode.group(1) != null ? episode.group(1) : episode.group(2));
        return "Серия " + index;
    }
    static String title(String path, int index) {
        String name = basename(path); String numbers = "";
        Matcher season = SEASON.matcher(name);
        if (season.find()) {
            numbers = "Сезон " + Integer.parseInt(season.group(1) != null ? season.group(1) : season.group(3))
                    + " · Серия " + Integer.parseInt(season.group(2) != null ? season.group(2) : season.group(4));
            name = name.substring(season.end());
        } else {
            Matcher episode = EPISODE.matcher(name);
            if (episode.find()) {
                numbers = "Серия " + Integer.parseInt(episode.group(1) != null ? episode.group(1) : episode.group(2));
                name = name.substring(episode.end());
            }
        }
        // Cuts from the first quality or codec tag to the end: "S01E02.Pilot.1080p.WEB-DL" leaves
        // ".Pilot.", which becomes "Pilot", giving "Сезон 1 · Серия 2 · Pilot".
        name = name.replaceFirst("(?i)(?:2160p|1080[pi]|720p|480p|web[ ._-]?(?:dl|rip)|b[dr]rip|bdremux|hdtv|x26[45]|hevc|avc|ddp?\\d|bluray).*", "")
                .replaceAll("[._]+", " ").replaceAll("^[ \\-]+|[ \\-]+$", "").trim();
        if (!numbers.isEmpty()) return name.isEmpty() ? numbers : numbers + " · " + name;
        return name.isEmpty() ? "Серия " + index : name;
    }
    static String order(String text) {
        // "ep2" and "ep10" become "ep000000000002" and "ep000000000010", so 2 sorts before 10;
        // lowercasing makes the key ignore case.
        Matcher matcher = Pattern.compile("\\d+").matcher(text.toLowerCase(Locale.ROOT));
        StringBuffer output = new StringBuffer();
        while (matcher.find())
            matcher.appendReplacement(output, Matcher.quoteReplacement(
                    String.format(Locale.ROOT, "%012d", number(matcher.group()))));
        matcher.appendTail(output);
        return output.toString();
    }
    static long number(String value) {
        // Digit runs too long for a long parse as 0.
        try { return Long.parseLong(value); } catch (Exception ignored) { return 0; }
    }
}

/*
 * Derives display labels from a release's name and translation fields: a season and episode label,
 * and the dubbing studios named in the text, each with a fallback text when nothing matches.
 */
package ru.jaltador.films;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class ReleaseInfo {
    /**
     * A list of 1–2 digit numbers joined by dashes or commas, with an optional S before later
     * numbers, e.g. "1-3" or "S01-S03".
     */
    private static final String NUMBERS =
            "(\\d{1,2}(?:\\s*[-\u2013\u2014,]\\s*(?:S)?\\d{1,2})*)";
    /**
     * The keyword must not follow a letter or digit, so a bare S inside a word is not taken as a
     * season marker.
     */
    private static final Pattern SEASON = Pattern.compile(
            "(?iu)(?<![\\p{L}\\d])(?:сезоны?|seasons?|S)\\s*[:.]?\\s*" + NUMBERS + "(?!\\d)");
    /**
     * Number-first form such as "2 сезон" or "1-3 сезона", tried only when SEASON finds nothing.
     */
    private static final Pattern REVERSED = Pattern.compile(
            "(?iu)(?<!\\d)" + NUMBERS + "\\s*сезон(?:а|ов)?(?!\\p{L})");
    /**
     * The E alternative is anchored to the start of the text searched, which is the rest of the
     * title after the season match, so "S01E05" yields episode 05.
     */
    private static final Pattern EPISODES = Pattern.compile(
            "(?iu)(?:серии|серия|episodes?|^E)\\s*[:.]?\\s*"
                    + "(\\d{1,3}(?:\\s*[-\u2013\u2014,]\\s*(?:E)?\\d{1,3})*)(?!\\d)");
    /**
     * Display name paired with a pattern body; matches are reported in this order.
     */
    private static final String[][] STUDIOS = {
            {"Movie Dubbing", "movie[ ._-]*dubbing"},
            {"LostFilm", "lost[ ._-]*film"},
            {"NewStudio", "new[ ._-]*studio"},
            {"HDrezka Studio", "hd[ ._-]*rezka(?:[ ._-]+studio)?"},
            {"Кубик в Кубе", "кубик[ ._-]+в[ ._-]+кубе|kubik[ ._-]*v[ ._-]*kube"},
            {"Кураж-Бамбей", "кураж[ ._-]*бамбей|kuraj[ ._-]*bambey"},
            {"TVShows", "tv[ ._-]*shows"},
            {"Jaskier", "jaskier"},
            {"ViruseProject", "viruse?[ ._-]*project"},
            {"AlexFilm", "alex[ ._-]*film"},
            {"BaibaKo", "baibako"},
            {"RuDub", "rudub"},
            {"AniLibria", "anilibria"},
            {"AniDUB", "anidub"},
            {"Дубляж Netflix", "(?:(?:дубляж|dub(?:bed)?)[ ._:-]+netflix"
                    + "|netflix[ ._:-]+(?:дубляж|dub(?:bed)?))"},
            {"Дмитрий Пучков", "гоблин|goblin|дмитри[йя][ ._-]+пучков"},
            {"Юрий Сербин", "юри[йя][ ._-]+сербин|сербин"},
            {"Андрей Гаврилов", "андре[йя][ ._-]+гаврилов|гаврилов"},
            {"Алексей Михалёв", "алексе[йя][ ._-]+михал[её]в|михал[её]в"},
            {"Леонид Володарский", "володарск(?:ий|ого)"},
            {"Визгунов", "визгунов"},
            {"Мосфильм-Мастер", "мосфильм[ ._-]*мастер"},
            {"Пифагор", "пифагор"},
            {"Невафильм", "невафильм"},
            {"Мосфильм", "мосфильм(?![ ._-]*мастер)"},
    };
    private static final Pattern[] STUDIO_PATTERNS = new Pattern[STUDIOS.length];

    static {
        // Each body is wrapped so it matches only as a whole word, case-insensitively in any
        // script.
        for (int i = 0; i < STUDIOS.length; i++)
            STUDIO_PATTERNS[i] = Pattern.compile(
                    "(?iu)(?<![\\p{L}\\d])(?:" + STUDIOS[i][1] + ")(?![\\p{L}\\d])");
    }

    static String season(JSONObject result) {
        return season(result.optString("name"));
    }

    static String season(String title) {
        Matcher season = SEASON.matcher(title);
        if (!season.find()) {
            season = REVERSED.matcher(title);
            if (!season.find()) return "Сезон не указан";
        }
        String numbers = normalize(season.group(1));
        // A dash or comma in the normalized numbers makes the label plural.
        String label = (numbers.contains("\u2013") || numbers.contains(",") ? "Сезоны " : "Сезон ")
                + numbers;
        Matcher episodes = EPISODES.matcher(title.substring(season.end()));
        if (!episodes.find()) return label;
        // Example: "Show S01E05" gives season "01" and episodes "05", producing "Сезон 1 · серия
        // 5".
        return label + " \u00b7 " + (episodes.group(1).matches("\\d+") ? "серия " : "серии ")
                + normalize(episodes.group(1));
    }

    private static String normalize(String numbers) {
        // Removes S and E letters, turns any dash into a spaceless en dash and commas into ", ",
        // so "S01 - S03" becomes "01–03".
        numbers = numbers.replaceAll("(?i)[SE]", "")
                .replaceAll("\\s*[-\u2013\u2014]\\s*", "\u2013").replaceAll("\\s*,\\s*", ", ");
        Matcher values = Pattern.compile("\\d+").matcher(numbers);
        StringBuffer normalized = new StringBuffer();
        // Parsing each number drops leading zeros, turning "01–03" into "1–3".
        while (values.find())
            values.appendReplacement(normalized, String.valueOf(Integer.parseInt(values.group())));
        values.appendTail(normalized);
        return normalized.toString();
    }

    static String studio(JSONObject result) {
        // Both fields are searched together; every matching studio is listed, joined with " / ".
        String text = result.optString("name") + " " + result.optString("translation");
        ArrayList<String> studios = new ArrayList<>();
        for (int i = 0; i < STUDIOS.length; i++)
            if (STUDIO_PATTERNS[i].matcher(text).find()) studios.add(STUDIOS[i][0]);
        return studios.isEmpty() ? "Студия не указана"
                : String.join(" / ", studios);
    }
}

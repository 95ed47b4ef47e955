/*
 * Maps start-screen section keys to positions in parallel KEYS and NAMES arrays; index falls back
 * to 0, the "last" section, for unknown keys.
 */
package ru.jaltador.films;

final class StartScreen {
    static final String[] KEYS = {
        "last", "new", "hot", "movies", "series", "", "animation", "animationtv", "shows",
        "best", "", "favorite", "history"
    };
    static final String[] NAMES = {
        "", "", "", "", "", "",
        "", "", "",
        "", "", "", ""
    };

    static int index(String key) {
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(key)) return i;
        return 0;
    }
}

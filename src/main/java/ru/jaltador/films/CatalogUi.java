/*
 * Supplies catalog filter options. A bundled JSON asset is loaded once and cached, its sort list
 * is filtered by catalog type, and year filters are normalised into a sorted CSV used to match
 * items.
 */
package ru.jaltador.films;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class CatalogUi {
    private static JSONObject options;

    /**
     * Synchronized lazy load; a failed read leaves the cache null, so every later call retries and
     * throws again.
     */
    static synchronized JSONObject options(Context context) {
        if (options == null) try {
            options = new JSONObject(Api.read(context.getAssets().open("catalog-ui-options.json")));
        } catch (Exception e) {
            throw new IllegalStateException("catalog_ui_options_missing", e);
        }
        return options;
    }

    static JSONArray sorts(Context context, String type) {
        JSONArray source = options(context).optJSONArray("sorts");
        JSONArray result = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject sort = source.optJSONObject(i);
            // The daily sort is kept only for types that Catalog.rotates accepts; every other sort
            // passes through.
            if (!sort.optString("id").equals("daily") || Catalog.rotates(type))
                result.put(sort);
        }
        return result;
    }

    static String years(String csv) {
        TreeSet<Integer> unique = new TreeSet<>();
        // Keeps parsable years in 1880..2100, deduplicated and ascending: "2021,
        // 1999,abc,2021,3000" gives "1999,2021".
        for (String raw : csv.split(",")) try {
            int value = Integer.parseInt(raw.trim());
            if (value >= 1880 && value <= 2100) unique.add(value);
        } catch (Exception ignored) {}
        ArrayList<String> output = new ArrayList<>();
        for (int value : unique) output.add(String.valueOf(value));
        return TextUtils.join(",", output);
    }

    static JSONArray yearArray(String years) {
        JSONArray result = new JSONArray();
        // An empty result still splits into one empty string, hence the check.
        for (String value : years(years).split(","))
            if (!value.isEmpty()) result.put(Integer.parseInt(value));
        return result;
    }

    static boolean matchesYear(JSONObject item, String filter) {
        // Compares the year text exactly, so the filter is expected in years() form; an empty
        // filter matches every item.
        return filter.isEmpty() || Arrays.asList(filter.split(","))
                .contains(item.optString("year"));
    }
}

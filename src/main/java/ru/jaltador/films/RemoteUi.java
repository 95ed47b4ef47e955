/*
 * Routes controller-driven UI requests to the main screen and checks whether that screen has
 * reached the requested state. open hands the request straight to a running MainActivity. From any
 * other activity, it releases a player if one is showing and relaunches MainActivity with the
 * request in extras. matches checks a state snapshot against the request and the command id that
 * produced it.
 */
package ru.jaltador.films;

import android.app.Activity;
import android.content.Intent;

import java.util.Iterator;

import org.json.JSONObject;

/** Small policies for controller-driven Android navigation. */
final class RemoteUi {
    /**
     * commandId travels with the request so a later matches call can tie the reported state to
     * this command.
     */
    static void open(Activity activity, JSONObject ui, String commandId) throws Exception {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).remoteNavigate(ui, commandId);
            return;
        }
        // Release the player before the main screen replaces it.
        if (activity instanceof PlayerActivity) ((PlayerActivity) activity).remoteReleaseForReplacement();
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and drops the
        // activities above it instead of stacking a new instance.
        Intent intent = new Intent(activity, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("remote_ui", ui.toString())
                .putExtra("remote_ui_command", commandId)
                .putExtra("return_from_player", false);
        activity.startActivity(intent);
    }

    /**
     * A state passes only if it carries this command id, has finished loading, reports no error
     * and shows the requested screen.
     */
    static boolean matches(JSONObject state, JSONObject ui, String commandId) {
        if (state == null || !commandId.equals(state.optString("command_id")) || state.optBoolean("loading")
                || !state.optString("error").isEmpty() || !ui.optString("screen").equals(state.optString("screen"))) {
            return false;
        }
        // On the details screen, the requested movie's catalog_id must also equal the state's
        // content_id.
        if ("details".equals(ui.optString("screen")) && !ui.optJSONObject("movie").optString("catalog_id")
                .equals(state.optString("content_id"))) return false;
        JSONObject expected = ui.optJSONObject("filters");
        JSONObject actual = state.optJSONObject("filters");
        // Only keys named in the request are compared, apart from reset, and extra keys in the
        // state are ignored. Values are compared as strings, so 2020 and "2020" are equal, and a
        // key missing from the state compares as "null".
        if (expected != null) for (Iterator<String> iterator = expected.keys();
                iterator.hasNext(); ) {
            String key = iterator.next();
            if (!key.equals("reset") && (actual == null || !String.valueOf(expected.opt(key))
                    .equals(String.valueOf(actual.opt(key))))) return false;
        }
        return true;
    }
}

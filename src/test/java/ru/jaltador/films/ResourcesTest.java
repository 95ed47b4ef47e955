/*
 * Loads a layout, an icon, a theme attribute and a bundled asset in a Robolectric activity to
 * check that the app's resources are packaged and readable.
 */
package ru.jaltador.films;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test public void resourceApkGivesLayoutsGlyphsStylesAndAssets() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The app theme is applied before inflating so the layout's theme attributes resolve.
        activity.setTheme(R.style.AppTheme);
        View player = LayoutInflater.from(activity).inflate(R.layout.lux_player, null);
        assertNotNull(player.findViewById(R.id.lux_next));
        assertNotNull(player.findViewById(R.id.lux_previous));
        // init runs before the first LuxIcon is built.
        LuxIcon.init(activity);
        assertTrue(new LuxIcon("search").vector.getIntrinsicWidth() > 0);
        TypedArray floating = activity.obtainStyledAttributes(R.style.ShareReelTheme, new int[] {android.R.attr.windowIsFloating});
        assertTrue(floating.getBoolean(0, false));
        // The bundled certificate file must read as PEM text.
        assertTrue(Api.read(activity.getAssets().open("cacert.pem")).contains("BEGIN CERTIFICATE"));
    }
}

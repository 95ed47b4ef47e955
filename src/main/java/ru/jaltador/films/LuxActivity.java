/*
 * Base activity that gives TV devices a fixed-size layout and links every screen to remote
 * control, diagnostics and the icon resources. On TV it rewrites the screen density before the
 * context is attached. Each activity registers with RemoteControl while resumed, forwards activity
 * results to Diagnostics, sets up LuxIcon on create and fixes TVs to landscape.
 */
package ru.jaltador.films;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public abstract class LuxActivity extends Activity {
    @Override
    protected void attachBaseContext(Context base) {
        if (!Ui.isTv(base)) {
            super.attachBaseContext(base);
            return;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) base.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        // Chooses a density that makes the short side 540 dp: 1080 px gives 320 dpi, and 720 px
        // gives 213 dpi. Below about 405 px the 120 dpi floor applies, so the layout is smaller
        // than 540 dp.
        configuration.densityDpi = Math.max(120, Math.round(shortSide * 160f / 540f));
        super.attachBaseContext(base.createConfigurationContext(configuration));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // attach and detach are paired in onResume and onPause, so only the resumed activity is
        // registered.
        RemoteControl.attach(this);
    }

    @Override
    protected void onPause() {
        RemoteControl.detach(this);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Diagnostics.result(this, requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Must run before any LuxIcon is built, because the icon constructor reads the static
        // resources set here.
        LuxIcon.init(this);
        setRequestedOrientation(Ui.isTv(this)
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }
}

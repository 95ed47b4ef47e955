package ru.jaltador.films;

import android.app.Activity;

/** The PendingIntent target of UpdateClient's install session; no UI of its own. */
public final class InstallStatusActivity extends Activity {
}

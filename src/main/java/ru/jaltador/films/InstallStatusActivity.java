package ru.jaltador.films;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.widget.Toast;

/** The PendingIntent target of UpdateClient's install session; no UI of its own. */
public final class InstallStatusActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Intent intent = getIntent();
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Intent confirm = status == PackageInstaller.STATUS_PENDING_USER_ACTION ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : null;
        try {
            // The system's confirmation screen; the final status comes back here once more.
            if (confirm != null) startActivity(confirm);
            else if (status != PackageInstaller.STATUS_SUCCESS) failed(status, message);
        } catch (RuntimeException error) {
            failed(status, error.getClass().getSimpleName());
        }
        finish();
    }

    private void failed(int status, String message) {
        // Success keeps INSTALLING until the package is replaced or UpdateClient's timer frees it;
        // a failure frees it at once so the user can try again.
        UpdateClient.INSTALLING.set(false);
        Diagnostics.record(this, "installer_status", "status=" + status + " " + message);
        Toast.makeText(getApplicationContext(), "Обновление не установлено" + (message == null ? "" : ": " + message), Toast.LENGTH_LONG).show();
    }
}

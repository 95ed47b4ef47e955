package ru.jaltador.films;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): runs the app as its host does, under Robolectric against the
 * stand-ins of stubs/, then prints the texts on screen and writes a PNG of each window. Not part of
 * the test run (the pom excludes it); started with mvn -q test -Dtest=Start and these options:
 * -Dtv (a TV, through the leanback feature), -Dview=<uri> (a VIEW intent), -Dsend=<text> (a SEND
 * text), -Dactivity=ShareReelActivity (instead of MainActivity), -Dseconds=<n> (main looper time,
 * 10), -Dsteps="type:<hint>=<text>;click:<text>;send:<text>;..." (in order, each followed by
 * -Dstep=<n> seconds, 3), -Dout=<dir> (PNGs, target/start). It also prints the app's notifications.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void start() throws Exception {
        boolean tv = System.getProperty("tv") != null && !"false".equals(System.getProperty("tv"));
        RuntimeEnvironment.setQualifiers(tv ? "w960dp-h540dp-land-xhdpi" : "w400dp-h800dp-port-xhdpi");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, tv);
        // The installed app is the build's (its version code, signed with its key), and the user
        // has let it install packages.
        Host.installed("signing.crt", 88);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        Decoders.install();
        // The native graphics runtime looks its JNI classes up on first use; done here on the main
        // thread, since the lookup aborts the JVM when an image thread of the app comes first.
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        StandIns.web();
        Host.proxy();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (System.getProperty("view") != null) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("view")));
        if (System.getProperty("send") != null)
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, System.getProperty("send"));
        intent.setClassName(RuntimeEnvironment.getApplication(), "ru.jaltador.films." + System.getProperty("activity", "MainActivity"));
        Host host = Host.launch(intent);
        try {
            host.run(1000L * Integer.parseInt(System.getProperty("seconds", "10")));
            String steps = System.getProperty("steps", "");
            RuntimeException failed = null;
            // A step that finds nothing to act on ends the steps; the screen is still shown.
            try {
                for (String step : steps.isEmpty() ? new String[0] : steps.split(";")) {
                    System.out.println("> " + step);
                    if (step.startsWith("type:")) host.type(step.substring(5, step.indexOf('=')), step.substring(step.indexOf('=') + 1));
                    else if (step.startsWith("click:")) host.click(step.substring(6));
                    else if (step.startsWith("send:")) host.send(step.substring(5));
                    else throw new IllegalArgumentException("a step is type:<hint>=<text>, click:<text> or send:<text>: " + step);
                    host.run(1000L * Integer.parseInt(System.getProperty("step", "3")));
                }
            } catch (RuntimeException error) {
                failed = error;
            }
            File out = new File(System.getProperty("out", "target/start"));
            List<View> windows = host.windows();
            for (int i = 0; i < windows.size(); i++) {
                File picture = new File(out, "window-" + (i + 1) + ".png").getAbsoluteFile();
                System.out.println("== window " + (i + 1) + (i == 0 ? " " + host.top().getClass().getSimpleName() : " dialog")
                        + (Host.png(windows.get(i), picture) ? " " + picture : "") + " ==");
                for (String text : Host.texts(windows.get(i))) System.out.println(text);
            }
            for (Notification shown : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications()) {
                System.out.println("== notification ==\n" + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + "\n" + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
                for (Notification.Action action : shown.actions == null ? new Notification.Action[0] : shown.actions) System.out.println("[" + action.title + "]");
            }
            if (ShadowToast.getLatestToast() != null) System.out.println("== toast ==\n" + ShadowToast.getTextOfLatestToast());
            if (failed != null) throw failed;
        } finally {
            host.close();
        }
    }
}

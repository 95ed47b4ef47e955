package ru.jaltador.films;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's side of a run under Robolectric (tests and the start command): what Android does
 * around the app, that is starting and stopping the services and activities its intents name,
 * keeping the activity stack, running the main looper in step with real time (Decoders gives
 * MediaCodec its decoders) and installing the app's update; and what a user does: typing into
 * fields, clicking views by their text, sharing text with the app, reading the screen.
 */
final class Host {
    static final String CONFIRM_INSTALL = "android.content.pm.action.CONFIRM_INSTALL";
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;
    /** The status target of the committed install session, as the installer holds it. */
    private Intent committed;

    /** The installed package's version code and signing certificate (a file the build made). */
    static void installed(String certificate, int version) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature(Files.readAllBytes(new File(System.getProperty("standin.dir"), certificate).toPath()))};
        info.versionCode = version;
    }

    /**
     * The device's network gets an HTTPS proxy (https.proxyHost): a CONNECT tunnel on 127.0.0.1 to
     * the host asked for. Through it the app reaches the stand-ins without resolving their names,
     * as it must with network_compat on (ResilientDns refuses names that resolve to loopback).
     * Clearing https.proxyHost takes it away again.
     */
    static synchronized void proxy() throws Exception {
        java.net.ServerSocket server = new java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (true) try {
                java.net.Socket client = server.accept();
                new Thread(() -> tunnel(client), "proxy-tunnel").start();
            } catch (Exception closed) { return; }
        }, "proxy");
        accept.setDaemon(true);
        accept.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
    }

    private static void tunnel(java.net.Socket client) {
        try (java.net.Socket from = client) {
            java.io.InputStream input = from.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) { int c = input.read(); if (c < 0) return; head.append((char) c); }
            String[] target = head.toString().split(" ")[1].split(":");
            try (java.net.Socket to = new java.net.Socket(target[0], Integer.parseInt(target[1]))) {
                from.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
                Thread back = new Thread(() -> { try { to.getInputStream().transferTo(from.getOutputStream()); } catch (Exception ignored) {} });
                back.start();
                input.transferTo(to.getOutputStream());
                back.join();
            }
        } catch (Exception ignored) {}
    }

    static Host launch(Intent intent) {
        Host host = new Host();
        host.start(intent);
        return host;
    }

    Activity top() { return stack.isEmpty() ? null : stack.get(stack.size() - 1).get(); }

    /** Runs the main looper for millis of real time, handing on what the app starts and stops. */
    void run(long millis) { until(() -> false, millis); }

    /** As run, until done holds; false when millis pass first. */
    boolean until(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis, last = System.nanoTime();
        while (true) {
            dispatch();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= end) return false;
            try { Thread.sleep(10); } catch (InterruptedException stop) { return false; }
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
        }
    }

    private void dispatch() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) services.put(name, service = Robolectric.buildService(type(name, Service.class), intent).create());
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = app.getNextStoppedService()) != null; ) stop(intent.getComponent().getClassName());
        for (String name : new ArrayList<>(services.keySet()))
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) stop(name);
        for (Intent intent; (intent = app.getNextStartedActivity()) != null; ) start(intent);
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!stack.get(i).get().isFinishing()) continue;
            boolean top = i == stack.size() - 1;
            ActivityController<? extends Activity> gone = stack.remove(i);
            if (top) gone.pause().stop();
            gone.destroy();
            if (top && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
        }
    }

    private void stop(String name) {
        ServiceController<? extends Service> service = services.remove(name);
        if (service != null) service.destroy();
    }

    private void start(Intent intent) {
        if (CONFIRM_INSTALL.equals(intent.getAction())) { install(); return; }
        if (intent.getComponent() != null && intent.getComponent().getClassName().equals(InstallStatusActivity.class.getName())
                && !intent.hasExtra(PackageInstaller.EXTRA_STATUS)) {
            // Robolectric's installer answers a commit with no status; the system's asks the user
            // to confirm the session first (it requires user action).
            committed = intent;
            intent = new Intent(intent).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent(CONFIRM_INSTALL));
        }
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            System.out.println("host: not an activity of the app: " + intent);
            return;
        }
        String name = intent.getComponent().getClassName();
        int at = -1;
        for (int i = 0; i < stack.size(); i++) if (stack.get(i).get().getClass().getName().equals(name)) at = i;
        boolean clear = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0, single = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if (at >= 0 && (clear || single && at == stack.size() - 1)) {
            ActivityController<? extends Activity> target = stack.get(at);
            boolean resumed = at == stack.size() - 1;
            stack.get(stack.size() - 1).pause();
            while (stack.size() > at + 1) {
                ActivityController<? extends Activity> gone = stack.remove(stack.size() - 1);
                gone.get().finish();
                gone.stop().destroy();
            }
            if (!resumed) target.restart();
            target.newIntent(intent).resume();
            return;
        }
        if (stack.isEmpty()) System.out.println("host: the app starts with " + name);
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) below.pause();
        stack.add(Robolectric.buildActivity(type(name, Activity.class), intent).setup());
        if (below != null) below.stop();
    }

    /**
     * The system's installer once the user confirms the committed session: the APK (Robolectric's
     * session keeps none of its bytes, so the file UpdateClient wrote them from) becomes the
     * installed version, the status goes to the session's target, the app's process ends, and the
     * new one gets MY_PACKAGE_REPLACED.
     */
    private void install() {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo apk = app.getPackageManager().getPackageArchiveInfo(UpdateClient.pending(top()).getPath(), 0);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionCode = apk.versionCode;
        info.versionName = apk.versionName;
        System.out.println("host: the user confirms the install; " + apk.packageName + " " + apk.versionName + " (" + apk.versionCode
            + ") is installed, the app's process ends and MY_PACKAGE_REPLACED goes to the new one");
        start(new Intent(committed).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        close();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
    }

    /** Shares text with the app as another app does: a SEND intent to the activity the manifest's filter picks. */
    void send(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        start(intent.setClassName(target.activityInfo.packageName, target.activityInfo.name));
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> type(String name, Class<T> kind) {
        try { return (Class<? extends T>) Class.forName(name).asSubclass(kind); } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
    }

    /** The top activity's window and its dialogs', bottom first. */
    List<View> windows() {
        List<View> result = new ArrayList<>();
        Activity top = top();
        if (top == null) return result;
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            Context context = root.getContext();
            while (!(context instanceof Activity) && context instanceof ContextWrapper) context = ((ContextWrapper) context).getBaseContext();
            if ((root == top.getWindow().getDecorView() || context == top) && root.isShown()) result.add(root);
        }
        return result;
    }

    /** The shown text of every visible TextView of a window (an empty field gives its hint in brackets). */
    static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        if (!view.isShown()) return result;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) result.add(text.toString());
            else if (view instanceof EditText && ((EditText) view).getHint() != null) result.add("[" + ((EditText) view).getHint() + "]");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) result.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return result;
    }

    /** The shown texts of all windows, as one list's text. */
    String screen() {
        List<String> texts = new ArrayList<>();
        for (View window : windows()) texts.addAll(texts(window));
        return texts.toString();
    }

    private static void shown(View view, List<View> into) {
        if (!view.isShown()) return;
        into.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), into);
    }

    private static boolean shows(View view, String text, boolean prefix) {
        String shown = view instanceof TextView ? ((TextView) view).getText().toString().trim() : "";
        return prefix ? shown.startsWith(text) : text.equals(shown) || view.getContentDescription() != null && text.equals(view.getContentDescription().toString());
    }

    /**
     * The topmost view showing text (or else starting with it); a field is found by its hint or as
     * the first field after a label. Waits up to 5 s for it to appear.
     */
    private View find(String text, boolean field) {
        View[] found = {null};
        until(() -> (found[0] = look(text, field)) != null, 5_000);
        if (found[0] != null) return found[0];
        throw new IllegalStateException((field ? "no field " : "no view with the text ") + "«" + text + "» on screen: " + screen());
    }

    private View look(String text, boolean field) {
        List<View> windows = windows();
        for (int w = windows.size() - 1; w >= 0; w--) {
            List<View> views = new ArrayList<>();
            shown(windows.get(w), views);
            for (boolean prefix : new boolean[]{false, true})
                for (int i = views.size() - 1; i >= 0; i--) {
                    View view = views.get(i);
                    if (!field && !(view instanceof EditText) && shows(view, text, prefix)) return view;
                    if (field && !prefix && view instanceof EditText && ((EditText) view).getHint() != null && text.equals(((EditText) view).getHint().toString())) return view;
                }
            for (int i = 0; field && i < views.size(); i++)
                if (shows(views.get(i), text, false)) for (int k = i + 1; k < views.size(); k++) if (views.get(k) instanceof EditText) return views.get(k);
        }
        return null;
    }

    /** Clicks the view showing text as a finger would: the list row holding it, or its nearest clickable view. */
    void click(String text) {
        View view = find(text, false);
        run(300);
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
            if (child.isClickable()) { child.performClick(); return; }
        }
        view.performClick();
    }

    /** Types text into the field named by its hint or its label. */
    void type(String field, String text) { ((EditText) find(field, true)).setText(text); }

    /** Writes a PNG of a laid out window; false when it has no size yet. */
    static boolean png(View window, File file) throws Exception {
        if (window.getWidth() <= 0 || window.getHeight() <= 0) return false;
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
        return true;
    }

    /** Ends what the run started, the engine's process with its service. */
    void close() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> gone = stack.remove(i);
            if (i == stack.size()) gone.pause();
            gone.stop().destroy();
        }
        for (String name : new ArrayList<>(services.keySet())) stop(name);
        // The engine's process ends with its service; the next run starts its own.
        for (int i = 0; i < 50 && StandIns.listening(18090); i++) try { Thread.sleep(100); } catch (InterruptedException stop) { return; }
    }
}

/*
 * Hosts the catalog screen and turns magnet links into playable library entries. onCreate builds
 * the catalog, sometimes behind a timed startup cover, and passes the launch intent to handle,
 * which also serves later intents for remote navigation, returns from the player and incoming
 * magnet links. addMagnet runs a job on the single-thread executor that asks the engine to add the
 * torrent and polls until a file list appears, then saves the entry and hands it to chooseFiles,
 * which starts PlayerActivity directly or through an episode picker. The generation counter ties
 * each background result to the attempt that started it, and the busy flag lets only one
 * preparation be accepted at a time. Account state is rechecked on start, resume, sync broadcasts
 * and at the end of startup, and the catalog is hidden while signed out.
 */
package ru.jaltador.films;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends LuxActivity {
    /**
     * How long the startup cover stays before endStartup removes it, and the delay of the update
     * toast on a first launch.
     */
    private static final long STARTUP_MS = 5000;
    /**
     * Window in which a second Back press closes the app.
     */
    private static final long EXIT_BACK_INTERVAL_MS = 2000;
    private Library library;
    private JSONObject selectedMovie;
    private AlertDialog preparationDialog;
    /**
     * Bumped by each Back press and each history open; a pending resume callback in open acts only
     * if the ticket is unchanged, so pressing Back discards it.
     */
    private int historyRefreshTicket;
    private TextView status;
    private boolean busy;
    private boolean engineBound;
    /**
     * Set when the player is launched; while it is set, onResume, onStop and the return intent
     * close the preparation dialog, and the return intent skips restoring pages.
     */
    private boolean returningToRetainedPage;
    /**
     * True when playback started from a catalog card; it is sent to the player, and on return it
     * decides whether focus is restored or the card reopened.
     */
    private boolean backToMovie;
    /**
     * Cleared on each onStart, so checkEntranceUpdate runs at most once per start.
     */
    private boolean entranceUpdateChecked;
    /**
     * Stops validateAccount from starting a second session check while one is in flight; it is
     * cleared in the callback.
     */
    private boolean checkingAccount;
    private boolean syncReceiverRegistered;
    private View browseRoot;
    private CatalogScreen catalogScreen;
    private AccountScreen requiredAccount;
    /**
     * Non-null only while the startup cover is shown; it blocks keys, Back, the account prompt and
     * the update check.
     */
    private FrameLayout startupCover;
    private VideoView startupVideo;
    /**
     * elapsedRealtime deadline for the second Back press; 0 means no press is pending.
     */
    private long exitBackDeadline;
    private Toast exitBackHint;
    /**
     * Receives the account sync broadcast while the activity is started, then reapplies the
     * sign-in gate and reloads the local collection.
     */
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (isFinishing() || isDestroyed()) return;
            enforceAccount();
            refreshCollection();
        }
    };
    /**
     * The callbacks are empty and the binder is unused; only the binding with BIND_AUTO_CREATE and
     * BIND_IMPORTANT matters.
     */
    private final ServiceConnection engineConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {}
        @Override public void onServiceDisconnected(ComponentName name) {}
    };
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One background thread, so preparation jobs and diagnostics run one after another; it is shut
     * down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Runnable endStartup = () -> finishStartup(true);
    /**
     * Incremented to start a preparation and to cancel one (Cancel button, dialog cancel,
     * onDestroy). Background steps compare their token with it and stop once it has moved on. It
     * is volatile because the io thread reads it.
     */
    private volatile int generation;
    /**
     * Id of the last remote navigation command, echoed back by remoteUiState.
     */
    private String remoteUiCommand = "";

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().getDecorView().setSystemUiVisibility(Ui.IMMERSIVE);
        library = new Library(this);
        PlaybackJournal.start(this);
        try {
            // Any diagnostics failure is swallowed so it cannot block startup.
            Diagnostics.record(this, "app_start", Diagnostics.device(this).toString());
        } catch (Exception ignored) {}
        EngineService.start(this);
        Intent launch = getIntent();
        // The cover appears only on a plain fresh launch: no saved state, no data or magnet extra,
        // not a return from the player, and a MAIN or absent action. Recreation with saved state
        // renders the catalog directly.
        boolean firstLaunch = saved == null && launch.getData() == null && !launch.hasExtra("magnet") && !launch.getBooleanExtra("return_from_player", false) && (launch.getAction() == null || Intent.ACTION_MAIN.equals(launch.getAction()));
        render(firstLaunch);
        // Runs here and again in onStart; the checkingAccount flag drops the second call while the
        // first is still in flight.
        validateAccount();
        SharedPreferences updates = getSharedPreferences("updates", MODE_PRIVATE);
        int previous = updates.getInt("last_open_version", 0);
        // A stored 0 means nothing was recorded yet, so no toast is shown. On first launch the
        // delay is STARTUP_MS, so the toast appears after the cover.
        if (previous > 0 && previous < BuildConfig.VERSION_CODE) main.postDelayed(() -> { if (!isFinishing() && !isDestroyed()) Toast.makeText(this, "Обновлено до 2.4.71", Toast.LENGTH_LONG).show(); }, firstLaunch ? STARTUP_MS : 0);
        // Written after the comparison, so the update toast shows once per upgrade.
        updates.edit().putInt("last_open_version", BuildConfig.VERSION_CODE).apply();
        handle(getIntent());
    }

    @Override protected void onResume() {
        super.onResume();
        // Covers returns from the player that only reach onResume; the flag stays set until handle
        // sees return_from_player.
        if (returningToRetainedPage) dismissPreparation();
        if (catalogScreen != null) {
            catalogScreen.visibleBrowsePage().prepareSearchWindow(false);
            catalogScreen.suspendArtwork(false);
            // Warming and the update check wait until the cover is gone, and finishStartup runs
            // both at that point.
            if (startupCover == null) catalogScreen.warmStartupCategories();
        }
        refreshCollection();
        enforceAccount();
        if (startupCover == null) checkEntranceUpdate();
    }

    @Override protected void onStart() {
        super.onStart();
        // The flag keeps registration and unregistration paired across start and stop cycles.
        if (!syncReceiverRegistered) {
            IntentFilter filter = new IntentFilter("ru.jaltador.films.ACCOUNT_SYNC");
            // On API 33 and up the flagged overload is used; RECEIVER_NOT_EXPORTED keeps other
            // apps from delivering this action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                PlatformApi.registerReceiverWithFlags(this, syncReceiver,
                        filter, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(syncReceiver, filter);
            syncReceiverRegistered = true;
        }
        // Reset so the next resume or end of startup checks for an update again.
        entranceUpdateChecked = false;
        AccountSync.visible(this, true);
        validateAccount();
        // Bound while started and unbound in onStop; engineBound records whether bindService
        // succeeded, so unbindService is called only after a successful bind.
        engineBound = bindService(new Intent(this, EngineService.class),
                engineConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
    }

    @Override protected void onStop() {
        if (syncReceiverRegistered) {
            unregisterReceiver(syncReceiver);
            syncReceiverRegistered = false;
        }
        // Leaving while the cover shows removes it without entering the app: no account prompt,
        // focus restore or update check.
        finishStartup(false);
        if (returningToRetainedPage) dismissPreparation();
        AccountSync.visible(this, false);
        if (catalogScreen != null) catalogScreen.suspendArtwork(true);
        // Undoes the bind from onStart, but only if that bind succeeded.
        if (engineBound) { unbindService(engineConnection); engineBound = false; }
        super.onStop();
    }

    /**
     * Cancels a pending double-Back exit by clearing the deadline and hiding its hint toast.
     */
    private void resetExitBack() {
        exitBackDeadline = 0;
        if (exitBackHint != null) {
            exitBackHint.cancel();
            exitBackHint = null;
        }
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus, for example to a dialog, cancels a pending exit, so a later Back only
        // shows the hint again.
        if (!hasFocus) resetExitBack();
    }

    @Override public void onBackPressed() {
        // Back is ignored while the startup cover shows.
        if (startupCover != null) return;
        // Invalidates any pending history resume started in open.
        historyRefreshTicket++;
        // When the catalog handles Back itself (backToTop returns true), any half-done exit
        // sequence is cancelled.
        if (catalogScreen != null && catalogScreen.backToTop()) {
            resetExitBack();
            return;
        }
        // Example: a first press at 10000 ms sets the deadline to 12000; a second press at 11500
        // exits, and a press at 12500 only shows the hint again.
        long now = SystemClock.elapsedRealtime();
        if (now < exitBackDeadline) {
            resetExitBack();
            // Stops the engine service before closing the activity.
            stopService(new Intent(this, EngineService.class));
            finish();
            return;
        }
        resetExitBack();
        exitBackDeadline = now + EXIT_BACK_INTERVAL_MS;
        exitBackHint = Toast.makeText(this,
                "Нажмите «Назад» ещё раз, чтобы выйти", Toast.LENGTH_SHORT);
        exitBackHint.show();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent.
        setIntent(intent);
        // A link that arrives while the cover shows ends the cover at once, so the add is visible.
        if (intent.getData() != null || Intent.ACTION_SEND.equals(intent.getAction())
                || intent.hasExtra("magnet")) finishStartup(true);
        handle(intent);
    }

    /**
     * Runs on the main thread, posted by handle. It throws when there is no session, the section
     * is unknown or the command is malformed, and the caller reports the failure back to the
     * remote.
     */
    void remoteNavigate(JSONObject command, String commandId) throws Exception {
        if (!AccountSync.signedIn(this)) throw new IOException("app_session_required");
        finishStartup(true);
        Ui.dismissDialogs(this);
        // catalogScreen is null only if render never ran, so the catalog is built without a cover.
        if (catalogScreen == null) render(false);
        ViewGroup content = findViewById(android.R.id.content);
        // Other content may have replaced the browse root. It is detached from any other parent
        // first, because a view can have only one parent.
        if (browseRoot.getParent() != content) {
            if (browseRoot.getParent() instanceof ViewGroup) ((ViewGroup) browseRoot.getParent()).removeView(browseRoot);
            setContentView(browseRoot);
        }
        remoteUiCommand = commandId;
        String screen = command.getString("screen");
        // A details command shows the card and skips section and filter handling.
        if (screen.equals("details")) {
            catalogScreen.releaseRemoteMenuFocus();
            catalogScreen.details(command.getJSONObject("movie"));
            return;
        }
        JSONArray sections = CatalogUi.options(this).getJSONArray("sections");
        String title = null;
        // Looks up the display name of the section with a matching id; if ids repeat, the last
        // match wins.
        for (int i = 0; i < sections.length(); i++) {
            if (screen.equals(sections.getJSONObject(i).optString("id")))
                title = sections.getJSONObject(i).optString("name");
        }
        if (title == null) throw new IOException("Неизвестный раздел");
        JSONObject filters = command.optJSONObject("filters");
        if (filters != null) {
            // Reset clears the filters and restores the screen's default sort before the explicit
            // filters of the same command apply, so one command can reset and then set values.
            if (filters.optBoolean("reset")) {
                catalogScreen.country = "";
                catalogScreen.genre = 0;
                catalogScreen.years = "";
                Profiles.store(this, "browse").edit().putString("sort_" + screen, Catalog.defaultSort(screen)).apply();
            }
            if (filters.has("country")) catalogScreen.country = filters.getString("country");
            if (filters.has("genre_id")) catalogScreen.genre = filters.getInt("genre_id");
            if (filters.has("years")) {
                ArrayList<String> values = new ArrayList<>();
                JSONArray years = filters.getJSONArray("years");
                // Example: years [2019, 2020] become the string "2019,2020" before CatalogUi.years
                // receives it.
                for (int i = 0; i < years.length(); i++) values.add(String.valueOf(years.getInt(i)));
                catalogScreen.years = CatalogUi.years(TextUtils.join(",", values));
            }
            // The resulting filters are saved to the browse profile; sort is stored per screen.
            SharedPreferences.Editor saved = Profiles.store(this, "browse").edit()
                    .putString("country", catalogScreen.country).putInt("genre", catalogScreen.genre)
                    .putString("years", catalogScreen.years);
            if (filters.has("sort")) saved.putString("sort_" + screen, filters.getString("sort"));
            saved.apply();
        }
        // Clears any text search before the section loads.
        catalogScreen.query = "";
        catalogScreen.load(screen, title, filters != null);
        catalogScreen.focusRemoteSection(screen);
    }

    /**
     * Snapshot reported to the remote controller. A shown details page overrides the category, and
     * the mobile page is checked before the TV one. On any JSON failure the object is returned as
     * built so far, which can be empty.
     */
    JSONObject remoteUiState() {
        JSONObject state = new JSONObject();
        try {
            String screen = "other";
            String contentId = "";
            String error = "";
            boolean loading = false;
            // A catalog not attached to the window reports screen "other".
            if (catalogScreen != null && catalogScreen.isAttachedToWindow()) {
                screen = catalogScreen.category;
                loading = catalogScreen.loading;
                error = catalogScreen.remoteCatalogError;
                TorrentScreen detail = catalogScreen.lastDetail;
                // Phones show details on MobileDetails.
                MobileDetails mobile = catalogScreen.lastMobile;
                JSONObject shown = mobile != null && mobile.page != null && mobile.page.isShowing() ? mobile.movie
                        : detail != null && detail.page != null && detail.page.isShowing() ? detail.movie : null;
                if (shown != null) {
                    screen = "details";
                    contentId = shown.optString("catalog_id");
                    loading = false;
                    error = "";
                }
            }
            // Without a catalog, the filters fall back to empty values and the movies sort.
            JSONObject filters = new JSONObject()
                    .put("country", catalogScreen == null ? "" : catalogScreen.country)
                    .put("genre_id", catalogScreen == null ? 0 : catalogScreen.genre)
                    .put("years", CatalogUi.yearArray(catalogScreen == null ? "" : catalogScreen.years))
                    .put("sort", Catalog.sortFor(this, catalogScreen == null ? "movies" : catalogScreen.category));
            state.put("screen", screen).put("content_id", contentId)
                    .put("command_id", remoteUiCommand).put("loading", loading)
                    .put("error", error).put("filters", filters);
        } catch (Exception ignored) {}
        return state;
    }

    /**
     * Sends an intent down one of three paths: a remote UI command, a return from the player, or
     * an incoming magnet link. A signed-out user only gets the account gate.
     */
    private void handle(Intent intent) {
        if (!AccountSync.signedIn(this)) { enforceAccount(); return; }
        if (intent.hasExtra("remote_ui")) {
            String command = intent.getStringExtra("remote_ui");
            String commandId = intent.getStringExtra("remote_ui_command");
            // Removed so the same intent does not run the command twice.
            intent.removeExtra("remote_ui");
            finishStartup(true);
            // Posted so navigation runs after the current lifecycle call; failures go back to the
            // remote with the command id.
            main.post(() -> {
                try { remoteNavigate(new JSONObject(command), commandId); }
                catch (Exception error) { Log.e("BeaverRemote", "Navigation failed: " + commandId, error); RemoteControl.failed(commandId, error.getMessage()); }
            });
            return;
        }
        if (intent.getBooleanExtra("return_from_player", false)) {
            intent.removeExtra("return_from_player");
            // The player was started from here, so only the preparation dialog has to go.
            if (returningToRetainedPage) {
                returningToRetainedPage = false;
                dismissPreparation();
                return;
            }
            String hash = intent.getStringExtra("return_hash");
            String movieText = intent.getStringExtra("return_movie");
            String search = intent.getStringExtra("return_search_query");
            boolean episodes = intent.getBooleanExtra("return_episodes", false);
            int index = intent.getIntExtra("return_index", -1);
            main.post(() -> {
                if (!isFinishing() && catalogScreen != null) {
                    if (search != null) {
                        // The search is rerun only when the main catalog is the visible page, so
                        // no search page is already on top.
                        if (catalogScreen.visibleBrowsePage() == catalogScreen) catalogScreen.search(search);
                    }
                    CatalogScreen page = catalogScreen.visibleBrowsePage();
                    page.prepareSearchWindow(false);
                    JSONObject movie = null;
                    if (movieText != null) { try { movie = new JSONObject(movieText); } catch (JSONException ignored) {} }
                    // From here, backToMovie means a card was reopened. It decides focus below and
                    // sets the flag for the next play.
                    backToMovie = movie != null;
                    JSONObject item = library.find(hash == null ? "" : hash);
                    if (movie != null && movie.has("catalog_id")) page.details(movie);
                    // With episodes requested and a saved file list, the picker reopens at the
                    // returned index if it is positive, otherwise at the saved one; the resume
                    // setting decides whether the picked position is kept.
                    if (episodes && item.optJSONArray("files") != null) {
                        EpisodePicker.show(this, item, index > 0 ? index : item.optInt("index", -1),
                                (track, position) -> play(item, track.optInt("id", 1), track.optString("path"),
                                        getSharedPreferences("settings", MODE_PRIVATE).getBoolean("resume", true) ? position : 0, true),
                                () -> {}, true);
                    } else if (!backToMovie) page.restoreFocus();
                }
            });
            return;
        }
        // The link comes from the intent data; shared text overrides it, and a magnet extra
        // overrides both.
        String value = intent.getDataString();
        if (Intent.ACTION_SEND.equals(intent.getAction())) value = intent.getStringExtra(Intent.EXTRA_TEXT);
        String extra = intent.getStringExtra("magnet");
        if (extra != null) value = extra;
        // The link is added only if the activity is still there, and then leaves the intent, so a
        // recreated activity does not add it again.
        if (value != null && value.startsWith("magnet:?")) {
            String magnet = value;
            main.postDelayed(() -> {
                if (isFinishing() || isDestroyed()) return;
                intent.removeExtra("magnet"); intent.removeExtra(Intent.EXTRA_TEXT); intent.setData(null);
                addMagnet(magnet);
            }, 900);
        }
    }

    private int dpToPx(float d) { return Ui.dp(this, d); }

    /**
     * Posted so background threads can call it; it does nothing while status is null.
     */
    private void note(String message) { main.post(() -> { if (status != null) status.setText(message); }); }

    /**
     * Builds the catalog with its callbacks. Without startup it becomes the content view directly.
     * With startup it sits under a full-screen cover that takes focus, and both are hidden from
     * accessibility until finishStartup.
     */
    private void render(boolean startup) {
        catalogScreen = new CatalogScreen(this, new CatalogScreen.Actions() {
            @Override public void settings() { MainActivity.this.settings(); }
            // Keeps the card in selectedMovie so addMagnet can attach it to the saved entry.
            @Override public void play(String link, JSONObject movie) {
                backToMovie = true;
                selectedMovie = movie;
                addMagnet(link);
            }
            // Local entries open through the history path rather than the card.
            @Override public void local(JSONObject movie) { backToMovie = false; open(movie); }
        });
        if (!startup) {
            browseRoot = catalogScreen;
            setContentView(catalogScreen);
            return;
        }

        // Startup cover hides the catalog while it warms up
        FrameLayout root = new FrameLayout(this);
        browseRoot = root;
        root.addView(catalogScreen, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        startupCover = new FrameLayout(this);
        startupCover.setBackgroundColor(0xFF090C12);
        // Clickable and focusable, so touches and focus stay on the cover and do not reach the
        // catalog below.
        startupCover.setClickable(true);
        startupCover.setFocusableInTouchMode(true);
        startupCover.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        catalogScreen.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        root.addView(startupCover, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        ImageView still = new ImageView(this);
        still.setScaleType(ImageView.ScaleType.FIT_CENTER);
        still.setImageResource(R.drawable.beaver_startup_still);
        // In portrait the art is 1.55 times the screen width and centred, so its sides are
        // cropped. Example: 1080 px gives 1674 px.
        int startupWidth = Ui.portrait(this)
                ? Math.round(getResources().getDisplayMetrics().widthPixels * 1.55f) : MATCH_PARENT;
        startupCover.addView(still, new FrameLayout.LayoutParams(startupWidth, MATCH_PARENT, Gravity.CENTER));
        setContentView(root);
        startupCover.requestFocus();
        catalogScreen.warmStartupCategories();
        // endStartup is the same Runnable that finishStartup removes, so an early finish cancels
        // this timer.
        main.postDelayed(endStartup, STARTUP_MS);

        // With motion turned off or animators disabled, only the still image stays and no video
        // plays.
        if (Ui.motion(this) == 0 || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !ValueAnimator.areAnimatorsEnabled())) return;
        // The still is hidden while the video runs; the error listener shows it again.
        still.setVisibility(View.INVISIBLE);
        startupVideo = new VideoView(this);
        startupVideo.setFocusable(false);
        startupCover.addView(startupVideo, new FrameLayout.LayoutParams(startupWidth, MATCH_PARENT, Gravity.CENTER));
        startupVideo.setOnPreparedListener(player -> player.setVolume(0f, 0f));
        startupVideo.setOnErrorListener((player, type, extra) -> {
            if (startupVideo != null) startupVideo.setVisibility(View.GONE);
            still.setVisibility(View.VISIBLE);
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own.
            return true;
        });
        startupVideo.setVideoURI(Uri.parse("android.resource://" + getPackageName()
                + "/" + R.raw.beaver_startup));
        startupVideo.start();
    }

    /**
     * Does nothing once the cover is gone, so repeated calls are harmless. With enterApplication
     * false (onStop, onDestroy) it only tears down; with true it also applies the account gate,
     * restores focus, warms categories and checks for updates.
     */
    private void finishStartup(boolean enterApplication) {
        if (startupCover == null) return;
        main.removeCallbacks(endStartup);
        if (startupVideo != null) {
            startupVideo.stopPlayback();
            startupVideo = null;
        }
        ((ViewGroup) startupCover.getParent()).removeView(startupCover);
        startupCover = null;
        catalogScreen.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        if (enterApplication && !isFinishing() && !isDestroyed()) {
            enforceAccount();
            catalogScreen.restoreFocus();
            catalogScreen.warmStartupCategories();
            checkEntranceUpdate();
        }
    }

    private void checkEntranceUpdate() {
        // At most one check per start, and none while finishing.
        if (entranceUpdateChecked || isFinishing() || isDestroyed()) return;
        entranceUpdateChecked = true;
        new UpdateClient(this).check(false);
    }

    /**
     * A signed-out user needs no server check and goes straight to the gate. Otherwise the session
     * is validated asynchronously and the gate is reapplied when the result comes back.
     */
    private void validateAccount() {
        if (checkingAccount) return;
        if (!AccountSync.signedIn(this)) { enforceAccount(); return; }
        checkingAccount = true;
        AccountSync.validateSession(this, ignored -> { checkingAccount = false; enforceAccount(); });
    }

    /**
     * Hides the catalog while signed out and shows the required account screen. This does not
     * happen under the startup cover or while an earlier screen is still open; a closed screen is
     * replaced by a new one.
     */
    private void enforceAccount() {
        if (isFinishing() || isDestroyed() || catalogScreen == null) return;
        boolean signed = AccountSync.signedIn(this);
        catalogScreen.setVisibility(signed ? View.VISIBLE : View.INVISIBLE);
        if (!signed && startupCover == null
                && (requiredAccount == null || requiredAccount.closed)) {
            requiredAccount = new AccountScreen(this);
            requiredAccount.showRequired();
        }
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && catalogScreen != null)
            catalogScreen.releaseRemoteMenuFocus();
        if (startupCover != null) {
            int key = event.getKeyCode();
            // DPAD_UP to DPAD_CENTER covers the four directions and center (key codes 19 to 23).
            // These keys, Enter and Back are swallowed while the cover shows; other keys pass
            // through.
            if ((key >= KeyEvent.KEYCODE_DPAD_UP && key <= KeyEvent.KEYCODE_DPAD_CENTER)
                    || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_BACK) return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void refreshCollection() { if (catalogScreen != null) catalogScreen.refreshLocal(); }

    /**
     * Removes release tags as whole words regardless of case, turns underscores into spaces and
     * collapses whitespace. Example: "Film_2020 WEB-DL x264" becomes "Film 2020".
     */
    static String cleanTitle(String value) {
        return value.replaceAll("(?i)\\b(WEB[- .]?DL|WEBRip|BluRay|BDRip|HDRip|x264|x265|H[.]?264|H[.]?265|HEVC)\\b", "").replace('_', ' ').replaceAll("\\s{2,}", " ").trim();
    }

    static boolean validMagnet(String link) {
        return MagnetRules.valid(link);
    }

    private void addMagnet(String link) {
        if (!validMagnet(link)) { Ui.message(this, "Неверная ссылка", "Добавь magnet-ссылку на раздачу."); return; }
        // A card set for a refused attempt is dropped, so a later add does not take it.
        if (busy) { selectedMovie = null; note("Дождись завершения получения списка файлов."); return; }
        // From here until a result or a cancel, further adds are refused.
        busy = true;
        // Captured because selectedMovie can change while the job runs; the retry button puts it
        // back.
        final JSONObject fallbackMovie = selectedMovie;
        EngineService.start(this);
        note("Подключаемся к раздаче…");
        // The token identifies this attempt. Cancel, dialog cancel or onDestroy bump generation,
        // and then this job and its posted results drop out.
        int token = ++generation;
        boolean series = fallbackMovie != null && ProgramProgress.series(fallbackMovie, 0);
        LuxUi.Preparation scene = new LuxUi.Preparation(this, series);
        FrameLayout layer = new FrameLayout(this);
        layer.setTag("preparation");
        layer.addView(scene, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        AlertDialog preparation = Ui.page(this, layer);
        preparationDialog = preparation;
        // Frees busy at once; the io thread may still be inside a call, but its results fail the
        // token check.
        TextView cancel = Ui.button(this, "Отмена", () -> {
            generation++; busy = false; preparation.dismiss(); preparationDialog = null;
        });
        FrameLayout.LayoutParams cancelParams = new FrameLayout.LayoutParams(dpToPx(170), dpToPx(44), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        cancelParams.bottomMargin = dpToPx(16);
        layer.addView(cancel, cancelParams);
        preparation.setOnCancelListener(dialog -> { generation++; busy = false; preparationDialog = null; });
        io.execute(() -> {
            try {
                Diagnostics.record(this, "prepare_start", fallbackMovie == null ? "magnet" : fallbackMovie.optString("title"));
                // Blocks the io thread until the engine is configured and any cache cleanup has
                // ended.
                Api.awaitConfigured(this);
                Api.awaitCacheCleanup();
                Diagnostics.record(this, "engine_ready", "preparing torrent metadata");
                JSONObject add = Api.object("action", "add", "link", link);
                add.put("save_to_db", false);
                boolean rescue = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("network_compat", false);
                JSONObject rescued = null;
                // With the network compatibility setting, the rescue runs first and its failures
                // are ignored; a non-null result replaces the engine add call.
                if (rescue) { try { rescued = MetadataRescue.load(this, fallbackMovie, link); } catch (Exception ignored) {} }
                if (token != generation) return;
                boolean usedFallback = rescued != null;
                JSONObject added = rescued != null ? rescued : new JSONObject(Api.call("/torrents", add, 15000));
                String hash = added.optString("hash");
                // Poll until the peers deliver the file list; try the metadata rescue once on the way
                for (int i = 0; i < 75; i++) {
                    if (token != generation) return;
                    if (added.optJSONArray("file_stats") != null && added.optJSONArray("file_stats").length() > 0) break;
                    if (i == 8 && !usedFallback) {
                        try {
                            JSONObject fallback = MetadataRescue.load(this, fallbackMovie, link);
                            if (fallback != null) added = fallback;
                        } catch (Exception ignored) {}
                        if (token != generation) return;
                        usedFallback = true;
                        if (added.optJSONArray("file_stats") != null && added.optJSONArray("file_stats").length() > 0) break;
                    }
                    // Every eighth round (0, 8, 16, …) logs peer statistics to the playback
                    // journal.
                    if (i % 8 == 0) {
                        JSONObject metadata = new JSONObject();
                        metadata.put("event", "prepare_peers").put("hash", hash).put("vpnActive", Diagnostics.vpnActive(this));
                        for (String key : new String[]{"active_peers", "total_peers", "download_speed", "loaded_size", "stat"})
                            if (added.has(key)) metadata.put(key, added.get(key));
                        PlaybackJournal.event(this, metadata);
                    }
                    Thread.sleep(900);
                    // Fetches the torrent state by hash for the next round. The fetch after the
                    // last round is checked only below the loop.
                    added = Api.torrent("get", hash);
                }
                JSONArray files = added.optJSONArray("file_stats");
                if (files == null || files.length() == 0)
                    throw new IOException("Пиры пока не передали список файлов. Проверь активность раздачи и попробуй ещё раз.");
                Diagnostics.record(this, "prepare_files_ready", "hash=" + hash + " files=" + files.length());
                String torrentTitle = added.optString("title");
                // The title falls back from title to name to a default label.
                String title = torrentTitle.isEmpty() ? added.optString("name", "Раздача") : torrentTitle;
                JSONObject saved = library.find(hash);
                saved.put("hash", hash).put("magnet", link).put("title", title).put("files", files);
                // A catalog card replaces the torrent title with its own title, poster and year,
                // and is stored whole; selectedMovie is cleared because it has been used.
                if (fallbackMovie != null) {
                    saved.put("poster", fallbackMovie.optString("poster"));
                    saved.put("title", fallbackMovie.optString("title"));
                    saved.put("year", fallbackMovie.optString("year"));
                    saved.put("catalog_movie", fallbackMovie);
                    selectedMovie = null;
                }
                library.save(saved);
                // Back on the main thread, a stale token means the attempt was cancelled, and
                // nothing changes.
                main.post(() -> {
                    if (token != generation) return;
                    busy = false;
                    refreshCollection();
                    note("Раздача добавлена");
                    chooseFiles(saved);
                });
            } catch (Exception error) {
                // Recorded even for a cancelled attempt; the UI part is skipped then.
                Diagnostics.record(this, "operation_failed", error.getClass().getSimpleName() + ": " + error.getMessage());
                main.post(() -> {
                    if (token != generation) return;
                    busy = false;
                    note("Не удалось добавить раздачу");
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle("Не удалось подключиться")
                            .setMessage(friendly(error)).setPositiveButton("Повторить", (d, which) -> {
                                selectedMovie = fallbackMovie;
                                addMagnet(link);
                            }).setNegativeButton("Назад", null);
                    // The button that opens the card to pick another release appears only for a
                    // known card and when backToMovie is false.
                    if (fallbackMovie != null && !backToMovie)
                        dialog.setNeutralButton("Другую раздачу", (d, which) -> catalogScreen.visibleBrowsePage().details(fallbackMovie));
                    AlertDialog shown = dialog.create();
                    Ui.dialogStyle(shown, this); shown.show();
                    dismissPreparation();
                });
            }
        });
    }

    /**
     * Maps common network failures to user text by searching the class name plus message, and the
     * order matters: an SSL error that mentions a refused connection gets the certificate text.
     * Other messages are cut to 280 characters, and a null message gets a generic text.
     */
    private String friendly(Exception error) {
        String value = error.getMessage();
        String all = error.getClass().getSimpleName() + " " + value;
        if (all.contains("UnknownHost")) return "Не удалось определить адрес источника. Проверь сеть; при блокировке DNS включи резервный доступ в настройках сети.";
        if (all.contains("SSL") || all.contains("certificate")) return "Источник не прошёл проверку сертификата. Проверь дату устройства или используй резервный доступ к источникам.";
        if (all.contains("ConnectException") || all.contains("Connection refused")) return "Нет соединения с движком или источником. Повтори подключение; если ошибка останется, сохрани диагностику.";
        if (all.contains("SocketTimeout")) return "Источник не ответил вовремя. Повтори подключение или выбери другую раздачу.";
        return value == null ? "Неизвестная ошибка движка" : value.length() > 280 ? value.substring(0, 280) : value;
    }

    /**
     * Signed-out users and never-viewed entries open directly. Otherwise the account syncs first,
     * then the entry is looked up fresh by its sync key and opened only if it is still in history.
     * A changed ticket or category discards the callback.
     */
    private void open(JSONObject saved) {
        if (!AccountSync.signedIn(this) || saved.optLong("viewed") == 0) { openHistory(saved); return; }
        int token = ++historyRefreshTicket;
        String historyKey = SyncPayload.key(saved);
        String category = catalogScreen.category;
        AccountSync.beforeResume(this, () -> {
            if (token != historyRefreshTicket || !category.equals(catalogScreen.category)) return;
            // A new Library reads the list as stored after the sync.
            JSONArray all = new Library(this).all();
            for (int i = 0; i < all.length(); i++) {
                JSONObject current = all.optJSONObject(i);
                if (current == null || !historyKey.equals(SyncPayload.key(current))
                        || current.optLong("viewed") <= 0) continue;
                openHistory(current);
                return;
            }
            refreshCollection();
            Toast.makeText(this, "Запись больше не находится в истории", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * With no positive index, or with neither position nor viewed time, the file chooser opens.
     * Otherwise a menu offers resume, restart, another file or the card, and resume and restart
     * play the same file at the saved position or at 0.
     */
    private void openHistory(JSONObject saved) {
        long position = saved.optLong("position");
        int index = saved.optInt("index", -1);
        if (index <= 0 || (position <= 0 && saved.optLong("viewed") <= 0)) { chooseFiles(saved); return; }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(cleanTitle(saved.optString("title"))
                        + (ProgramProgress.episode(saved, index, saved.optString("file")).isEmpty() ? ""
                        : "\n" + ProgramProgress.episode(saved, index, saved.optString("file"))))
                .setItems(new String[]{"Продолжить с " + Api.clock(position),
                                ProgramProgress.episode(saved, index, saved.optString("file")).isEmpty() ? "Начать заново"
                                        : "Начать серию заново",
                                "Выбрать другую серию / файл",
                                "Перейти в карточку фильма"},
                        (d, which) -> {
                            // which indexes the items array: 0 resume, 1 restart, 2 choose a file,
                            // 3 open the card.
                            if (which == 3) openMovieCard(saved);
                            else if (which == 2) chooseFiles(saved);
                            else play(saved, index, saved.optString("file"), which == 0 ? position : 0);
                        })
                .create();
        Ui.dialogStyle(dialog, this); dialog.show();
    }

    /**
     * Uses the stored card, or the entry itself if it has a catalog id; otherwise it searches by
     * cleaned title. Example: "Film.2020.1080p.mkv" loses 1080p and mkv, its dots become spaces,
     * the year is removed, and the query is "Film".
     */
    private void openMovieCard(JSONObject saved) {
        JSONObject card = saved.optJSONObject("catalog_movie");
        if (card == null && saved.has("catalog_id")) card = saved;
        if (card != null && card.has("catalog_id")) {
            catalogScreen.details(card);
            return;
        }
        String query = cleanTitle(saved.optString("title"))
                .replaceAll("(?i)\\b(2160p|1080p|720p|UHD|remux|hybrid|dovi|mkv|mp4)\\b", " ")
                .replace('.', ' ').replaceAll("\\b(?:19|20)\\d{2}\\b", " ")
                .replaceAll("\\s+", " ").trim();
        catalogScreen.search(query);
    }

    /**
     * Without a file list, the entry is added again from its magnet, with its card (or the entry
     * itself if it has a catalog id) as selectedMovie. One video plays at once, at the saved
     * position if resume is on; several open the picker.
     */
    private void chooseFiles(JSONObject saved) {
        JSONArray files = saved.optJSONArray("files");
        if (files == null) {
            if ((selectedMovie = saved.optJSONObject("catalog_movie")) == null && saved.has("catalog_id"))
                selectedMovie = saved;
            addMagnet(saved.optString("magnet")); return;
        }
        ArrayList<JSONObject> videos = new ArrayList<>();
        for (int i = 0; i < files.length(); i++) {
            JSONObject item = files.optJSONObject(i);
            if (item != null && Api.video(item.optString("path"))) videos.add(item);
        }
        if (videos.isEmpty()) { dismissPreparation(); Ui.message(this, "Нет видео", "В раздаче нет поддерживаемых видеофайлов."); return; }
        if (videos.size() == 1) {
            JSONObject file = videos.get(0);
            play(saved, file.optInt("id", 1), file.optString("path"), getSharedPreferences("settings", MODE_PRIVATE).getBoolean("resume", true) ? saved.optLong("position") : 0);
            return;
        }
        EpisodePicker.show(this, saved, saved.optInt("index", -1),
                (item, position) -> play(saved, item.optInt("id", 1), item.optString("path"),
                        getSharedPreferences("settings", MODE_PRIVATE).getBoolean("resume", true) ? position : 0, true),
                () -> {}, true);
        // Closed after the picker is shown. The single-video path leaves it to onStop, which
        // closes it once returningToRetainedPage is set.
        dismissPreparation();
    }

    private void play(JSONObject saved, int index, String path, long position) { play(saved, index, path, position, false); }

    /**
     * Builds the player intent from the entry. return_search_query is added only when a search
     * page sits above the catalog, so the return can rerun that search.
     */
    private void play(JSONObject saved, int index, String path, long position, boolean episodes) {
        Intent player = new Intent(this, PlayerActivity.class);
        player.putExtra("hash", saved.optString("hash"));
        player.putExtra("magnet", saved.optString("magnet"));
        player.putExtra("title", saved.optString("title"));
        player.putExtra("index", index);
        player.putExtra("file", path);
        player.putExtra("position", position);
        player.putExtra("back_to_movie", backToMovie);
        player.putExtra("back_to_episodes", episodes);
        CatalogScreen activeCatalog = catalogScreen == null ? null : catalogScreen.visibleBrowsePage();
        if (activeCatalog != null && activeCatalog != catalogScreen)
            player.putExtra("return_search_query", activeCatalog.query);
        // Makes onStop, onResume and the return intent close the preparation dialog instead of
        // rebuilding pages.
        returningToRetainedPage = true;
        startActivity(player);
    }

    private void dismissPreparation() {
        if (preparationDialog == null) return;
        preparationDialog.dismiss();
        preparationDialog = null;
    }

    private void settings() { new SettingsScreen(this, this::diagnostics).show(); }

    /**
     * Queries the engine on the io thread, so it waits behind any preparation job. Cache bytes
     * become MB by integer division, for example 209715200 gives 200. Any failure gives a short
     * report with the friendly text.
     */
    private void diagnostics() {
        io.execute(() -> {
            String report;
            try {
                String echo = Api.call("/echo", null, 2000);
                JSONObject settings = new JSONObject(Api.call("/settings", Api.object("action", "get"), 3000));
                ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
                ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(memory);
                report = "Движок: " + echo.trim() + "\nКэш: " + settings.optLong("CacheSize") / 1048576 + " МБ" +
                        "\nПредбуфер: " + settings.optInt("PreloadCache") + "% кэша" +
                        "\nСоединения: " + settings.optInt("ConnectionsLimit") + "\nСвободно ОЗУ: " + Api.size(memory.availMem) +
                        "\nAndroid: " + Build.VERSION.RELEASE + " · " + Build.MODEL +
                        "\n\nПорт движка: только 127.0.0.1:18090\nДиск для видео: не используется";
            } catch (Exception e) {
                Diagnostics.record(this, "operation_failed", e.getClass().getSimpleName() + ": " + e.getMessage());
                report = "Движок сейчас недоступен.\n" + friendly(e);
            }
            String result = report;
            main.post(() -> Ui.message(this, "Диагностика", result));
        });
    }

    @Override protected void onDestroy() {
        finishStartup(false);
        // Makes any running job and its posted results drop; shutdownNow interrupts the io thread,
        // which can break the sleep in the polling loop.
        generation++;
        if (preparationDialog != null) preparationDialog.dismiss();
        if (catalogScreen != null) catalogScreen.close();
        io.shutdownNow();
        super.onDestroy();
    }

}

/*
 * Runs a pre-roll advertisement over the player before content starts. begin decides whether an ad
 * runs and records an ad session through AdDelivery. It then lays a transparent surface over the
 * parent and loads a local HTML5 player in a WebView, which reports back through a web message
 * listener. If that player fails before an ad starts, webFailed switches once to TvVastAd on the
 * same surface. finish disposes the views and runs the ready callback, while close disposes them
 * without running it; the finished and closed flags make both terminal and gate every callback.
 */
package ru.jaltador.films;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

final class Preroll {
    private final Activity activity;
    private final FrameLayout parent;
    private final String owner;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Event names already reported; event adds to this set, so each name is enqueued at most once
     * per Preroll.
     */
    private final Set<String> sent = new HashSet<>();
    private FrameLayout surface;
    private WebView web;
    private TvVastAd tv;
    private JSONObject session;
    private Runnable ready;
    /**
     * waiting starts true, so pending() holds from construction until finish or close runs.
     */
    private boolean waiting = true, finished, closed, adStarted, fallbackUsed;
    /**
     * Bumped for each WebView built and on fallback, so a load timeout can tell whether its
     * WebView is still current.
     */
    private int htmlRevision;
    private String htmlFixture;
    Preroll(Activity activity, FrameLayout parent) {
        // The account is captured once, and event drops reports after the signed-in user changes.
        this.activity = activity; this.parent = parent; owner = AccountSync.user(activity);
    }
    boolean pending() { return waiting && !closed; }
    void begin(String contentId, String videoKey, Runnable ready) {
        this.ready = ready;
        // With no content id or no signed-in account there is no ad, but finish() still runs ready
        // so playback can continue.
        if (contentId == null || contentId.isEmpty() || !AccountSync.signedIn(activity)) { finish(); return; }
        // A fresh id per begin goes into both the ad-session record and the session JSON, so
        // messages from the page can be matched to this run.
        String launch = UUID.randomUUID().toString();
        session = AdDelivery.cached(activity); if (session == null) session = new JSONObject();
        try {
            session.put("session_id", launch);
            // The session record is enqueued even when ads are disabled, carrying the
            // client_ad_enabled value seen here.
            AdDelivery.enqueue(activity, owner, "ad-session", new JSONObject().put("launch_id", launch).put("content_id", contentId).put("episode", videoKey).put("platform", Ui.isTv(activity) ? "android_tv" : "android").put("client_ad_enabled", session.optBoolean("enabled")));
        } catch (Exception ignored) {}
        AdDelivery.refresh(activity);
        if (!session.optBoolean("enabled")) { finish(); return; }
        // Saved volume defaults to 100 and travels to the page inside the session JSON.
        try { session.put("volume", activity.getSharedPreferences("player", Context.MODE_PRIVATE).getInt("volume_percent", 100)).put("native_fallback", true); } catch (Exception ignored) {}
        // The surface stays transparent until event("ad_start") turns it black.
        surface = new FrameLayout(activity); surface.setBackgroundColor(Color.TRANSPARENT); surface.setFocusable(true);
        parent.addView(surface, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); surface.requestFocus();
        // Hard upper bound on the whole preroll, capped at three minutes.
        main.postDelayed(() -> { if (!finished) { event("ad_error"); finish(); } }, Math.min(180000, session.optInt("max_ad_ms", 180000)));
        // showWeb adds the WebView to surface, so surface must exist first.
        showWeb(session);
    }
    @SuppressLint({"SetJavaScriptEnabled", "RequiresFeature"})
    private void showWeb(JSONObject session) {
        try {
            // Without the message listener the page cannot report events, so go straight to the
            // native fallback.
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) { webFailed(); return; }
            int revision = ++htmlRevision;
            web = new WebView(activity); web.setBackgroundColor(Color.TRANSPARENT);
            web.getSettings().setJavaScriptEnabled(true);
            web.getSettings().setMediaPlaybackRequiresUserGesture(false);
            web.getSettings().setAllowFileAccess(false); web.getSettings().setAllowContentAccess(false);
            web.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            web.getSettings().setSaveFormData(false);
            WebViewCompat.addWebMessageListener(web, "BeaverAds", Collections.singleton("https://appassets.androidplatform.net"), (view, message, origin, mainFrame, reply) -> {
                // Ignore subframes, a WebView already replaced by fallback, and anything after the
                // preroll ended.
                if (!mainFrame || view != web || closed || finished) return;
                try {
                    JSONObject event = new JSONObject(message.getData());
                    if (!session.optString("session_id").equals(event.optString("session_id"))) return;
                    String name = event.optString("event");
                    if (name.equals("diagnostic")) {
                        JSONObject details = event.optJSONObject("details");
                        Diagnostics.record(activity, "preroll_sdk_error", details == null ? "unknown" : details.toString());
                        return;
                    }
                    // An error or no-fill before an ad starts triggers fallback; after ad_start it
                    // is only reported through event.
                    if ((name.equals("ad_error") || name.equals("ad_no_fill")) && !adStarted) { webFailed(); return; }
                    // finished ends the preroll, and other ad_ names are passed to event, which
                    // keeps only its allowed list.
                    if (name.equals("finished")) finish();
                    else if (name.startsWith("ad_")) event(name);
                } catch (Exception ignored) {}
            });
            surface.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            WebViewAssetLoader assets = new WebViewAssetLoader.Builder().addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(activity)).build();
            web.setWebChromeClient(new WebChromeClient() {
                // A 1x1 bitmap replaces the default video poster.
                @Override public Bitmap getDefaultVideoPoster() { return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); }
                // Returning true swallows page console output.
                @Override public boolean onConsoleMessage(ConsoleMessage message) { return true; }
            });
            web.setWebViewClient(new WebViewClient() {
                @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { return assets.shouldInterceptRequest(request.getUrl()); }
                @Override public void onPageFinished(WebView view, String url) {
                    // The player is started only for the player page, and it receives the whole
                    // session JSON, including session_id and volume.
                    if (view == web && !closed && !finished && url.equals("https://appassets.androidplatform.net/assets/ad-player/player.html"))
                        view.evaluateJavascript("window.BeaverPreroll&&window.BeaverPreroll.start(" + session.toString() + ")", null);
                }
                @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { if (view == web && request.isForMainFrame()) webFailed(); }
                // Subframe navigations proceed, while main-frame navigations are always blocked;
                // https links with a user gesture open in an external activity instead.
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if (!request.isForMainFrame()) return false;
                    if (request.hasGesture() && "https".equals(request.getUrl().getScheme())) try { activity.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())); } catch (Exception ignored) {}
                    return true;
                }
            });
            // If no ad has started within timeout_ms (default 12000), fall back. After a fallback,
            // htmlRevision has changed and this check does nothing.
            main.postDelayed(() -> { if (revision == htmlRevision && !adStarted && !finished) webFailed(); }, session.optInt("timeout_ms", 12000));
            web.loadUrl("https://appassets.androidplatform.net/assets/ad-player/player.html");
            web.requestFocus();
        } catch (Exception ignored) { webFailed(); }
    }
    private void webFailed() {
        if (closed || finished) return;
        // A second failure, or a failure after the ad started, ends the preroll with ad_error.
        if (adStarted || fallbackUsed) { event("ad_error"); finish(); return; }
        // One-time switch from the HTML5 player to the native VAST player.
        fallbackUsed = true;
        htmlRevision++;
        Diagnostics.record(activity, "preroll_linear_fallback", "HTML5 advertising unavailable before ad start");
        // web is cleared before destroying, so late listener callbacks fail the view != web check.
        WebView oldWeb = web; web = null;
        if (oldWeb != null) { oldWeb.stopLoading(); surface.removeView(oldWeb); oldWeb.destroy(); }
        // Uses fallback_tag_url, else tag_url, else an empty string; TvVastAd reports through
        // event and ends through finish.
        tv = new TvVastAd(activity, surface, session.optString("fallback_tag_url", session.optString("tag_url")), this::event, this::finish);
        tv.start();
    }
    void event(String name) {
        // Reports only with a session, under the same account, for a listed name, and the first
        // time that name is seen.
        if (session == null || !owner.equals(AccountSync.user(activity)) || !Arrays.asList("ad_start", "ad_impression", "ad_first_quartile", "ad_midpoint", "ad_third_quartile", "ad_complete", "ad_error", "ad_no_fill", "ad_cancel", "content_start", "content_complete").contains(name) || !sent.add(name)) return;
        // adStarted makes later failures end the preroll rather than switch players.
        if (name.equals("ad_start")) { adStarted = true; if (surface != null) surface.setBackgroundColor(Color.BLACK); }
        String sessionId = session.optString("session_id");
        try { AdDelivery.enqueue(activity, owner, "ad-event", new JSONObject().put("session_id", sessionId).put("event", name)); } catch (Exception ignored) {}
    }
    void volume(int percent) {
        // The clamped value is persisted and sent to whichever player currently exists.
        percent = PlayerVolume.clamp(percent);
        activity.getSharedPreferences("player", Context.MODE_PRIVATE).edit().putInt("volume_percent", percent).apply();
        if (tv != null) tv.volume(percent); if (web != null) web.evaluateJavascript("window.BeaverPreroll&&window.BeaverPreroll.volume(" + percent + ")", null);
    }
    private void finish() {
        if (closed || finished) return;
        // Clearing all callbacks cancels both the overall and the HTML load timeouts; ready runs
        // only after the views are removed.
        finished = true; waiting = false; main.removeCallbacksAndMessages(null); dispose();
        if (ready != null) ready.run();
    }
    private void dispose() {
        // Order matters: players are released before the surface that hosts them is detached.
        if (tv != null) { tv.close(); tv = null; }
        if (web != null) { web.stopLoading(); web.destroy(); web = null; }
        if (surface != null) { parent.removeView(surface); surface = null; }
    }
    void close() {
        if (closed) return;
        // ad_cancel is sent before closed is set, and only if an enabled session was still
        // running; close never runs ready.
        if (!finished && session != null && session.optBoolean("enabled")) event("ad_cancel");
        closed = true; waiting = false; main.removeCallbacksAndMessages(null); dispose();
    }
}

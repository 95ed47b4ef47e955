/*
 * Shows a dimmed, dialog-style screen for text shared through ACTION_SEND. Magnet links go
 * straight to MainActivity; other text must come from a signed-in user and contain a Reel link,
 * which AccountSync.analyzeReel turns into catalogue candidates. Each step replaces the contents
 * of one scrollable body: a spinner while waiting, a message, or up to three choices. One
 * confident match is added to favourites directly, and a successful add closes the screen after a
 * short delay.
 */
package ru.jaltador.films;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Receives a shared Instagram Reel and adds the matching catalogue entry to favourites. */
public final class ShareReelActivity extends Activity {
    /**
     * Runs the delayed finish after a successful add, and onDestroy clears it so it cannot fire
     * after the screen is gone.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private Artwork artwork;
    private LinearLayout body;
    /**
     * Set while a favourite request is in flight so repeated taps do not send duplicates.
     */
    private boolean adding;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Non-SEND intents give an empty string; a SEND intent without EXTRA_TEXT gives null.
        String shared = Intent.ACTION_SEND.equals(getIntent().getAction())
                ? getIntent().getStringExtra(Intent.EXTRA_TEXT) : "";
        if (shared != null && shared.trim().startsWith("magnet:?")) {
            // Shared magnet links are handed over to the main screen.
            startActivity(new Intent(this, MainActivity.class).setAction(Intent.ACTION_VIEW)
                    .setData(Uri.parse(shared.trim())));
            finish();
            return;
        }
        // A transparent window with a 0.48 dim lets the rounded DialogSurface float over the
        // dimmed app behind it.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.dimAmount = 0.48f;
        getWindow().setAttributes(attrs);
        LinearLayout root = Ui.column(this);
        root.setPadding(dp(20), dp(16), dp(20), dp(16));
        root.setBackground(new DialogSurface(this));
        root.setClipToOutline(true); root.setElevation(dp(12));
        root.addView(new BeaverBrand(this, 240, 52));
        // Cap the scroll area at 60% of the screen height.
        ScrollView scroll = new ScrollView(this) {
            @Override protected void onMeasure(int width, int height) {
                // AT_MOST lets short content stay short. Example: on a 2000 px tall display the
                // scroll area grows to at most 1200 px.
                super.onMeasure(width, MeasureSpec.makeMeasureSpec(
                        (int) (getResources().getDisplayMetrics().heightPixels * 0.6f), MeasureSpec.AT_MOST));
            }
        };
        Ui.scrollStyle(scroll);
        body = Ui.column(this); body.setPadding(0, dp(18), 0, dp(16)); scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // This bottom button closes the screen at any stage.
        root.addView(Ui.button(this, "", this::finish), new LinearLayout.LayoutParams(MATCH_PARENT, dp(46)));
        setContentView(root);
        // Example: on a screen 360 dp wide the dialog is min(480, 328) = 328 dp wide.
        getWindow().setLayout(Math.min(dp(480), getResources().getDisplayMetrics().widthPixels - dp(32)),
                WindowManager.LayoutParams.WRAP_CONTENT);
        artwork = new Artwork(this, new Catalog(this));

        // Each early return leaves the message on screen until the user closes it.
        if (!AccountSync.signedIn(this)) { message("Сначала войдите в аккаунт Beaver Films, затем поделитесь роликом снова.", false); return; }
        String reel = ReelLink.extract(shared);
        if (reel.isEmpty()) { message("Нужна ссылка на Instagram Reel. Карусели пока не поддерживаются.", false); return; }
        waiting("Бобёр ищет фильм…");
        // No candidates gives one of two messages depending on whether status is unavailable.
        // Status matched with exactly one candidate adds it at once; anything else, such as
        // matched with two candidates, shows the choice list.
        AccountSync.analyzeReel(this, reel, (result, error) -> {
            if (error != null) message(error, false);
            else {
                JSONArray candidates = result.optJSONArray("candidates");
                String status = result.optString("status");
                if (candidates == null || candidates.length() == 0) message("unavailable".equals(status)
                        ? "Instagram не отдал описание. Попробуйте позже." : "Не удалось найти нужный фильм или сериал в каталоге.", false);
                else if ("matched".equals(status) && candidates.length() == 1) {
                    JSONObject candidate = candidates.optJSONObject(0).optJSONObject("movie");
                    if (candidate != null) add(candidate); else message("Не удалось прочитать результат поиска.", false);
                } else choices(candidates);
            }
        });
    }

    /**
     * Converts density-independent pixels to pixels for this activity's display.
     */
    private int dp(int value) { return Ui.dp(this, value); }

    /**
     * Replaces whatever the body showed with a centred spinner and caption.
     */
    private void waiting(String text) {
        body.removeAllViews();
        SmoothSpinner spinner = new SmoothSpinner(this);
        spinner.setContentDescription("Поиск фильма");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(40), dp(40));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        body.addView(spinner, params);
        TextView label = Ui.text(this, text, 18, Ui.TEXT);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, dp(12), 0, 0);
        body.addView(label);
    }

    /**
     * Only a true finish schedules closing, 1.7 seconds later; error messages stay until the user
     * closes the screen.
     */
    private void message(String text, boolean finish) {
        body.removeAllViews();
        TextView label = Ui.text(this, text, 17, Ui.TEXT);
        label.setGravity(Gravity.CENTER); label.setPadding(0, dp(12), 0, dp(12));
        body.addView(label);
        if (finish) {
            main.postDelayed(this::finish, 1700);
        }
    }

    /**
     * At most the first three candidates are shown, and entries without a movie object are
     * skipped, so fewer rows may appear.
     */
    private void choices(JSONArray candidates) {
        body.removeAllViews();
        TextView title = LuxUi.heading(this, "Какой фильм добавить?", 20);
        title.setPadding(0, 0, 0, dp(6)); body.addView(title);
        body.addView(Ui.text(this, "Проверьте название и год", 14, Ui.MUTED));
        for (int i = 0; i < Math.min(3, candidates.length()); i++) {
            JSONObject candidate = candidates.optJSONObject(i), movie = candidate == null ? null : candidate.optJSONObject("movie");
            if (movie == null) continue;
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(9), dp(8), dp(9), dp(8)); Ui.focus(row, this);
            row.setContentDescription(movie.optString("title") + ", " + movie.optString("year"));
            ImageView poster = new ImageView(this); poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            row.addView(poster, new LinearLayout.LayoutParams(dp(52), dp(78)));
            artwork.poster(poster, movie, null);
            LinearLayout text = Ui.column(this); text.setPadding(dp(12), 0, 0, 0);
            TextView name = LuxUi.heading(this, movie.optString("title"), 17); name.setMaxLines(2); text.addView(name);
            TextView year = Ui.text(this, movie.optString("year") + "" + ("".equals(movie.optString("type")) ? "" : ""), 14, Ui.MUTED);
            year.setPadding(0, dp(5), 0, 0); text.addView(year); row.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            // Tapping a row adds that movie through the same path as an automatic match.
            row.setOnClickListener(v -> add(movie));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.topMargin = dp(10);
            body.addView(row, params);
        }
    }

    /**
     * adding is cleared on both success and error, so a failed request can be retried. Both
     * "already" and a new add count as success and close the screen.
     */
    private void add(JSONObject movie) {
        if (adding) return; adding = true; waiting("Добавляем в избранное…");
        AccountSync.addImportedFavorite(this, movie,
                (action, error) -> { adding = false; if (error != null) message(error, false);
                    else message(("already".equals(action) ? "Уже в избранном: " : "Добавлено в избранное: ") + movie.optString("title"), true); });
    }

    /**
     * artwork is still null when onCreate returned early for a magnet link.
     */
    @Override protected void onDestroy() {
        main.removeCallbacksAndMessages(null);
        if (artwork != null) artwork.close(); super.onDestroy();
    }
}

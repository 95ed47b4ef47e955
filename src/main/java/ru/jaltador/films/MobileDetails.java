/*
 * Builds a full-screen movie details page inside a dialog. The page stacks a backdrop image under
 * a gradient shade, a scrolling column with the title, original title, metadata, overview and
 * credits, a header with a close button, and a bottom bar with watch and favorite buttons. Once
 * the dialog exists, a single-thread executor asks the catalog for enriched data. The result is
 * merged into the movie object on the UI thread, and the texts and backdrop are refreshed from it.
 * metadata and credits format the movie's fields both when the page is built and after enrichment.
 */
package ru.jaltador.films;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class MobileDetails {
    final Activity activity;
    final JSONObject movie;
    final Catalog catalog;
    final Artwork art;
    final Runnable watch, favorite;
    final BooleanSupplier isFavorite;
    /**
     * One executor per details object; the dialog's dismiss listener shuts it down.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Set in show; the header's close action reads it only when clicked, which is after it has
     * been assigned.
     */
    AlertDialog page;

    MobileDetails(Activity activity, JSONObject movie, Catalog catalog, Artwork art,
                         Runnable watch, Runnable favorite, BooleanSupplier isFavorite) {
        this.activity = activity;
        this.movie = movie;
        this.catalog = catalog;
        this.art = art;
        this.watch = watch;
        this.favorite = favorite;
        this.isFavorite = isFavorite;
    }

    /**
     * Converts a size in dp to pixels for this activity.
     */
    int dp(int value) { return Ui.dp(activity, value); }

    void show() {
        FrameLayout root = new FrameLayout(activity);
        root.setBackground(new Ui.BackdropDrawable());

        ImageView backdrop = new ImageView(activity);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(backdrop, new FrameLayout.LayoutParams(MATCH_PARENT, dp(320), Gravity.TOP));
        // The backdrop is loaded here only when the movie already has a background; after
        // enrichment it is loaded unconditionally.
        if (!movie.optString("background").isEmpty()) art.background(backdrop, movie);
        root.addView(LuxUi.shade(activity, GradientDrawable.Orientation.TOP_BOTTOM,
                        0x40090c10, 0xe0090c10, 0xff090c10),
                new FrameLayout.LayoutParams(MATCH_PARENT, dp(330), Gravity.TOP));

        LinearLayout details = new LinearLayout(activity) {
            // Padding is recomputed on rotation so the top inset follows orientation: 80dp in
            // portrait, 64dp in landscape.
            @Override protected void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                setPadding(dp(18), dp(Ui.portrait(activity) ? 80 : 64), dp(18), dp(16));
            }
        };
        details.setOrientation(LinearLayout.VERTICAL);
        details.setPadding(dp(18), dp(Ui.portrait(activity) ? 80 : 64), dp(18), dp(16));
        TextView title = LuxUi.heading(activity, movie.optString("title"), 24);
        title.setMaxLines(3);
        details.addView(title);
        Ui.gap(details, 5);
        TextView original = Ui.text(activity, movie.optString("original"), 12, Ui.MUTED);
        details.addView(original);
        Ui.gap(details, 10);
        TextView meta = Ui.text(activity, metadata(), 13, Ui.MUTED);
        meta.setLineSpacing(dp(4), 1);
        details.addView(meta);
        Ui.gap(details, 14);
        TextView overview = Ui.text(activity, movie.optString("overview",
                "Описание пока недоступно."), 14, Ui.TEXT);
        overview.setLineSpacing(dp(4), 1);
        overview.setMaxLines(9);
        overview.setEllipsize(TextUtils.TruncateAt.END);
        details.addView(overview);
        Ui.gap(details, 18);
        TextView credits = Ui.text(activity, credits(), 13, Ui.MUTED);
        credits.setLineSpacing(dp(5), 1);
        details.addView(credits);

        ScrollView scroll = new ScrollView(activity);
        Ui.scrollStyle(scroll);
        scroll.addView(details);
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        // The 80dp bottom margin matches the action bar's height, so the scroll content ends above
        // the bar instead of under it.
        scrollParams.bottomMargin = dp(80);
        root.addView(scroll, scrollParams);

        LinearLayout top = Ui.header(activity, () -> page.dismiss());
        top.setPadding(dp(8), dp(6), 0, 0);
        root.addView(top, new FrameLayout.LayoutParams(MATCH_PARENT, dp(58), Gravity.TOP));

        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.CENTER);
        actions.setPadding(dp(12), dp(10), dp(12), dp(10));
        actions.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00090c10, 0xee090c10}));
        TextView play = Ui.button(activity, "Смотреть", watch);
        LuxUi.symbol(play, "play", 20);
        actions.addView(play, new LinearLayout.LayoutParams(dp(190), dp(48)));
        // The no-op click handler is replaced just below, because the real handler needs to refer
        // to favoriteButton itself.
        ImageButton favoriteButton = Ui.icon(activity, isFavorite.getAsBoolean() ? "filled" : "star",
                "Избранное", () -> {});
        favoriteButton.setOnClickListener(view -> {
            favorite.run();
            // The icon is read back from isFavorite right after favorite.run, so the supplier must
            // already report the toggled state at that moment.
            favoriteButton.setImageDrawable(new LuxIcon(isFavorite.getAsBoolean() ? "filled" : "star"));
        });
        LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(dp(48), dp(48));
        favoriteParams.leftMargin = dp(12);
        actions.addView(favoriteButton, favoriteParams);
        root.addView(actions, new FrameLayout.LayoutParams(MATCH_PARENT, dp(80), Gravity.BOTTOM));

        page = Ui.page(activity, root);
        // shutdownNow interrupts an enrichment still running when the user closes the page.
        page.setOnDismissListener(dialog -> io.shutdownNow());
        io.execute(() -> {
            try {
                JSONObject enriched = catalog.enrich(movie);
                activity.runOnUiThread(() -> {
                    // Skips the update if the page was dismissed first; the shared movie object is
                    // changed only here, on the UI thread.
                    if (!page.isShowing()) return;
                    Catalog.merge(movie, enriched);
                    Catalog.setCountry(movie);
                    overview.setText(movie.optString("overview", "Описание пока недоступно."));
                    original.setText(movie.optString("original"));
                    meta.setText(metadata());
                    credits.setText(credits());
                    art.background(backdrop, movie);
                });
            } catch (Exception ignored) {}
        });
    }

    /**
     * For example, year "2010", country "France", genres "Drama" and runtime "148 min" give "2010
     * · France" then "Drama · 148 min" on a second line; with no genres the runtime joins the
     * first line as "2010 · France · 148 min".
     */
    String metadata() {
        String value = movie.optString("year");
        String country = movie.optString("country");
        if (!country.isEmpty()) value += " · " + country;
        String genres = Catalog.genres(movie);
        if (!genres.isEmpty()) value += "\n" + genres;
        String runtime = movie.optString("runtime");
        if (!runtime.isEmpty()) value += " · " + runtime;
        return value;
    }

    /**
     * Lists director, studio and cast in that fixed order, skips empty fields and puts a blank
     * line between entries; the result is empty when none are set.
     */
    String credits() {
        StringBuilder value = new StringBuilder();
        for (String[] field : new String[][]{
                {"director", "Режиссёр"},
                {"studio", "Студия"},
                {"cast", "В ролях"}
        }) {
            String source = movie.optString(field[0]);
            if (source.isEmpty()) continue;
            if (value.length() > 0) value.append("\n\n");
            value.append(field[1]).append(": ").append(source);
        }
        return value.toString();
    }
}

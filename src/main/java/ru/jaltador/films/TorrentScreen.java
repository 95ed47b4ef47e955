/*
 * Shows one movie in a full-screen dialog: a details card filled from the movie JSON and a list of
 * torrent releases the user can filter, sort and pick to play. Releases passed in, plus those
 * found by search() on a background pool, collect in `all`; render() filters them into `visible`,
 * sorts by score and restores the selection by info hash. Filter choices start from the "settings"
 * preferences, and saveFilters writes them back and re-renders. show() must run first because
 * render, search and updateDetails use the views it builds. Dismissal sets `closed`, stops the
 * pool and clears posted callbacks, so late results are dropped.
 */
package ru.jaltador.films;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the screen's views, the release lists and the filter state; every field is read and
 * written on the main thread, and background work reaches them only through `main.post`.
 */
final class TorrentScreen {
    /**
     * Receives the chosen magnet and the movie object, which by then carries a copy of the chosen
     * row under "selected_torrent".
     */
    interface Play { void play(String magnet, JSONObject details); }

    final Activity activity;
    final JSONObject movie;
    final Play play;
    /**
     * Every release kept for this movie, before user filters; grows when search results are merged
     * in.
     */
    final ArrayList<JSONObject> all = new ArrayList<>();
    /**
     * Filtered subset of `all`, sorted best first; it backs the adapter, so list positions index
     * into it.
     */
    final ArrayList<JSONObject> visible = new ArrayList<>();
    /**
     * Two background threads: one for the release search, one for the details enrichment started
     * in show().
     */
    final ExecutorService io = Executors.newFixedThreadPool(2);
    /**
     * Posts background results back to the UI thread; its queue is cleared on dismiss.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    AlertDialog page;
    /**
     * Optional callback run last in the dismiss handler, after the pool and artwork are shut down.
     */
    Runnable dismissed;
    BaseAdapter adapter;
    ListView list;
    TextView status;
    TextView sort;
    TextView launch;
    TextView quality;
    TextView emptyMessage;
    TextView facts;
    TextView director;
    TextView actors;
    TextView description;
    TextView filterSummary;
    /**
     * Row at the list's current position; set to null when no release passes the filters.
     */
    JSONObject selected;
    ImageView heroImage;
    SharedPreferences prefs;
    int filter;
    int order;
    /**
     * 0 means any resolution; otherwise an exact height (720, 1080 or 2160) that a row's quality
     * must equal.
     */
    int qualityFilter;
    /**
     * Size cap in GB; 0 disables the cap.
     */
    int maxGb;
    /**
     * "" for all languages, otherwise "ru" or "original", as set by the filter dialog.
     */
    String language = "";
    /**
     * "" for any, otherwise one of the labels translation(row) returns, compared by equality in
     * accepts().
     */
    String translation = "";
    /**
     * Index of the HDR choice: 0 any, 1 no HDR only, 2 HDR only.
     */
    int hdrFilter;
    /**
     * Set once the user touches the list or presses D-pad up/down. render() looks for the previous
     * release by info hash only while this is true; otherwise it selects the top row.
     */
    boolean userMoved;
    Artwork artwork;
    /**
     * True while a search runs; blocks a second search and switches the empty-list text to
     * "searching".
     */
    boolean busy;
    /**
     * Set on dismiss so that callbacks which were already running do not touch the closed screen.
     */
    boolean closed;
    /**
     * Low-resource device flag, passed to the ranking in score().
     */
    boolean limited;

    /**
     * Restores the saved filters and keeps only the non-null rows that TorrentSearch.allowedSource
     * accepts; nothing is drawn until show().
     */
    TorrentScreen(Activity activity, JSONObject details, JSONArray loaded, Play play) {
        this.activity = activity;
        this.movie = details;
        this.play = play;
        prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        language = prefs.getString("release_language", "");
        translation = prefs.getString("release_translation", "");
        qualityFilter = prefs.getInt("release_quality", 0);
        maxGb = prefs.getInt("release_max_gb", 0);
        hdrFilter = prefs.getInt("release_hdr", 0);
        limited = DeviceBudget.constrained(activity);
        for (int i = 0; i < loaded.length(); i++)
            if (loaded.optJSONObject(i) != null && TorrentSearch.allowedSource(
                loaded.optJSONObject(i))) all.add(loaded.optJSONObject(i));
    }

    final String[] qualities = {"Любое качество", "1080p", "720p", "4K"};

    int toDp(int value) { return Ui.dp(activity, value); }

    /**
     * Builds the view tree, wires the list listeners, opens the page, then starts the search and
     * the metadata enrichment. updateDetails and render run inside this method, so the text views,
     * artwork and adapter must already exist when they are called.
     */
    void show() {
        final boolean tv = Ui.isTv(activity);
        FrameLayout shell = new FrameLayout(activity);
        shell.setBackground(new Ui.BackdropDrawable());
        heroImage = new ImageView(activity);
        heroImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        heroImage.setAlpha(0.65f);
        shell.addView(heroImage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Gradient over the hero image, so that text stays readable on any artwork.
        shell.addView(LuxUi.shade(activity, GradientDrawable.Orientation.TOP_BOTTOM,
            0xa80b0e12, 0xc40b0e12, 0xd40b0e12), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout content = Ui.column(activity);
        content.setClipChildren(true);
        content.setPadding(toDp(tv ? 36 : 0), toDp(8), toDp(tv ? 36 : 0), toDp(12));
        content.setBackgroundColor(Color.TRANSPARENT);
        // The back action refers to `page`, which is assigned further down; this works because the
        // lambda only runs on a click, after the page exists.
        LinearLayout top = Ui.header(activity, () -> page.dismiss());
        if (!tv) top.setPadding(toDp(12), 0, toDp(12), 0);
        TextView heading = LuxUi.heading(activity, movie.optString("title"), tv ? 21 : 17);
        heading.setMaxLines(1);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        heading.setPadding(toDp(10), 0, toDp(4), 0);
        top.addView(heading, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        content.addView(top, new LinearLayout.LayoutParams(MATCH_PARENT, toDp(44)));
        final FrameLayout infoCard = new FrameLayout(activity);
        infoCard.setClipChildren(true);
        LinearLayout info = Ui.column(activity);
        info.setPadding(toDp(tv ? 6 : 18), toDp(4), toDp(tv ? 8 : 18), toDp(5));
        facts = Ui.text(activity, "", tv ? 12 : 11, Ui.MUTED);
        facts.setMaxLines(2);
        facts.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(facts);
        Ui.gap(info, 7);
        director = Ui.text(activity, "", tv ? 12 : 11, Ui.TEXT);
        director.setSingleLine();
        director.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(director);
        Ui.gap(info, 4);
        actors = Ui.text(activity, "", tv ? 12 : 11, Ui.MUTED);
        actors.setMaxLines(2);
        actors.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(actors);
        Ui.gap(info, 8);
        description = Ui.text(activity, movie.optString("overview", "Описание загружается…"),
            tv ? 13 : 12, Ui.TEXT);
        description.setMaxLines(5);
        description.setEllipsize(TextUtils.TruncateAt.END);
        description.setLineSpacing(toDp(2), 1f);
        info.addView(description);
        infoCard.addView(info, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        content.addView(infoCard, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Created before updateDetails because updateDetails loads the hero image through it.
        artwork = new Artwork(activity, new Catalog(activity));
        updateDetails();
        TextView releasesTitle = LuxUi.heading(activity,
            "Раздачи · качество / размер / сиды / пиры", tv ? 13 : 11);
        releasesTitle.setPadding(toDp(6), toDp(7), 0, toDp(7));
        LinearLayout releasesHeader = new LinearLayout(activity);
        if (!tv) releasesHeader.setPadding(toDp(12), 0, toDp(12), 0);
        releasesHeader.setGravity(Gravity.CENTER_VERTICAL);
        // Overrides the text passed to the heading above, so this shorter title is the one shown.
        releasesTitle.setText("Раздачи · название / размер / сиды");
        releasesHeader.addView(releasesTitle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        ImageButton filtersButton = Ui.iconPlain(activity, "filters",
            "Фильтры раздач", this::filters);
        filtersButton.setPadding(toDp(12), toDp(12), toDp(12), toDp(12));
        releasesHeader.addView(filtersButton, new LinearLayout.LayoutParams(toDp(tv ? 44 : 48), toDp(tv ? 44 : 48)));
        content.addView(releasesHeader);
        filterSummary = Ui.text(activity, "", 10, Ui.MUTED);
        filterSummary.setVisibility(View.GONE);
        filterSummary.setSingleLine();
        filterSummary.setEllipsize(TextUtils.TruncateAt.END);
        filterSummary.setPadding(toDp(6), 0, toDp(6), toDp(5));
        content.addView(filterSummary);
        list = new ListView(activity);
        list.setPadding(toDp(tv ? 4 : 8), toDp(4), toDp(tv ? 4 : 8), toDp(4));
        list.setClipToPadding(false);
        list.setClipChildren(true);
        list.setDivider(new ColorDrawable(0x30505c6b));
        list.setDividerHeight(1);
        list.setSelector(new GlowFocus());
        list.setDrawSelectorOnTop(false);
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Builds a fresh row on every call and ignores the recycled view. A row shows name ·
        // quality, source, size, seeds and, on TV, peers. The star marks position 0, which after
        // sorting is the highest score.
        adapter = new BaseAdapter() {
            @Override public int getCount() {return visible.size();}
            @Override public Object getItem(int i) {return visible.get(i);}
            @Override public long getItemId(int i) {return i;}
            @Override public View getView(int i, View old, ViewGroup parent) {
                JSONObject row = visible.get(i);
                LinearLayout r = new LinearLayout(activity);
                r.setGravity(Gravity.CENTER_VERTICAL);
                r.setPadding(toDp(10), toDp(8), toDp(10), toDp(8));
                r.setMinimumHeight(toDp(tv ? 56 : 48));
                r.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                String name = row.optString("name").trim();
                // Rows with a blank name still get a readable label.
                if (name.isEmpty()) name = "Раздача";
                String headline = name + " · " + TorrentSearch.quality(row);
                TextView nameText = Ui.text(activity, headline, tv ? 14 : 12, Ui.TEXT);
                nameText.setSingleLine();
                nameText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                r.addView(nameText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
                String source = TorrentSearch.sourceLabel(row);
                TextView sourceView = Ui.text(activity, source, tv ? 11 : 10, Ui.MUTED);
                sourceView.setSingleLine();
                sourceView.setEllipsize(TextUtils.TruncateAt.END);
                sourceView.setGravity(Gravity.CENTER);
                sourceView.setPadding(toDp(4), 0, toDp(4), 0);
                sourceView.setContentDescription("Источник: " + source);
                r.addView(sourceView, new LinearLayout.LayoutParams(toDp(tv ? 110 : 60), WRAP_CONTENT));
                TextView size = Ui.text(activity, row.optString("size", "—"), tv ? 13 : 11, Ui.TEXT);
                size.setGravity(Gravity.RIGHT);
                r.addView(size, new LinearLayout.LayoutParams(toDp(tv ? 86 : 62), WRAP_CONTENT));
                count(r, "seed", row.optString("upload", "—"), toDp(tv ? 92 : 50));
                // Peer count only on TV, where rows are wider.
                if (tv) count(r, "download", row.optString("download", "—"), toDp(84));
                if (i == 0) {
                    ImageView best = new ImageView(activity);
                    best.setImageDrawable(new LuxIcon("star"));
                    best.setContentDescription("Первый по оценке раздач");
                    LinearLayout.LayoutParams bestParams = new LinearLayout.LayoutParams(toDp(13), toDp(13));
                    bestParams.leftMargin = toDp(5);
                    r.addView(best, bestParams);
                }
                r.setContentDescription(headline + ", " + row.optString("size") + ", сиды "
                    + row.optString("upload", "нет данных") + ", источник " + source);
                return r;
            }
        };
        list.setAdapter(adapter);
        // Fresh ids let D-pad focus move from the list up to the header's first child and back
        // down to the list.
        list.setId(View.generateViewId());
        top.getChildAt(0).setId(View.generateViewId());
        list.setNextFocusUpId(top.getChildAt(0).getId());
        top.getChildAt(0).setNextFocusDownId(list.getId());
        // Only records that the user moved; returns false so the list still handles the key
        // itself.
        list.setOnKeyListener((v, key, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                && (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN))
                userMoved = true;
            return false;
        });
        list.setOnTouchListener((v, e) -> {if (e.getAction() == MotionEvent.ACTION_DOWN) userMoved = true; return false;});
        // Focus moves (D-pad) update `selected` without starting playback.
        list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int i, long id) {select(i);}
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        // Long press shows name, source, size and seeds without playing.
        list.setOnItemLongClickListener((p, v, i, id) -> {JSONObject r = visible.get(i);
            Ui.message(activity, "Сведения о раздаче", r.optString("name") + "\n"
                + r.optString("source", "Каталог") + " · " + r.optString("size")
                + " · Сиды: " + r.optString("upload", "—"));
            return true;});
        // Selects the row, rejects it if the magnet fails MagnetRules.valid, stores a copy of the
        // row in the movie object and hands off to Play. Because the copy goes into the movie, a
        // later render() can restore this choice. If the put throws, playback still starts.
        list.setOnItemClickListener((p, v, i, id) -> {select(i); if (selected == null) return;
            String magnet = selected.optString("magnet");
            if (!MagnetRules.valid(magnet)) {
                Ui.message(activity, "Раздача недоступна", "Нет корректной magnet-ссылки.");
                return;
            }
            try {movie.put("selected_torrent", new JSONObject(selected.toString()));}
            catch (Exception ignored) {}
            play.play(magnet, movie);});
        content.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        emptyMessage = Ui.text(activity, "", tv ? 11 : 10, Ui.MUTED);
        emptyMessage.setMaxLines(2);
        emptyMessage.setEllipsize(TextUtils.TruncateAt.END);
        emptyMessage.setPadding(toDp(6), toDp(8), toDp(6), 0);
        emptyMessage.setVisibility(View.GONE);
        content.addView(emptyMessage, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        status = Ui.text(activity, "", 10, Ui.MUTED);
        status.setMaxLines(2);
        status.setEllipsize(TextUtils.TruncateAt.END);
        status.setPadding(toDp(6), toDp(3), toDp(6), 0);
        content.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        if (!tv) {
            status.setMaxLines(1);
            status.setTextSize(11);
            status.setOnClickListener(v -> Ui.message(activity, "Поиск раздач",
                status.getText().toString()));
            // Mobile only: re-lays out the content when the shell's size actually changes, such as
            // on rotation, and not on every layout pass.
            shell.addOnLayoutChangeListener((view, left, newTop, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                int width = right - left;
                int height = bottom - newTop;
                if (width != oldRight - oldLeft || height != oldBottom - oldTop)
                    mobileLayout(content, top, infoCard, releasesHeader, width, height);
            });
        }
        shell.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        page = Ui.page(activity, shell);
        // Cleanup on any dismissal: stops background tasks, drops queued posts and releases
        // artwork before the optional callback runs.
        page.setOnDismissListener(d -> {closed = true; io.shutdownNow(); main.removeCallbacksAndMessages(null);
            artwork.close(); if (dismissed != null) dismissed.run();});
        // search() sets `busy` before render(), so an empty first render shows "searching" rather
        // than "no releases".
        search(); render(); list.requestFocus();
        // Enrichment results are merged only while the screen is open; failures are recorded by
        // exception class name only.
        io.execute(() -> {try {JSONObject more = new Catalog(activity).enrich(movie); main.post(() -> {
            if (!closed) {Catalog.merge(movie, more); updateDetails();}});}
            catch (Exception e) {Diagnostics.record(activity, "details_metadata_failed", e.getClass().getSimpleName());}});
    }

    /**
     * Rebuilds the mobile layout from the same view instances. Each view is first detached from
     * its current parent, because a view with a parent cannot be added again. Landscape puts
     * details and releases side by side at 43/57 width. Portrait stacks them, with the details
     * capped at max(120dp, 40% of height); for example, a 2000 px tall shell allows the scroll
     * area up to 800 px.
     */
    void mobileLayout(final LinearLayout content, LinearLayout top, FrameLayout infoCard,
        LinearLayout releasesHeader, int width, int height) {
        // Skips layouts after dismissal or with a zero size, which occur before the first measure.
        if (closed || width <= 0 || height <= 0) return;
        final View[] children = {top, infoCard, releasesHeader, filterSummary, list, emptyMessage, status};
        for (View child : children)
            if (child.getParent() instanceof ViewGroup)
                ((ViewGroup) child.getParent()).removeView(child);
        // Also drops the previous wrapper layout built by an earlier call.
        content.removeAllViews();
        final boolean landscape = width > height;
        content.addView(top, new LinearLayout.LayoutParams(MATCH_PARENT, toDp(56)));
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        ScrollView information = new ScrollView(activity) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                super.onMeasure(widthSpec, landscape
                    ? heightSpec : View.MeasureSpec.makeMeasureSpec(
                        Math.max(toDp(120), (int) (height * 0.4)), View.MeasureSpec.AT_MOST));
            }
        };
        Ui.scrollStyle(information);
        information.addView(infoCard, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        layout.addView(information, landscape
            ? new LinearLayout.LayoutParams(0, MATCH_PARENT, 0.43f)
            : new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout torrentPanel = Ui.column(activity);
        torrentPanel.setClipChildren(true);
        torrentPanel.setClipToPadding(true);
        torrentPanel.setPadding(landscape ? toDp(16) : 0, 0, 0, 0);
        torrentPanel.addView(releasesHeader, new LinearLayout.LayoutParams(MATCH_PARENT, toDp(48)));
        torrentPanel.addView(filterSummary, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        torrentPanel.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        torrentPanel.addView(emptyMessage, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        torrentPanel.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        layout.addView(torrentPanel, landscape
            ? new LinearLayout.LayoutParams(0, MATCH_PARENT, 0.57f)
            : new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        content.addView(layout, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
    }

    /**
     * Fills the details card from the movie JSON; it is called again after enrichment merges new
     * fields. On TV the facts are one line, for example "Фильм · 2010 · Оценка 7.5 · country ·
     * genres · runtime". On mobile a compact first line is followed by country and genres on their
     * own lines, up to three lines. A missing rating gives NaN from optDouble, which fails the ">
     * 0" check, so it is left out.
     */
    void updateDetails() {
        Catalog.setCountry(movie);
        String stats = (!"tv".equals(movie.optString("type")) ? "Фильм" : "Сериал")
            + " · " + movie.optString("year");
        if (movie.optDouble("rating") > 0) stats += " · Оценка "
            + String.format(Locale.US, "%.1f", movie.optDouble("rating"));
        for (String item : new String[]{movie.optString("country"),
            Catalog.genres(movie), movie.optString("runtime")}) if (!item.isEmpty())
            stats += " · " + item;
        if (!Ui.isTv(activity)) {
            String compact = (!"tv".equals(movie.optString("type")) ? "Фильм" : "Сериал")
                + " · " + movie.optString("year");
            if (movie.optDouble("rating") > 0)
                compact += " · " + String.format(Locale.ROOT, "%.1f", movie.optDouble("rating"));
            if (!movie.optString("runtime").isEmpty())
                compact += " · " + movie.optString("runtime");
            String genres = Catalog.genres(movie);
            String country = movie.optString("country");
            stats = compact + (country.isEmpty() ? "" : "\n" + country)
                + (genres.isEmpty() ? "" : "\n" + genres);
            facts.setMaxLines(3);
        }
        facts.setText(stats);
        director.setText(movie.optString("director").isEmpty() ? ""
            : "Режиссёр: " + movie.optString("director"));
        director.setVisibility(movie.optString("director").isEmpty() ? View.GONE : View.VISIBLE);
        actors.setVisibility(movie.optString("cast").isEmpty() ? View.GONE : View.VISIBLE);
        actors.setText(movie.optString("cast").isEmpty() ? "" : "В ролях: " + movie.optString("cast"));
        description.setText(movie.optString("overview").isEmpty()
            ? "Описание пока недоступно." : movie.optString("overview"));
        // The backdrop is preferred and the poster is the fallback; with neither, the hero image
        // is left unchanged.
        if (!movie.optString("background").isEmpty()) artwork.background(heroImage, movie);
        else if (!movie.optString("poster").isEmpty()) artwork.poster(heroImage, movie, null);
    }

    /**
     * Seed count parsed from the source's "upload" text, used for ranking.
     */
    static int seeds(JSONObject row) {
        return BrowseRules.seedCount(row.optString("upload"));
    }

    /**
     * Adds a fixed-width icon-plus-number cell to a row; an empty value shows a dash.
     */
    void count(LinearLayout parent, String iconName,
        String text, int width) {
        LinearLayout part = new LinearLayout(activity);
        part.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(new LuxIcon(iconName));
        part.addView(icon, new LinearLayout.LayoutParams(toDp(13), toDp(13)));
        TextView value = Ui.text(activity, text.isEmpty() ? "—" : text, Ui.isTv(activity)
            ? 13 : 11, Ui.TEXT);
        value.setPadding(toDp(5), 0, 0, 0);
        value.setSingleLine(true);
        part.addView(value);
        parent.addView(part, new LinearLayout.LayoutParams(width, WRAP_CONTENT));
    }

    /**
     * Out-of-range positions leave `selected` unchanged.
     */
    void select(int position) {
        if (position >= 0 && position < visible.size()) selected = visible.get(position);
    }

    /**
     * Re-filters `all` into `visible` and restores the selection. The release to keep is the
     * current selection, or else the one saved in the movie at the last click. If nothing is
     * selected yet but a saved magnet exists, `userMoved` is forced on, so a reopened screen lands
     * on the previous choice. Rows are dropped if they are cam/TS, below the "minimum_quality"
     * setting (default 720, so a 480 row is hidden) or rejected by accepts().
     */
    void render() {
        JSONObject previous = movie.optJSONObject("selected_torrent");
        String currentMagnet = selected == null
            ? previous == null ? "" : previous.optString("magnet") : selected.optString("magnet");
        if (selected == null && !currentMagnet.isEmpty()) userMoved = true;
        visible.clear();
        int minQuality = activity.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getInt("minimum_quality", 720);
        for (JSONObject row : all) {
            String releaseText = row.optString("name") + " " + row.optString("link");
            if (BrowseRules.isCamOrTs(releaseText)) continue;
            int quality = BrowseRules.quality(releaseText, row.optInt("quality"));
            if (quality >= minQuality && accepts(row)) visible.add(row);
        }
        // Arguments are swapped so the highest score comes first.
        Collections.sort(visible, (first, second) -> Double.compare(score(second), score(first)));
        filterSummary.setText("Качество: " + (qualityFilter == 0 ? "любое" : qualityFilter == 2160 ? "4K"
            : qualityFilter + "p") + " · " + (language.isEmpty() ? "все языки"
            : language.equals("ru") ? "русский" : "оригинал") + " · "
            + (maxGb == 0 ? "любой размер" : "до " + maxGb + " ГБ") + " · "
            + (hdrFilter == 0 ? "HDR: любой" : hdrFilter == 1 ? "без HDR" : "HDR")
            + " · " + visible.size());
        adapter.notifyDataSetChanged();
        // Stays 0 (the best row) unless `userMoved` is set and a row's info hash matches; if
        // several match, the last one wins.
        int same = 0;
        for (int i = 0; i < visible.size(); i++) {
            if (userMoved && MagnetRules.infoHash(visible.get(i).optString("magnet"))
                .equals(MagnetRules.infoHash(currentMagnet))) same = i;
        }
        emptyMessage.setVisibility(visible.isEmpty() ? View.VISIBLE : View.GONE);
        if (!visible.isEmpty()) {
            select(same); list.setSelection(same);
        } else {
            // An empty list clears the selection, so a click can't play a row that has been
            // filtered out.
            selected = null;
            emptyMessage.setText(busy ? "Поиск раздач…"
                : "Нет подходящих раздач. Сбрось фильтры. Минимальное качество: "
                    + (minQuality == 2160 ? "4K" : minQuality + "p")
                    + ". Минимальное качество можно изменить в настройках.");
        }
    }

    /**
     * Lowercased name and link, the text that every keyword check below matches against.
     */
    String name(JSONObject row) {
        return (row.optString("name") + " " + row.optString("link")).toLowerCase(Locale.ROOT);
    }

    /**
     * Classifies the voice track by keywords, checked in order: dub, then multi-voice, then
     * voice-over, with the first hit winning. A name containing both "dub" and "mvo" counts as
     * Дубляж. The dialog offers only the first three labels, so rows labelled Русский or Не указан
     * pass only when the translation filter is empty.
     */
    String translation(JSONObject row) {
        String text = name(row) + " " + row.optString("translation").toLowerCase(Locale.ROOT);
        if (text.matches("(?s).*\\b(d|dub|dubbed)\\b.*") || text.contains("дубляж")
            || text.contains("дублирован")) return "Дубляж";
        if (text.matches("(?s).*\\b(mvo|mvo1|mvo2)\\b.*") || text.contains("многоголос"))
            return "Многоголосый";
        if (text.matches("(?s).*\\b(avo|dvo|vo)\\b.*") || text.contains("закадров"))
            return "Закадровый";
        return "ru".equals(row.optString("audio_language")) ? "Русский" : "Не указан";
    }

    /**
     * Parses the first number in the size text, with a comma taken as the decimal point. "tb"/"тб"
     * means 2^40 bytes, "gb"/"гб"/"gib" means 2^30, and anything else counts as 2^20. "1,46 GB"
     * gives 1567663063 and "700 MB" gives 734003200; text without a digit gives 0.
     */
    long bytes(JSONObject row) {
        String size = row.optString("size").toLowerCase(Locale.ROOT).replace(',', '.');
        Matcher matcher = Pattern.compile("([0-9]+(?:[.][0-9]+)?)").matcher(size);
        if (!matcher.find()) return 0;
        double number = Double.parseDouble(matcher.group(1));
        long unit = 1048576L;
        if (size.contains("tb") || size.contains("тб")) unit = 1099511627776L;
        else if (size.contains("gb") || size.contains("гб") || size.contains("gib")) unit = 1073741824L;
        return (long) (number * unit);
    }

    /**
     * Applies the user filters in order: exact resolution, size cap, HDR, language, then
     * translation label; the first failed check rejects the row.
     */
    boolean accepts(JSONObject row) {
        String text = name(row); int quality = BrowseRules.quality(text, row.optInt("quality"));
        if (qualityFilter > 0 && quality != qualityFilter) return false;
        long size = bytes(row);
        // Multiplying by a long matters: at 10 GB the limit is 10737418240 bytes,
        // which is past the int range. When a size limit is set, rows whose size can't be parsed
        // (0) are rejected rather than let through.
        if (maxGb > 0 && (size <= 0 || size > maxGb * 1073741824L)) return false;
        boolean hdr = ReleaseTags.hdr(text) || ReleaseTags.dolbyVision(text);
        // && binds tighter than ||, so this reads (no-HDR wanted and row is HDR) or (HDR wanted
        // and row isn't). Dolby Vision counts as HDR.
        if (hdrFilter == 1 && hdr || hdrFilter == 2 && !hdr) return false;
        // Russian passes if the source marks the audio as "ru" or the text carries a Russian or
        // voice-over tag.
        if (language.equals("ru") && !"ru".equals(row.optString("audio_language"))
            && !text.matches("(?s).*\\b(rus|ru|russian|mvo|dvo|avo|dub|d)\\b.*")
            && !text.contains("рус") && !text.contains("дубляж")) return false;
        if (language.equals("original") && !text.matches("(?s).*\\b(eng|original|multi)\\b.*")
            && !text.contains("оригинал")) return false;
        String releaseTranslation = translation(row);
        return translation.isEmpty() || translation.equals(releaseTranslation);
    }

    /**
     * Ranks a row by seeds, parsed quality and an efficient-codec flag (hevc, 265 or Dolby
     * Vision), adjusted for constrained devices. The preferred quality is read from preferences,
     * where saveFilters has already stored the current resolution filter.
     */
    double score(JSONObject row) {
        String text = name(row);
        return ReleaseRank.score(seeds(row),
            BrowseRules.quality(text, row.optInt("quality")),
            text.contains("hevc") || text.contains("265") || ReleaseTags.dolbyVision(text),
            limited, prefs.getInt("release_quality", 0));
    }

    /**
     * Two-level dialog: picking a section opens its values, and a value's index maps to the field.
     * For example, Размер → "До 20 ГБ" (index 2) sets maxGb to 20, and the HDR index is stored
     * as-is. Entry 5 resets every filter without a second dialog.
     */
    void filters() {
        String[] sections = {"Разрешение", "Язык", "Перевод", "Размер", "HDR", "Сбросить фильтры"};
        AlertDialog sectionsDialog = new AlertDialog.Builder(activity)
            .setTitle("Фильтры раздач").setItems(sections, (dialog, which) -> {
                if (which == 5) {
                    qualityFilter = 0;
                    language = "";
                    translation = "";
                    maxGb = 0;
                    hdrFilter = 0;
                    saveFilters();
                    return;
                }
                String[][] values = {
                    {"Любое", "720p", "1080p", "4K"},
                    {"Все языки", "Русский", "Оригинал / несколько языков"},
                    {"Любой перевод", "Дубляж", "Многоголосый", "Закадровый"},
                    {"Любой размер", "До 10 ГБ", "До 20 ГБ", "До 40 ГБ"},
                    {"Любой", "Без HDR", "Только HDR"}
                };
                AlertDialog valuesDialog = new AlertDialog.Builder(activity).setTitle(sections[which])
                    .setItems(values[which], (d, value) -> {
                        if (which == 0) qualityFilter = new int[] {0, 720, 1080, 2160}[value];
                        if (which == 1) language = new String[] {"", "ru", "original"}[value];
                        // The label itself is stored, so it must match the strings
                        // translation(row) returns.
                        if (which == 2) translation = value == 0 ? "" : values[which][value];
                        if (which == 3) maxGb = new int[] {0, 10, 20, 40}[value];
                        if (which == 4) hdrFilter = value;
                        saveFilters();
                    }).setNegativeButton("Назад", null).create();
                Ui.dialogStyle(valuesDialog, activity); valuesDialog.show();
            }).setNegativeButton("Закрыть", null).create();
        Ui.dialogStyle(sectionsDialog, activity); sectionsDialog.show();
    }

    /**
     * Persists the filters with apply(), which updates the in-memory preferences at once. It then
     * clears `userMoved` so the new render jumps to the best row instead of chasing the old one.
     */
    void saveFilters() {
        prefs.edit().putInt("release_quality", qualityFilter).putInt("release_max_gb", maxGb)
            .putInt("release_hdr", hdrFilter).putString("release_language", language)
            .putString("release_translation", translation).apply();
        userMoved = false;
        render();
    }

    /**
     * Runs one search at a time. The query is the title before " / " with parenthesised parts
     * removed; for example, "Title (2010) / Other" becomes "Title". For films with a known year,
     * only results whose name contains the year are kept; series skip this check.
     */
    void search() {
        if (busy) return; busy = true; status.setText("Поиск раздач…");
        io.execute(() -> {try {
            String query = movie.optString("title").split(" / ")[0]
                .replaceAll("\\([^)]*\\)", "").trim();
            JSONArray result = TorrentSearch.search(activity, query, movie);
            JSONArray safe = new JSONArray(); String year = movie.optString("year");
            for (int i = 0; i < result.length(); i++) {JSONObject torrent = result.optJSONObject(i);
                if (torrent != null && ("tv".equals(movie.optString("type")) || year.isEmpty()
                    || torrent.optString("name").contains(year))) safe.put(torrent);}
            // The `closed` check stops a search that finishes after dismissal from touching the
            // views; the count shown covers all merged rows, not just those passing the filters.
            main.post(() -> {if (closed) return; busy = false;
                TorrentSearch.merge(all, safe); render();
                status.setText("Найдено: " + all.size()
                    + " · проверь название, год и озвучку. Сиды — данные источника.");});
        } catch (Exception e) {
            // On failure the rows already in `all` stay and are rendered again, and `busy` is
            // cleared so another search can start.
            main.post(() -> {if (closed) return; busy = false; render();
                status.setText("Поиск временно недоступен. Раздачи каталога сохранены. "
                    + "«Найти другие» — повторить.");});
        }});
    }
}

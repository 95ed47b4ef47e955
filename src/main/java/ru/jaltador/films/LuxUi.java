/*
 * Static builders for the film screens' views: bold headings, gradient strips, icon labels, a row
 * of tag chips and a credits block filled from a JSON item, plus the Preparation overlay shown
 * while playback is being prepared. Preparation starts with an indeterminate bar. Callers then
 * switch between waiting and reset for indeterminate states and buffered, fileProgress and
 * mediaProgress for percentages. On non-TV devices its onMeasure resizes the panel, logo and bar
 * from the available space before each measure pass.
 */
package ru.jaltador.films;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

final class LuxUi {
    /**
     * Delegates to Ui.dp, so every size here passes through it.
     */
    static int d(Context c, float v) { return Ui.dp(c, v); }

    static TextView heading(Context c, String text, int sp) {
        TextView t = Ui.text(c, text, sp, Ui.TEXT);
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        return t;
    }

    static View shade(Context c, GradientDrawable.Orientation o, int... colors) {
        View v = new View(c);
        v.setBackground(new GradientDrawable(o, colors));
        return v;
    }

    /**
     * Bounds must be set before setCompoundDrawables, which uses them as given; the icon becomes
     * the only compound drawable, with the other sides set to null.
     */
    static void symbol(TextView target, String name, int dp) {
        LuxIcon drawable = new LuxIcon(name);
        drawable.setBounds(0, 0, d(target.getContext(), dp), d(target.getContext(), dp));
        target.setCompoundDrawables(drawable, null, null, null);
        target.setCompoundDrawablePadding(d(target.getContext(), 8));
    }

    /**
     * Rebuilds the chips in this order: year, quality label, HDR, Dolby Vision, certification. A
     * null quality yields no quality label and is treated as "" for the HDR checks, and optString
     * gives "" for missing keys.
     */
    static void tags(LinearLayout row, JSONObject item, String quality) {
        row.removeAllViews();
        String q = quality == null ? "" : quality;
        String[] values = new String[]{item.optString("year"), quality == null ? "" : Api.quality(quality),
                ReleaseTags.hdr(q) ? "HDR" : "", ReleaseTags.dolbyVision(q) ? "Dolby Vision" : "",
                item.optString("certification")};
        // Empty values and the placeholder strings are skipped, so a missing field adds no chip.
        for (String value : values)
            if (!value.isEmpty() && !value.equals("—") && !value.equals("Неизвестно") && !value.equals("TORRENT")) tag(row, value);
    }

    static TextView tag(LinearLayout row, String text) {
        Context c = row.getContext();
        TextView t = Ui.text(c, text, 11, Ui.TEXT);
        t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        t.setPadding(d(c, 6), d(c, 3), d(c, 6), d(c, 3));
        // Only the exact text "4K" gets its own fill and stroke; the stroke width 1 is raw pixels,
        // not dp.
        GradientDrawable bg = Ui.shape(text.equals("4K") ? 0xb05d4125 : 0x99373d45, d(c, 4));
        bg.setStroke(1, text.equals("4K") ? 0xff927047 : 0xff535961);
        t.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.rightMargin = d(c, 5);
        row.addView(t, lp);
        return t;
    }

    /**
     * Fills root with a left column of director, studio and country rows, skipping empty ones. If
     * cast is present, a divider and the cast row follow, and both blocks have weight 1 so they
     * split the width. With no data, root is left empty.
     */
    static void credits(LinearLayout root, JSONObject item) {
        root.removeAllViews();
        Context c = root.getContext();
        LinearLayout facts = Ui.column(c);
        LinearLayout.LayoutParams factParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        int shown = 0;
        for (String[] pair : new String[][]{{"director", "Режиссёр:"}, {"studio", "Студия:"}, {"country", "Страна:"}}) {
            String value = item.optString(pair[0]);
            if (value.isEmpty()) continue;
            LinearLayout row = new LinearLayout(c);
            row.setPadding(0, d(c, 3), d(c, 10), d(c, 3));
            row.addView(Ui.text(c, pair[1], 12, Ui.MUTED), new LinearLayout.LayoutParams(d(c, 86), WRAP_CONTENT));
            row.addView(Ui.text(c, value, 12, Ui.TEXT), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            facts.addView(row);
            shown++;
        }
        String cast = item.optString("cast");
        // The facts column is added only when at least one row exists.
        if (shown > 0) root.addView(facts, factParams);
        if (!cast.isEmpty()) {
            // The divider appears only when there is a facts column to separate from the cast.
            if (shown > 0) {
                View splitter = new View(c);
                splitter.setBackgroundColor(0x405e6772);
                LinearLayout.LayoutParams s = new LinearLayout.LayoutParams(d(c, 1), MATCH_PARENT);
                s.setMargins(d(c, 12), d(c, 2), d(c, 18), d(c, 2));
                root.addView(splitter, s);
            }
            LinearLayout row = new LinearLayout(c);
            row.addView(Ui.text(c, "В ролях:", 12, Ui.MUTED), new LinearLayout.LayoutParams(d(c, 68), WRAP_CONTENT));
            TextView list = Ui.text(c, cast, 12, Ui.TEXT);
            list.setLineSpacing(d(c, 4), 1);
            row.addView(list, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            root.addView(row, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
    }

    static final class Preparation extends FrameLayout {
        ImageView logo;
        final ProgressBar progress;
        TextView title;
        final TextView percentage;
        final TextView stage;
        LinearLayout center;

        Preparation(Context c) { this(c, false); }

        /**
         * The series flag changes only the starting title and stage texts. The filmstrip image
         * fills the frame behind the centered column that holds the logo, title, stage text, bar
         * and percentage.
         */
        Preparation(Context c, boolean series) {
            super(c);
            ImageView filmstrip = new ImageView(c);
            filmstrip.setImageResource(R.drawable.lux_filmstrip);
            filmstrip.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(filmstrip, new LayoutParams(MATCH_PARENT, MATCH_PARENT));
            center = Ui.column(c);
            center.setGravity(Gravity.CENTER_HORIZONTAL);
            center.setPadding(d(c, 36), d(c, 22), d(c, 36), d(c, 22));
            logo = new ImageView(c);
            logo.setImageResource(R.drawable.beaver_lux);
            center.addView(logo, new LinearLayout.LayoutParams(d(c, 116), d(c, 116)));
            Ui.gap(center, 14);
            title = heading(c, series ? "Поиск серий" : "Подготовка к просмотру…", Ui.isTv(c) ? 22 : 19);
            title.setGravity(Gravity.CENTER);
            center.addView(title);
            Ui.gap(center, 9);
            stage = Ui.text(c, series ? "Получаем список файлов раздачи…" :
                    "Подключение к пирам · Загрузка · Буферизация", 13, Ui.MUTED);
            stage.setGravity(Gravity.CENTER);
            // Stage text is capped at 2 lines on TV and 4 elsewhere, leaving room for the
            // multi-line waiting text.
            stage.setMaxLines(Ui.isTv(c) ? 2 : 4);
            center.addView(stage);
            Ui.gap(center, 24);
            // The horizontal style attribute gives a bar that accepts percentages; it stays
            // indeterminate until a progress method has a positive total.
            progress = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
            progress.setIndeterminate(true);
            progress.setIndeterminateTintList(ColorStateList.valueOf(0xffe3e8f0));
            progress.setProgressTintList(ColorStateList.valueOf(0xffe3e8f0));
            progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xff3b424a));
            center.addView(progress, new LinearLayout.LayoutParams(d(c, 330), d(c, 6)));
            percentage = Ui.text(c, "", 13, Ui.TEXT);
            percentage.setGravity(Gravity.CENTER);
            percentage.setPadding(0, d(c, 10), 0, 0);
            // The percentage stays hidden until there is a determinate value to show.
            percentage.setVisibility(GONE);
            center.addView(percentage, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            addView(center, new LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        }

        /**
         * A non-positive total is ignored, so the current state stays. The shown byte count is
         * clamped to [0, total], e.g. buffered 1200 of 1000 shows the size of 1000. The stage
         * switches to the launch text only at exactly 100.
         */
        void buffered(long buffered, long total) {
            if (total <= 0) return;
            int ready = PreparationProgress.percent(buffered, total);
            progress.setIndeterminate(false);
            // The animated setProgress overload exists only from API 24.
            if (Build.VERSION.SDK_INT >= 24) progress.setProgress(ready, true); else progress.setProgress(ready);
            long safe = Math.max(0L, Math.min(buffered, total));
            percentage.setText(ready + "%  ·  " + Api.size(safe) + " / " + Api.size(total));
            percentage.setVisibility(VISIBLE);
            stage.setText(ready == 100 ? "Буфер набран · запуск видео…" : "Буферизация…");
        }

        /**
         * NaN, infinite and negative speeds show as 0, and negative peer counts as 0. Bytes per
         * second are divided by 1048576, so 3145728 shows "3.0". Locale.ROOT keeps the dot as the
         * decimal separator, and state takes the first line.
         */
        void waiting(String state, double speed, int peers) {
            double safeSpeed = Double.isNaN(speed) || Double.isInfinite(speed) ? 0 : speed;
            progress.setIndeterminate(true);
            percentage.setVisibility(GONE);
            stage.setText(state + "\n" + String.format(Locale.ROOT,
                    "%.1f МБ/с · подключено: %d", Math.max(0, safeSpeed) / 1048576.0, Math.max(0, peers)));
        }

        /**
         * Unlike buffered, this leaves the stage text unchanged; the shown received size is capped
         * at total.
         */
        void fileProgress(long received, long total) {
            if (total <= 0) return;
            progress.setIndeterminate(false);
            int value = PreparationProgress.percent(received, total);
            if (Build.VERSION.SDK_INT >= 24) progress.setProgress(value, true); else progress.setProgress(value);
            percentage.setText(value + "% · " + Api.size(Math.min(received, total)) + " / " + Api.size(total));
            percentage.setVisibility(VISIBLE);
        }

        /**
         * Inputs are milliseconds shown as seconds, e.g. 4500 of 60000 shows "4.5 / 60.0 с", with
         * processed clamped to [0, duration].
         */
        void mediaProgress(long processed, long duration) {
            if (duration <= 0) return;
            int value = PreparationProgress.percent(processed, duration);
            progress.setIndeterminate(false);
            if (Build.VERSION.SDK_INT >= 24) progress.setProgress(value, true); else progress.setProgress(value);
            long p = Math.max(0L, Math.min(processed, duration));
            percentage.setText(value + "% · " + String.format(Locale.ROOT, "%.1f / %.1f с", p / 1000.0, duration / 1000.0));
            percentage.setVisibility(VISIBLE);
        }

        /**
         * Returns to the indeterminate state with the peer-connecting text, hiding any earlier
         * percentage.
         */
        void reset() {
            progress.setIndeterminate(true);
            percentage.setVisibility(GONE);
            stage.setText("Подключение к пирам…");
        }

        /**
         * On non-TV devices the panel is min(440dp, available width − 32dp), floored at 0; the
         * logo is height/5 clamped to 40–88dp; and the bar is the panel minus the 32dp horizontal
         * padding. These params are changed before super.onMeasure so the children are measured
         * with them. TV keeps the constructor sizes.
         */
        @Override protected void onMeasure(int width, int height) {
            Context c = getContext();
            if (!Ui.isTv(c)) {
                int panel = Math.min(d(c, 440), Math.max(0, MeasureSpec.getSize(width) - d(c, 32)));
                center.setPadding(d(c, 16), d(c, 10), d(c, 16), d(c, 10));
                ((LayoutParams) center.getLayoutParams()).width = panel;
                int logoSide = Math.min(d(c, 88), Math.max(d(c, 40), MeasureSpec.getSize(height) / 5));
                logo.getLayoutParams().width = logoSide;
                logo.getLayoutParams().height = logoSide;
                progress.getLayoutParams().width = Math.max(0, panel - d(c, 32));
                title.setMaxLines(2);
                title.setTextSize(18);
            }
            super.onMeasure(width, height);
        }
    }
}

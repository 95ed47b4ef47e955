/*
 * Builds and drives the settings screen. TV gets a side navigation column beside a scrolling body,
 * and phones get a home list plus sub-pages that adapt to orientation. Every section switch goes
 * through section(), which records the name in current, clears body, and refills a fresh panel
 * through row(), toggle() and animationCards(). The choice and selection dialogs write to the
 * "settings" SharedPreferences and then call section(current), so the visible values are rebuilt
 * from storage rather than patched in place. back() walks the same section names to step up a
 * level or dismiss the page.
 */
package ru.jaltador.films;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.TextViewCompat;

import java.util.ArrayList;

final class SettingsScreen {
    /**
     * Host activity; it supplies the context, system services and preferences used by every view
     * and dialog.
     */
    final Activity activity;
    /**
     * Private "settings" preference file. Every row reads its current value here and every dialog
     * writes here.
     */
    final SharedPreferences prefs;
    /**
     * Shared action run by both diagnostics rows, in the network and general sections.
     */
    final Runnable diagnostics;
    /**
     * Name of the section shown. An empty string means the mobile home list, and "Анимации" is the
     * animation sub-page reached from the interface section. The field persists across show()
     * calls on the same instance.
     */
    String current = "Воспроизведение";
    /**
     * body is the scroll content cleared on each section switch. panel is the container that
     * line(), baseRow() and toggle() append to, so it must be replaced before a section adds rows.
     */
    LinearLayout body, panel;

    /**
     * Opens the "settings" preferences in private mode once, so all reads and writes share one
     * instance.
     */
    SettingsScreen(Activity activity, Runnable diagnostics) { this.activity = activity; this.diagnostics = diagnostics; prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE); }
    int dp(int value) { return Ui.dp(activity, value); }

    /**
     * On TV, lays out a header, a navigation column and a weighted scroll body inside a page
     * dialog. Other devices go to showMobile().
     */
    void show() {
        if (!Ui.isTv(activity)) { showMobile(); return; }
        LinearLayout root = Ui.column(activity);
        root.setPadding(dp(Ui.isTv(activity) ? 32 : 12), dp(10), dp(Ui.isTv(activity) ? 34 : 12), dp(16));
        root.setBackground(new Ui.BackdropDrawable());
        root.addView(Ui.header(activity, this::back));
        Ui.gap(root, 12);
        // Clipping is off, likely so focus effects on the nav buttons are not cut at the layout
        // edge.
        LinearLayout layout = new LinearLayout(activity); layout.setClipChildren(false);
        LinearLayout nav = Ui.column(activity);
        TextView navTitle = LuxUi.heading(activity, "Настройки", 23); navTitle.setPadding(dp(8), dp(4), 0, dp(14)); nav.addView(navTitle);
        // Parallel arrays: sections[i] is both the button text and the key passed to section(),
        // and symbols[i] is its icon.
        String[] sections = {"Воспроизведение", "Сеть", "Интерфейс", "Общие"}; String[] symbols = {"play", "network", "fullscreen", "settings"};
        for (int i = 0; i < 4; i++) {
            String section = sections[i]; TextView button = Ui.button(activity, section, () -> section(section));
            Ui.navFocus(button, activity);
            View.OnFocusChangeListener style = button.getOnFocusChangeListener();
            // Wraps the listener installed by navFocus so the focus styling still runs. When focus
            // lands on another section's button, the switch is posted and run only if the button
            // still holds focus, so passing over buttons quickly does not rebuild each page. Focus
            // is then requested again after the body is rebuilt.
            button.setOnFocusChangeListener((view, focused) -> { if (style != null) style.onFocusChange(view, focused); if (focused && !current.equals(section)) button.post(() -> { if (!button.hasFocus()) return; section(section); button.post(button::requestFocus); }); });
            button.setGravity(Gravity.CENTER_VERTICAL); button.setPadding(dp(12), dp(8), dp(8), dp(8));
            button.setTextSize(14); button.setSingleLine(true);
            if (!Ui.isTv(activity) && section.equals("Воспроизведение")) button.setText("Просмотр");
            // Text shrinks in 1 sp steps from 14 down to 10 sp so long section names stay on one
            // line within the 43 dp button.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(button, 10, 14, 1, TypedValue.COMPLEX_UNIT_SP);
            LuxUi.symbol(button, symbols[i], 18);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(43));
            buttonParams.bottomMargin = dp(6); nav.addView(button, buttonParams);
        }
        if (Ui.isTv(activity)) layout.addView(nav, new LinearLayout.LayoutParams(dp(220), MATCH_PARENT));
        else {
            // Moves the buttons into a two-column grid. Index 1 is always taken because child 0 is
            // the heading, and a new row starts on every even count, so four buttons give two rows
            // of two.
            LinearLayout grid = Ui.column(activity); LinearLayout row = null; int count = 0;
            while (nav.getChildCount() > 1) {
                TextView tab = (TextView) nav.getChildAt(1); nav.removeViewAt(1);
                if (count++ % 2 == 0) { row = new LinearLayout(activity); grid.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, dp(44))); }
                tab.setCompoundDrawables(null, null, null, null); tab.setPadding(dp(6), dp(4), dp(6), dp(4));
                tab.setGravity(Gravity.CENTER); TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tab, 11, 14, 1, TypedValue.COMPLEX_UNIT_SP);
                row.addView(tab, new LinearLayout.LayoutParams(0, dp(42), 1));
            }
            root.addView(grid, new LinearLayout.LayoutParams(MATCH_PARENT, dp(90)));
        }
        // The body is recreated here, so section() must run after this assignment.
        body = Ui.column(activity); body.setPadding(dp(Ui.isTv(activity) ? 28 : 2), dp(7), dp(3), dp(8));
        ScrollView scroll = new ScrollView(activity);
        Ui.scrollStyle(scroll); scroll.addView(body); layout.addView(scroll, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        root.addView(layout, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // Fills the body with the remembered section, which defaults to the playback section on
        // first show.
        section(current);
        // Child 0 of nav is the title, so child 1 is the first section button and receives initial
        // focus.
        page = Ui.page(activity, root, this::back); if (Ui.isTv(activity)) nav.getChildAt(1).requestFocus();
    }

    /**
     * mobileHost is non-null only after showMobile(), and section() uses that to know whether to
     * update the side-nav selection. page is the dialog dismissed by back() and profiles().
     */
    android.widget.FrameLayout mobileHost; TextView mobileTitle; AlertDialog page;
    void showMobile() {
        // Starts on the home list instead of the last section.
        current = "";
        // Rebuilds the whole layout on rotation. The call is posted so it runs after the
        // configuration change has been dispatched and the new orientation is known.
        mobileHost = new android.widget.FrameLayout(activity) {
            @Override protected void onConfigurationChanged(Configuration configuration) {
                super.onConfigurationChanged(configuration); post(SettingsScreen.this::mobileLayout);
            }
        };
        mobileLayout();
        page = Ui.page(activity, mobileHost, this::back);
    }

    /**
     * Maps a section key to its phone title: an empty key gives the home title, the playback key
     * shows as "Просмотр", and any other key is shown as is.
     */
    String mobileName(String section) {
        return section.isEmpty() ? "Настройки" : section.equals("Воспроизведение") ? "Просмотр" : section;
    }

    /**
     * Rebuilds the phone layout from scratch. In landscape a 160 dp side nav is added; in portrait
     * there is none. body and mobileTitle are replaced, so the final section(current) redraws the
     * same section into the new views.
     */
    void mobileLayout() {
        mobileHost.removeAllViews();
        LinearLayout root = Ui.column(activity); root.setBackground(new Ui.BackdropDrawable());
        root.setPadding(dp(12), dp(8), dp(12), dp(12));
        LinearLayout head = Ui.header(activity, this::back);
        mobileTitle = LuxUi.heading(activity, mobileName(current), 20); mobileTitle.setPadding(dp(10), 0, 0, 0);
        head.addView(mobileTitle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        root.addView(head);

        LinearLayout area = new LinearLayout(activity);
        if (!Ui.portrait(activity)) {
            LinearLayout nav = Ui.column(activity); nav.setPadding(0, dp(8), dp(12), 0);
            String[] names = {"Воспроизведение", "Сеть", "Интерфейс", "Общие"};
            String[] symbols = {"play", "network", "fullscreen", "settings"};
            for (int i = 0; i < 4; i++) {
                String section = names[i];
                TextView button = Ui.button(activity, mobileName(section), () -> section(section));
                // The tag lets section() find these buttons later with findViewWithTag, without
                // holding references.
                Ui.navFocus(button, activity); button.setTag("settings-section:" + section);
                button.setTextSize(14); button.setGravity(Gravity.CENTER_VERTICAL);
                LuxUi.symbol(button, symbols[i], 18);
                // The animation sub-page keeps the interface button highlighted because it is
                // entered from that section.
                button.setSelected(current.equals(section) || current.equals("Анимации") && section.equals("Интерфейс"));
                nav.addView(button, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));
            }
            area.addView(nav, new LinearLayout.LayoutParams(dp(160), MATCH_PARENT));
        }
        // Replaces body, so views from the previous layout are no longer written to.
        body = Ui.column(activity); body.setPadding(dp(4), dp(12), dp(4), dp(12));
        ScrollView scroll = new ScrollView(activity); Ui.scrollStyle(scroll); scroll.addView(body);
        area.addView(scroll, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        root.addView(area, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        mobileHost.addView(root, new android.widget.FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        section(current);
    }

    /**
     * Fills the phone home page with one row per section, each with a subtitle note and a leading
     * icon.
     */
    void mobileHome() {
        panel = Ui.column(activity); panel.setBackground(new DialogSurface(activity));
        panel.setPadding(dp(6), dp(6), dp(6), dp(6));
        body.addView(panel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        String[] names = {"Воспроизведение", "Сеть", "Интерфейс", "Общие"};
        String[] symbols = {"play", "network", "fullscreen", "settings"};
        String[] notes = {"Качество, звук и буфер", "Источники и диагностика", "Стартовый экран и анимации", "Профиль и обновления"};
        for (int i = 0; i < 4; i++) {
            String section = names[i]; row(mobileName(section), notes[i], () -> section(section));
            // The row just added is the panel's last child. Its child 0 is the label column built
            // by row(), whose child 0 is the title TextView that receives the icon.
            LinearLayout item = (LinearLayout) panel.getChildAt(panel.getChildCount() - 1);
            LuxUi.symbol((TextView) ((LinearLayout) item.getChildAt(0)).getChildAt(0), symbols[i], 20);
        }
    }

    /**
     * Animations steps back to the interface section. On TV, or on the phone home list, the page
     * closes. Any phone sub-section returns to the home list.
     */
    void back() {
        if (current.equals("Анимации")) section("Интерфейс");
        else if (Ui.isTv(activity) || current.isEmpty()) page.dismiss();
        else section("");
    }

    /**
     * Rebuilds the body for the given section key and records it in current, which every dialog
     * later passes back here to refresh values.
     */
    void section(String section) {
        current = section;
        // The tagged buttons exist only in the landscape phone layout, so a null lookup in
        // portrait or on TV is skipped.
        if (mobileHost != null) {
            String[] names = {"Воспроизведение", "Сеть", "Интерфейс", "Общие"};
            for (String name : names) {
                View button = mobileHost.findViewWithTag("settings-section:" + name);
                if (button != null) button.setSelected(current.equals(name) || current.equals("Анимации") && name.equals("Интерфейс"));
            }
        }
        body.removeAllViews();
        // TV shows a heading inside the body. The phone updates the header title instead, and an
        // empty key shows the home list and returns before any panel is built.
        if (Ui.isTv(activity)) {
            body.addView(LuxUi.heading(activity, section.equals("Анимации") ? "Анимации интерфейса" : section, 21));
            Ui.gap(body, 20);
        } else { mobileTitle.setText(mobileName(section)); if (section.isEmpty()) { mobileHome(); return; } }
        // The animation page builds its own containers and does not use the shared panel below.
        if (section.equals("Анимации")) { animationCards(); Ui.enter(body); return; }
        // A new panel for each switch keeps line() from adding a divider before the first row.
        panel = Ui.column(activity); panel.setBackground(null); panel.setPadding(dp(5), dp(5), dp(5), dp(5));
        body.addView(panel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        if (section.equals("Воспроизведение")) {
            // Defaults of 16 MB preload and 64 MB cache match the defaults used in choice() and
            // budget().
            row("Предбуфер", prefs.getInt("preload", 16) + " МБ", () -> choice("Предбуфер", "preload", BrowseRules.PRELOAD_MB));
            row("RAM-кэш", prefs.getInt("cache", 64) + " МБ", () -> choice("RAM-кэш", "cache", BrowseRules.CACHE_MB));
            // 2160 is shown as "4K" and other values get a "p" suffix, for example 1080 becomes
            // "1080p".
            row("Минимальное качество", prefs.getInt("minimum_quality", 720) == 2160 ? "4K" : prefs.getInt("minimum_quality", 720) + "p", this::quality);
            toggle("Автовоспроизведение следующей серии", "autonext", false);
            toggle("Продолжать с места остановки", "resume", true);
            // Compatible audio defaults to on only for API 28 devices that are not TV.
            toggle("Совместимый звук (PCM стерео)", "audio_compat", Build.VERSION.SDK_INT == 28 && !Ui.isTv(activity));
            // Any stored value other than "ru", such as "und" written by audioLanguage(), is shown
            // as the original track.
            row("Язык звука", prefs.getString("audio_language", "ru").equals("ru") ? "Русский" : "Оригинал", this::audioLanguage);
        } else if (section.equals("Сеть")) {
            // Connection counts come from a fixed list and are never filtered by memory in
            // choice().
            row("Соединения", String.valueOf(prefs.getInt("peers", 20)), () -> choice("Соединения", "peers", new int[]{10, 20, 30, 40, 60, 80, 100}));
            toggle("Резервный доступ к источникам", "network_compat", false);
            TextView warning = Ui.text(activity, "Метаданные, постеры и поиск через наш сервер. Не VPN; блокировку торрент-трафика провайдером не устраняет.", 11, Ui.MUTED);
            warning.setPadding(dp(14), dp(4), dp(14), dp(10)); panel.addView(warning);
            row("Проверить доступность источников", "", () -> Diagnostics.probe(activity));
            row("Экспорт диагностики", "", () -> Diagnostics.export(activity));
            row("Диагностика сети и движка", "", diagnostics);
        } else if (section.equals("Интерфейс")) {
            row("Профиль устройства", prefs.getString("device_profile", "auto").equals("auto") ? "Авто" : prefs.getString("device_profile", "auto").equals("light") ? "Лёгкий" : "Обычный", this::deviceProfile);
            // StartScreen.index turns the stored key, "last" by default, into a position in NAMES
            // for display.
            row("Стартовый экран", StartScreen.NAMES[StartScreen.index(prefs.getString("start_screen", "last"))], this::startScreen);
            row("Анимации интерфейса", modeName(), () -> section("Анимации"));
            toggle("Показывать оценки на постерах", "ratings", true);
        } else {
            row("О приложении", "", this::about);
            row("Диагностика", "", diagnostics);
            row("Экспорт диагностики", "", () -> Diagnostics.export(activity));
            row("Остановить движок", "", this::stop);
            row("Проверить обновления", "", () -> new UpdateClient(activity).check(true));
            // These conditional rows are re-evaluated on every rebuild, so they appear or vanish
            // when the section is re-entered.
            if (AccountSync.canRebuildCatalog(activity)) row("Пересобрать каталог на сервере", "", () -> AccountSync.rebuildCatalog(activity, text -> Ui.message(activity, "Сборка каталога", text)));
            if (UpdateClient.pending(activity).exists()) row("Установить скачанное обновление", "", () -> UpdateClient.install(activity, UpdateClient.pending(activity)));
        }
        Ui.enter(body);
    }

    /**
     * motion_mode takes precedence. When it is absent, the older boolean less_motion decides
     * between "none" and "smooth". Any unrecognised value is shown as smooth.
     */
    String modeName() {
        String mode = prefs.getString("motion_mode", prefs.getBoolean("less_motion", false) ? "none" : "smooth");
        return mode.equals("none") ? "Без анимации" : mode.equals("standard") ? "Стандартные" : "Плавные";
    }

    /**
     * Adds a 1 dp divider only when the panel already has a child, so dividers sit between rows
     * and never above the first.
     */
    void line() {
        if (panel.getChildCount() > 0) {
            // Same colour with alpha rising from zero at the edges to the middle, giving a line
            // that fades out at both ends.
            View line = new View(activity); line.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x005b636f, 0x605b636f, 0x005b636f}));
            panel.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));
        }
    }
    /**
     * Creates a focusable, clickable row whose child 0 is the title with weight 1. It adds the row
     * to panel and returns it so callers can append trailing views.
     */
    LinearLayout baseRow(String title, Runnable action) {
        line(); LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        // Vertical padding is 7 dp on TV and 14 dp elsewhere. The 49 dp minimum height keeps short
        // rows uniform.
        row.setPadding(dp(14), dp(Ui.isTv(activity) ? 7 : 14), dp(12), dp(Ui.isTv(activity) ? 7 : 14));
        Ui.navFocus(row, activity); row.setOnClickListener(view -> action.run());
        TextView label = Ui.text(activity, title, Ui.isTv(activity) ? 14 : 15, Ui.TEXT); label.setMaxLines(2);
        row.addView(label, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); row.setMinimumHeight(dp(49)); panel.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); return row;
    }
    /**
     * Adds an action row with an optional value. An empty value means no value text is shown.
     */
    void row(String title, String value, Runnable action) {
        if (!Ui.isTv(activity)) {
            LinearLayout row = baseRow(title, action);
            // On the phone the title is moved into a column, so the row's children become the
            // label column at index 0 and the chevron at index 1. animationCards() relies on that
            // index 1.
            TextView label = (TextView) row.getChildAt(0); row.removeView(label);
            LinearLayout labels = Ui.column(activity); labels.addView(label, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            if (!value.isEmpty()) { TextView sub = Ui.text(activity, value, 13, Ui.MUTED); sub.setPadding(0, dp(6), dp(8), 0); labels.addView(sub, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
            row.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            ImageView chevron = new ImageView(activity); chevron.setImageDrawable(new LuxIcon("chevron_right")); row.addView(chevron, new LinearLayout.LayoutParams(dp(18), dp(18)));
            return;
        }
        LinearLayout row = baseRow(title, action);
        // On TV, rows without a value end here with no value label and no trailing chevron.
        if (value.isEmpty()) return;
        if (!value.isEmpty()) {
            // The left chevron sits before the value to hint that it can be changed. Its bounds
            // must be set because setCompoundDrawables does not size drawables.
            LuxIcon back = new LuxIcon("chevron_left"); back.setBounds(0, 0, dp(16), dp(16));
            TextView valueLabel = Ui.text(activity, value, 14, Ui.TEXT); valueLabel.setGravity(Gravity.CENTER); valueLabel.setCompoundDrawables(back, null, null, null);
            valueLabel.setCompoundDrawablePadding(dp(12)); row.addView(valueLabel, new LinearLayout.LayoutParams(dp(Ui.isTv(activity) ? 124 : 104), WRAP_CONTENT));
        }
        ImageView chevron = new ImageView(activity); chevron.setImageDrawable(new LuxIcon("chevron_right")); row.addView(chevron, new LinearLayout.LayoutParams(dp(17), dp(17)));
    }
    /**
     * Adds a row that flips a boolean preference. The switch itself is neither focusable nor
     * clickable, so only the row reacts and focus navigation stops on the row.
     */
    void toggle(String title, String key, boolean defaultValue) {
        // The one-element array lets the click lambda reach the switch, which is created only
        // after baseRow() has built the row.
        Switch[] box = new Switch[1];
        // Reads the stored value again on each click rather than trusting the switch, then inverts
        // it, saves it, and mirrors it to the switch.
        LinearLayout row = baseRow(title, () -> { boolean value = !prefs.getBoolean(key, defaultValue); prefs.edit().putBoolean(key, value).apply(); box[0].setChecked(value); });
        Switch toggle = new Switch(activity); box[0] = toggle; toggle.setChecked(prefs.getBoolean(key, defaultValue)); toggle.setFocusable(false); toggle.setClickable(false);
        toggle.setThumbTintList(ColorStateList.valueOf(0xfff1f3f6));
        toggle.setTrackTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{0xffa0a8b2, 0xff464e59}));
        toggle.setContentDescription(title); row.addView(toggle, new LinearLayout.LayoutParams(dp(46), dp(29)));
    }
    /**
     * Converts available and total memory from bytes to MiB, dividing by 1048576, and asks
     * BrowseRules for a budget given the current cache. choice() compares the result with MB
     * option values.
     */
    int budget() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return BrowseRules.memoryBudget(info.availMem / 1048576, info.totalMem / 1048576, prefs.getInt("cache", 64));
    }
    void choice(String title, String key, int[] values) {
        int budget = budget(); ArrayList<Integer> allowed = new ArrayList<>();
        // Precedence groups this as peers, or (cache within budget and fitting the current
        // preload), or (preload with a positive fitted cache). Connection counts always pass. A
        // cache value of 128 with a budget of 100, for example, is dropped.
        for (int value : values) if (key.equals("peers") || key.equals("cache") && value <= budget && BrowseRules.cacheFits(prefs.getInt("preload", 16), value) || key.equals("preload") && BrowseRules.cacheFor(value, prefs.getInt("cache", 64), budget) > 0) allowed.add(value);
        // If every option is filtered out, a message is shown and no dialog opens.
        if (allowed.isEmpty()) { Ui.message(activity, title, "Недостаточно свободной памяти для увеличения буфера."); return; }
        String[] labels = new String[allowed.size()]; int selected = -1;
        // Labels get a connections suffix or "МБ". The checked item matches the stored value, with
        // per-key defaults of 64, 20 and 16. It stays -1, so nothing is checked, when the stored
        // value is not among the allowed options.
        for (int i = 0; i < labels.length; i++) { labels[i] = allowed.get(i) + (key.equals("peers") ? " соединений" : " МБ"); if (allowed.get(i) == prefs.getInt(key, key.equals("cache") ? 64 : key.equals("peers") ? 20 : 16)) selected = i; }
        // The list stays open after a pick; only "Готово" closes it. Each pick is re-validated
        // against a fresh budget, because memory may have changed since the list was built.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setSingleChoiceItems(labels, selected, (d, index) -> {
            int value = allowed.get(index), cache = prefs.getInt("cache", 64);
            if (key.equals("preload")) {
                // Changing the preload also rewrites the cache with the size BrowseRules fits to
                // it. A negative result aborts the pick without saving anything.
                int fitted = BrowseRules.cacheFor(value, cache, budget());
                if (fitted < 0) { Ui.message(activity, title, "Свободной памяти стало меньше. Повтори выбор."); return; }
                prefs.edit().putInt("cache", fitted).putInt(key, value).apply();
            } else { if (key.equals("cache") && value > budget()) { Ui.message(activity, title, "Недостаточно свободной памяти."); return; } prefs.edit().putInt(key, value).apply(); }
            // Restarts the engine service so the new sizes are picked up, then redraws the section
            // to show the stored values.
            EngineService.start(activity); section(current);
        }).setNegativeButton("Готово", null).create(); Ui.dialogStyle(dialog, activity); dialog.show();
    }
    void quality() {
        String[] labels = {"От 720p", "От 1080p", "Только 4K"}; int[] values = {720, 1080, 2160};
        // Maps the stored minimum to a list index by threshold, so a stored 1440 would check "От
        // 1080p".
        int minimum = prefs.getInt("minimum_quality", 720), selected = minimum >= 2160 ? 2 : minimum >= 1080 ? 1 : 0;
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Минимальное качество раздач").setSingleChoiceItems(labels, selected, (d, index) -> { prefs.edit().putInt("minimum_quality", values[index]).apply(); section(current); }).setNegativeButton("Готово", null).create(); Ui.dialogStyle(dialog, activity); dialog.show();
    }
    /**
     * Shows the three motion modes. The phone gets a list of rows; TV gets focusable cards with a
     * check mark on the selected one.
     */
    void animationCards() {
        if (!Ui.isTv(activity)) {
            panel = Ui.column(activity); body.addView(panel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            String[] names = {"Плавные", "Стандартные", "Без анимации"}, ids = {"smooth", "standard", "none"};
            String selected = prefs.getString("motion_mode", prefs.getBoolean("less_motion", false) ? "none" : "smooth");
            for (int i = 0; i < 3; i++) {
                int index = i;
                // Choosing writes both motion_mode and the older less_motion flag (true only for
                // "none"), then redraws the sub-page so the check icon moves.
                row(names[i], i == 0 ? "Рекомендуется" : "", () -> { prefs.edit().putString("motion_mode", ids[index]).putBoolean("less_motion", index == 2).apply(); section("Анимации"); });
                // Replaces the trailing chevron, child 1 as built by row(), with a check for the
                // selected mode and a play icon for the others.
                LinearLayout row = (LinearLayout) panel.getChildAt(panel.getChildCount() - 1);
                ((ImageView) row.getChildAt(1)).setImageDrawable(new LuxIcon(ids[i].equals(selected) ? "check" : "play")); row.setSelected(ids[i].equals(selected));
            }
            return;
        }
        LinearLayout cards = new LinearLayout(activity); cards.setClipChildren(false);
        String[] names = {"Плавные\n(рекомендуется)", "Стандартные", "Без анимации"}, ids = {"smooth", "standard", "none"};
        String selected = prefs.getString("motion_mode", prefs.getBoolean("less_motion", false) ? "none" : "smooth");
        // Frames and marks are kept in arrays so one card's click can update the selection state
        // on all three.
        android.widget.FrameLayout[] frames = new android.widget.FrameLayout[3]; ImageView[] marks = new ImageView[3];
        for (int i = 0; i < 3; i++) {
            LinearLayout card = Ui.column(activity); card.setGravity(Gravity.CENTER_HORIZONTAL);
            android.widget.FrameLayout frame = new android.widget.FrameLayout(activity); Ui.focus(frame, activity);
            ImageView play = new ImageView(activity); play.setImageDrawable(new LuxIcon("play")); frame.addView(play, new android.widget.FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER));
            ImageView check = new ImageView(activity); check.setImageDrawable(new LuxIcon("check"));
            android.widget.FrameLayout.LayoutParams checkParams = new android.widget.FrameLayout.LayoutParams(dp(18), dp(18), Gravity.RIGHT | Gravity.TOP); checkParams.setMargins(0, dp(10), dp(10), 0); frame.addView(check, checkParams);
            check.setVisibility(ids[i].equals(selected) ? View.VISIBLE : View.GONE); frame.setContentDescription(names[i]); frame.setSelected(ids[i].equals(selected));
            frames[i] = frame; marks[i] = check; int index = i;
            // Updates selection in place without a rebuild. For every mode except "none", the play
            // icon's pending animation is cancelled so repeated clicks restart the pulse from 0.4
            // alpha and 0.85 scale. The pulse lasts Ui.motion plus 100 ms.
            frame.setOnClickListener(view -> { prefs.edit().putString("motion_mode", ids[index]).putBoolean("less_motion", index == 2).apply(); for (int j = 0; j < 3; j++) { marks[j].setVisibility(j == index ? View.VISIBLE : View.GONE); frames[j].setSelected(j == index); } if (index != 2) { play.animate().cancel(); play.setAlpha(.4f); play.setScaleX(.85f); play.setScaleY(.85f); play.animate().alpha(1).scaleX(1).scaleY(1).setDuration(Ui.motion(activity) + 100L).start(); } });
            card.addView(frame, new LinearLayout.LayoutParams(MATCH_PARENT, dp(99))); Ui.gap(card, 8);
            TextView label = Ui.text(activity, names[i], 12, Ui.TEXT); label.setGravity(Gravity.CENTER); card.addView(label);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); params.setMargins(dp(4), 0, dp(8), dp(8)); cards.addView(card, params);
        }
        body.addView(cards);
    }
    /**
     * setItems closes the dialog on a pick. Index 0 stores "ru" and index 1 stores "und".
     */
    void audioLanguage() {
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Предпочтительный язык")
                .setItems(new String[]{"Русский", "Оригинальная дорожка"}, (d, which) -> { prefs.edit().putString("audio_language", which == 0 ? "ru" : "und").apply(); section(current); }).setNegativeButton("Закрыть", null).create();
        Ui.dialogStyle(dialog, activity); dialog.show();
    }
    void startScreen() {
        // Single-choice lists do not close on a pick, so the dialog is dismissed explicitly before
        // the section redraws.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Стартовый экран").setSingleChoiceItems(StartScreen.NAMES, StartScreen.index(prefs.getString("start_screen", "last")), (d, which) -> { prefs.edit().putString("start_screen", StartScreen.KEYS[which]).apply(); d.dismiss(); section(current); }).setNegativeButton("Отмена", null).create();
        Ui.dialogStyle(dialog, activity); dialog.show();
    }
    void deviceProfile() {
        // Keys line up by index with the three item labels below.
        String[] keys = {"auto", "light", "balanced"};
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Профиль устройства")
                .setItems(new String[]{"Авто · по памяти устройства", "Лёгкий · слабый ТВ", "Обычный · современный ТВ / телефон"}, (d, which) -> { prefs.edit().putString("device_profile", keys[which]).apply(); section(current); })
                .setNegativeButton("Закрыть", null).create();
        Ui.dialogStyle(dialog, activity); dialog.show();
    }
    /**
     * Lists four profile slots, marking the active one. A pick stores its index in the separate
     * "profiles" preferences, closes the settings page and recreates the activity.
     */
    void profiles() {
        String[] names = new String[4];
        for (int i = 0; i < names.length; i++) names[i] = Profiles.name(activity, i) + (i == Profiles.current(activity) ? " · выбран" : "");
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Профили · отдельная история и избранное")
                .setItems(names, (d, which) -> { activity.getSharedPreferences("profiles", Context.MODE_PRIVATE).edit().putInt("active", which).apply(); page.dismiss(); activity.recreate(); })
                .setNegativeButton("Закрыть", null).create();
        Ui.dialogStyle(dialog, activity); dialog.show();
    }
    void stop() {
        // Only stops the service. choice() starts it again through EngineService.start.
        activity.stopService(new Intent(activity, EngineService.class)); Toast.makeText(activity, "Движок остановлен. Запустится при следующем просмотре.", Toast.LENGTH_LONG).show();
    }
    void about() {
        // If the package lookup fails, the version is left as an empty string in the message.
        String version = ""; try { version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; } catch (Exception ignored) {}
        Ui.message(activity, "О приложении", "Beaver Films " + version + "\nAndroid / Android TV\nTorrServer MatriX.147.1 · GPL-3.0\nAndroidX Media3 · Apache-2.0\nАудиодекодер FFmpeg 6.1.6 · LGPL-3.0\nLucide · ISC\n\nОбновления проверяются автоматически");
    }
}

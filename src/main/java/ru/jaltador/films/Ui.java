/*
 * Builds the app's Android views and dialogs in code: a fixed dark palette, dp conversion, styled
 * text, rounded and gradient drawables, and focus backgrounds that change with focused, pressed
 * and selected states. Animation length comes from motion(), which reads the "settings"
 * preferences on every call, so enter() and page() follow the current setting at each use. page()
 * and dialogStyle() record each dialog in a weak map that points to its owner, and
 * dismissDialogs() scans that map to close only that owner's visible dialogs. Dialog windows are
 * styled in on-show listeners, because AlertDialog creates its window content and buttons only
 * when it is shown.
 */
package ru.jaltador.films;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

public final class Ui {
    public static final int BG = 0xFF0B0D10;
    public static final int PANEL = 0xFF14171C;
    public static final int CARD = 0xFF1B1F25;
    public static final int BORDER = 0xFF3B414B;
    public static final int TEXT = 0xFFF5F6F8;
    public static final int MUTED = 0xFFA8ADB7;
    public static final int BUTTON_TEXT = 0xFFC6CCD5;
    public static final int ERROR = 0xFFE16B70;
    public static final int FOCUS = 0xFFE3E8F0;
    public static final int PAGE_MS = 220;
    public static final int FOCUS_MS = 180;
    /** Full screen with the system bars hidden until a swipe shows them for a moment. */
    static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Maps each dialog to the context that created or styled it. Weak keys let an entry disappear
     * once the dialog is unreachable, and the weak value keeps the map from holding the owner
     * Activity alive.
     */
    private static final WeakHashMap<AlertDialog, WeakReference<Context>> dialogs =
            new WeakHashMap<>();

    /**
     * Returns the animation length in milliseconds. "motion_mode" is used when set; otherwise the
     * boolean "less_motion" picks "none" or "smooth". "none" gives 0 and "standard" gives 120. Any
     * other value, including "smooth" or an unknown string, gives 160 when
     * DeviceBudget.constrained reports true and 200 otherwise.
     */
    public static long motion(Context c) {
        SharedPreferences p = c.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String mode = p.getString("motion_mode",
                p.getBoolean("less_motion", false) ? "none" : "smooth");
        if (mode.equals("none")) return 0;
        if (mode.equals("standard")) return 120;
        return DeviceBudget.constrained(c) ? 160 : 200;
    }

    public static void enter(View v) {
        // Cancels any running animation and restores full alpha and zero offset first, so a
        // repeated call never starts from a half-faded or shifted view, and a zero motion setting
        // leaves the view fully shown.
        v.animate().cancel();
        v.setAlpha(1f);
        v.setTranslationY(0);
        if (motion(v.getContext()) == 0) return;
        // The view starts at 0.88 alpha, 5 dp lower than its resting place, and eases up over the
        // motion() duration.
        v.setAlpha(.88f);
        v.setTranslationY(dp(v.getContext(), 5));
        v.animate().alpha(1f).translationY(0)
                .setDuration(motion(v.getContext()))
                .setInterpolator(new DecelerateInterpolator(1.5f)).start();
    }

    public static int dp(Context c, float v) {
        // Rounds to the nearest pixel, so 5 dp at density 2.75 is 13.75 and becomes 14 px.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    public static TextView text(Context c, String s, int sp, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        // The size is in sp, because setTextSize(float) uses scaled pixels.
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setFontFeatureSettings("kern");
        // Removes the font's extra top and bottom spacing, so callers' padding sets the height
        // exactly.
        t.setIncludeFontPadding(false);
        t.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        t.setShadowLayer(dp(c, .8f), 0, dp(c, 1), 0xB8000000);
        return t;
    }

    public static GradientDrawable shape(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        return d;
    }

    public static GradientDrawable glass(int radius) {
        GradientDrawable g = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xBF303943, 0xBD1B222B, 0xD010151C});
        // The corner radius is capped at 22 raw pixels, not dp, and the zero-width stroke leaves
        // no outline.
        g.setCornerRadius(Math.min(radius, 22));
        g.setStroke(0, 0);
        return g;
    }

    public static Drawable inputSurface(Context c) {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable focused = shape(0xFF20262E, dp(c, 8));
        focused.setStroke(dp(c, 1), FOCUS);
        GradientDrawable normal = shape(0xFF171D25, dp(c, 8));
        normal.setStroke(dp(c, 1), BORDER);
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        // A StateListDrawable uses the first entry that matches, so the empty catch-all state must
        // come after the focused one or it would always win.
        states.addState(new int[]{}, normal);
        return states;
    }

    public static void focus(View v, Context c) {
        focus(v, c, false, false);
    }

    public static void navFocus(View v, Context c) {
        focus(v, c, true, false);
    }

    public static void cardFocus(View v, Context c) {
        focus(v, c, true, true);
    }

    static void focus(View v, Context c, boolean selectable, boolean card) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused},
                card ? new LuxSurface(true, false, true, false,
                        Math.min(dp(c, 8), 22), dp(c, 4)) : new GlowFocus());
        states.addState(new int[]{android.R.attr.state_pressed}, new GlowFocus());
        if (selectable && !card) {
            GlowFocus selected = new GlowFocus();
            selected.setAlpha(175);
            states.addState(new int[]{android.R.attr.state_selected}, selected);
        }
        states.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        v.setBackground(states);
        v.setFocusable(true);
        v.setClickable(true);
        v.setClipToOutline(false);
        // Replaces any focus listener the view already has. Scale and alpha are reset so a change
        // of focus cancels leftover animation.
        v.setOnFocusChangeListener((view, focused) -> {
            view.animate().cancel();
            view.setScaleX(1);
            view.setScaleY(1);
            view.setAlpha(1);
            if (view instanceof TextView) {
                TextView t = (TextView) view;
                // Text is bold while the view is focused or selected, and normal otherwise.
                t.setTypeface(Typeface.create("sans-serif-medium",
                        focused || view.isSelected() ? Typeface.BOLD : Typeface.NORMAL));
                // When focused, the shadow becomes a centred pale glow of 2.4 dp. Without focus it
                // returns to the 0.8 dp dark shadow 1 dp below the text that text() applies.
                t.setShadowLayer(dp(c, focused ? 2.4f : .8f), 0,
                        focused ? 0 : dp(c, 1), focused ? 0x88D4E2F0 : 0xB8000000);
            }
            if (view instanceof ImageView
                    && ((ImageView) view).getDrawable() instanceof LuxIcon) {
                LuxIcon icon = (LuxIcon) ((ImageView) view).getDrawable();
                // Only LuxIcon drawables are dimmed, to 235 of 255 alpha, when the view loses
                // focus.
                icon.setAlpha(focused ? 255 : 235);
                icon.invalidateSelf();
            }
        });
        if (v instanceof TextView) {
            ((TextView) v).setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
    }

    static boolean isTv(Context c) {
        android.content.pm.PackageManager p = c.getPackageManager();
        // A device counts as a TV if it reports either the leanback feature or the television type
        // feature.
        return p.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK)
                || p.hasSystemFeature("android.hardware.type.television");
    }

    static boolean portrait(Context c) {
        // Always false on TV, whatever the reported orientation.
        return !isTv(c)
                && c.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_PORTRAIT;
    }

    public static BeaverBrand brand(Context c, int width, int size) {
        return new BeaverBrand(c, width, size);
    }

    public static LinearLayout header(Activity a, Runnable back) {
        LinearLayout h = new LinearLayout(a);
        h.setGravity(Gravity.CENTER_VERTICAL);
        h.setClipChildren(false);
        // The back button is 30 dp square on TV and 48 dp elsewhere. The header's minimum height,
        // 44 dp or 52 dp, leaves room around it.
        h.addView(iconPlain(a, "back", "Назад", back),
                new LinearLayout.LayoutParams(dp(a, isTv(a) ? 30 : 48),
                        dp(a, isTv(a) ? 30 : 48)));
        h.setMinimumHeight(dp(a, isTv(a) ? 44 : 52));
        return h;
    }

    public static ImageButton iconPlain(Context c, String name, String description, Runnable action) {
        ImageButton b = icon(c, name, description, action);
        // icon() has already set a plain focus background. navFocus replaces it, and the focus
        // listener, with the variant that also shows a selected state, and padding shrinks from 9
        // dp to 5 dp.
        navFocus(b, c);
        b.setPadding(dp(c, 5), dp(c, 5), dp(c, 5), dp(c, 5));
        return b;
    }

    public static void scrollStyle(ScrollView s) {
        s.setClipChildren(false);
        s.setClipToPadding(false);
        s.setVerticalScrollBarEnabled(true);
        s.setScrollbarFadingEnabled(true);
        s.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        s.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    public static TextView button(Context c, String label, Runnable action) {
        TextView b = text(c, label, 15, TEXT);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(c, 16), dp(c, 9), dp(c, 16), dp(c, 9));
        focus(b, c);
        b.setOnClickListener(v -> action.run());
        return b;
    }

    public static ImageButton icon(Context c, String name, String description, Runnable action) {
        ImageButton b = new ImageButton(c);
        b.setScaleType(ImageView.ScaleType.FIT_CENTER);
        b.setImageDrawable(new LuxIcon(name));
        b.setContentDescription(description);
        b.setPadding(dp(c, 9), dp(c, 9), dp(c, 9), dp(c, 9));
        focus(b, c);
        b.setOnClickListener(v -> action.run());
        return b;
    }

    public static AlertDialog page(Activity a, View content) {
        return page(a, content, null);
    }

    public static AlertDialog page(Activity a, View content, Runnable onBack) {
        // With onBack, the subclass's back handler runs only onBack and does not call super, so
        // the dialog stays open unless onBack dismisses it.
        AlertDialog dialog = onBack == null
                ? new AlertDialog.Builder(a).create()
                : new AlertDialog(a) {
            @Override public void onBackPressed() { onBack.run(); }
        };
        dialogs.put(dialog, new WeakReference<>(a));
        // The content view and window settings are applied when the dialog is shown. The window's
        // own animations are turned off here, so enter() provides the only entry motion.
        dialog.setOnShowListener(ignored -> {
            Window w = dialog.getWindow();
            if (w != null) {
                w.setContentView(content);
                w.setWindowAnimations(0);
                w.setBackgroundDrawableResource(android.R.color.transparent);
                w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                w.getDecorView().setSystemUiVisibility(IMMERSIVE);
                w.setDimAmount(.85f);
            }
            // Content tagged "preparation" is shown without the entry animation.
            if (!"preparation".equals(content.getTag())) enter(content);
        });
        // The listener is set before show(), so callers always get back a dialog that is already
        // visible.
        dialog.show();
        return dialog;
    }

    public static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setClipChildren(false);
        l.setClipToPadding(false);
        return l;
    }

    public static void gap(LinearLayout l, int dp) {
        l.addView(new View(l.getContext()), new LinearLayout.LayoutParams(1, dp(l.getContext(), dp)));
    }

    public static class Backdrop extends View {
        public Backdrop(Context c) { super(c); }
        @Override protected void onDraw(Canvas canvas) { canvas.drawColor(BG); }
    }

    public static class BackdropDrawable extends GradientDrawable {
        public BackdropDrawable() { setColor(BG); }
    }

    static void dismissDialogs(Context owner) {
        // Iterates over a copy of the keys so that changes to the map during the loop, such as a
        // dismissal adding or clearing entries, cannot break iteration. The owner is matched by
        // identity, and entries are never removed here.
        for (AlertDialog dialog : new ArrayList<>(dialogs.keySet())) {
            WeakReference<Context> context = dialogs.get(dialog);
            if (context != null && context.get() == owner && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Replaces any show listener the dialog already has, so it must run before show() for the
     * styling to happen.
     */
    public static void dialogStyle(AlertDialog dialog, Context c) {
        dialogs.put(dialog, new WeakReference<>(c));
        dialog.setOnShowListener(ignored -> {
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new DialogSurface(c));
            dialog.getWindow().setDimAmount(.75f);
            // Converts the screen width to whole dp, removes a margin of 60 on TV or 24 elsewhere,
            // and caps the result at 560. For example, 1080 px at density 2.625 is 411 dp, which
            // gives 387 dp, or 1016 px.
            int width = (int) (c.getResources().getDisplayMetrics().widthPixels
                    / c.getResources().getDisplayMetrics().density);
            dialog.getWindow().setLayout(dp(c, Math.min(560, width - (isTv(c) ? 60 : 24))),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Looks up the framework's title view by its "alertTitle" id name; when there is none, the
        // lookup gives null and the title is left unchanged.
        TextView title = dialog.findViewById(c.getResources()
                .getIdentifier("alertTitle", "id", "android"));
        if (title != null) {
            title.setTextColor(TEXT);
            title.setTextSize(19);
            title.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        }
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            message.setTextColor(MUTED);
            message.setTextSize(14);
            message.setLineSpacing(dp(c, 3), 1);
        }
        ListView list = dialog.getListView();
        if (list != null) {
            list.setPadding(dp(c, 8), dp(c, 4), dp(c, 8), dp(c, 4));
            list.setClipToPadding(false);
            list.setClipChildren(false);
            list.setSelector(new GlowFocus());
            // Wraps the list's existing adapter and passes through count, items, ids and id
            // stability. Each row the original builds is restyled as it is created.
            final ListAdapter original = list.getAdapter();
            if (original != null) {
                list.setAdapter(new android.widget.BaseAdapter() {
                    @Override public int getCount() { return original.getCount(); }
                    @Override public Object getItem(int position) {
                        return original.getItem(position);
                    }
                    @Override public long getItemId(int position) {
                        return original.getItemId(position);
                    }
                    @Override public boolean hasStableIds() {
                        return original.hasStableIds();
                    }
                    @Override public View getView(int position, View view,
                            ViewGroup parent) {
                        View v = original.getView(position, view, parent);
                        if (v instanceof TextView) {
                            TextView row = (TextView) v;
                            row.setTextColor(TEXT);
                            row.setTextSize(14);
                            row.setTypeface(Typeface.create("sans-serif-medium",
                                    Typeface.NORMAL));
                            // Clears the drop shadow and background that a row may have from
                            // elsewhere, so the list selector alone shows focus.
                            row.setShadowLayer(0, 0, 0, 0);
                            row.setBackgroundColor(Color.TRANSPARENT);
                            row.setMinHeight(dp(c, 46));
                            row.setPadding(dp(c, 16), dp(c, 9), dp(c, 16), dp(c, 9));
                            if (row instanceof CheckedTextView) {
                                ((CheckedTextView) row).setCheckMarkTintList(
                                        ColorStateList.valueOf(FOCUS));
                            }
                        }
                        return v;
                    }
                });
            }
            list.setDrawSelectorOnTop(false);
            list.setDivider(new ColorDrawable(0x285F6773));
            list.setDividerHeight(1);
        }
        // Buttons are fixed at 140 by 42 dp, and focus() replaces their default background.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button b = dialog.getButton(button);
            if (b != null) {
                b.setTextColor(BUTTON_TEXT);
                b.setAllCaps(false);
                b.setTextSize(14);
                b.setMinHeight(0);
                b.setMinimumHeight(0);
                b.setPadding(dp(c, 18), dp(c, 8), dp(c, 18), dp(c, 8));
                focus(b, c);
                ViewGroup.LayoutParams p = b.getLayoutParams();
                p.height = dp(c, 42);
                p.width = dp(c, 140);
                if (p instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) p)
                            .setMargins(dp(c, 5), dp(c, 4), dp(c, 5), dp(c, 4));
                }
                b.setLayoutParams(p);
                android.view.ViewParent parent = b.getParent();
                // Climbs to the root and turns off clipping on every ancestor, so nothing drawn
                // past a button's bounds is cut off.
                while (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).setClipChildren(false);
                    ((ViewGroup) parent).setClipToPadding(false);
                    parent = parent.getParent();
                }
            }
        }
        });
    }

    public static void message(Context c, String title, String body) {
        // The single positive button has no listener, so tapping it just closes the dialog.
        // Styling is attached before show() so that it takes effect.
        AlertDialog dialog = new AlertDialog.Builder(c)
                .setTitle(title).setMessage(body).setPositiveButton("Понятно", null).create();
        dialogStyle(dialog, c);
        dialog.show();
    }
}

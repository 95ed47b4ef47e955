/*
 * Builds and drives a poster-grid catalog screen made of a section rail, a header row or search
 * bar, and a RecyclerView whose rows are JSONObject items. load() bumps a ticket and serves a
 * cached page or fetches the first page on the browse pool; results are posted back to the main
 * handler, and any result whose ticket is stale is dropped. Scrolling triggers loadMore() and
 * poster prefetch. Pages sit in a small access-ordered cache keyed by pageKey(), and refreshPage()
 * re-fetches them in the background and merges them in through applyFresh() with DiffUtil, keeping
 * visible cards anchored. Favorites, history and local rows are built on the main thread by
 * local(), and a second instance in search mode serves as the search page inside a dialog opened
 * by search().
 */
package ru.jaltador.films;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Layers, bottom to top: a backdrop, a page row holding the TV rail and the grid container, the
 * phone rail overlay, and the header row; later children draw over earlier ones.
 */
final class CatalogScreen extends FrameLayout {

    /**
     * Search-mode instance opened from this screen; visibleBrowsePage() returns it while its
     * dialog shows, and its dismiss listener clears this only if it still points at that same
     * instance.
     */
    private CatalogScreen activeSearch;
    Adapter adapter;
    boolean artworkSuspended;
    /**
     * Rows and heading that backToTop() puts back when the category is "search" and this list is
     * non-null; the list is set back to null once restored.
     */
    ArrayList<JSONObject> beforeSearch;
    String beforeSearchCategory, beforeSearchTitle;
    TextView browseMessage;
    SmoothSpinner browseSpinner;
    /**
     * Future of the running first-page request, cancelled whenever a newer load or a local
     * collection view replaces it.
     */
    Future<?> browsing;
    boolean closed;
    /**
     * Snapshot of a catalog section taken by navigate() when entering favorites or history, so
     * backToTop() can restore rows, paging, date, scroll and selection without a new request.
     */
    String collectionReturnCategory, collectionReturnDate;
    ArrayList<JSONObject> collectionReturnItems;
    int collectionReturnNext;
    Parcelable collectionReturnScroll;
    int collectionReturnSelected;
    String collectionReturnTitle;
    int collectionReturnTotal;
    TextView emptyAction;
    TextView footer;
    RecyclerView grid;
    TextView heading;
    TorrentScreen lastDetail;
    MobileDetails lastMobile;
    /**
     * State of the search page as it was when its dialog last closed; search() reuses it only when
     * the new page's stored query equals lastSearchQuery, and saveFilters() drops it because
     * filters change the results.
     */
    private int lastSearchNext;
    private int lastSearchPosition;
    private String lastSearchQuery;
    private ArrayList<JSONObject> lastSearchResults;
    private int lastSearchTotal;
    /**
     * loading guards the first page and moreLoading guards appended pages; loadMore() does nothing
     * while either is set, and refreshPage() does not replace rows while moreLoading is set.
     */
    boolean loading;
    LinearLayout loadingView;
    boolean moreLoading;
    /**
     * Delayed navigation queued when a rail entry gains focus; any explicit navigation, dialog or
     * refresh removes it first so a stale focus change cannot switch sections.
     */
    Runnable navTask;
    LinearLayout rail;
    /**
     * True while refreshLocal() rebuilds a collection in place; it stops rail focus from
     * navigating and stops applyFresh() from re-inserting the old visible rows, and
     * finishGridFocus() or refreshLocal()'s posted step clears it.
     */
    boolean refreshingCollection;
    TextView reload;
    /**
     * Section view pinned by focusRemoteSection(); while non-null, focus restores go to it instead
     * of the grid and its own focus change does not start navigation.
     */
    private View remoteMenuFocus;
    AlertDialog searchDialog;
    EditText searchInput;
    /**
     * Adapter position of the card last focused or clicked; used to return focus, to move between
     * rows and to save the search position.
     */
    int selectedPosition;
    CatalogSkeleton skeleton;
    private boolean startupWarmScheduled;
    TextView status;
    /**
     * Generation counter: load(), local(), the collection branch of backToTop() and close() raise
     * it, and each async callback compares the value it captured so results from an older request
     * are ignored.
     */
    int ticket;
    int total;
    /**
     * worker is one thread for warming other sections, browse runs first pages and loadMore(), and
     * updates runs background page refreshes; close() shuts all three down with interrupts.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final ExecutorService browse = Executors.newFixedThreadPool(2);
    final ExecutorService updates = Executors.newFixedThreadPool(2);
    final Handler main = new Handler(Looper.getMainLooper());
    final ArrayList<JSONObject> items = new ArrayList<>();
    final ArrayList<TextView> menu = new ArrayList<>();
    final ArrayList<String> menuSections = new ArrayList<>();
    /**
     * catalogueDay is part of every cache key; load() re-reads it only on a category switch or a
     * forced refresh, so a section keeps one day's ordering while it stays open.
     */
    String lastDate = "", query = "", country = "", years = "", catalogueDay = Catalog.rotationDay();
    /**
     * Offset of the next page to request; -1 means there is no further page, which stops
     * loadMore().
     */
    int nextOffset = -1;
    /**
     * While true, the next show() in browse mode scrolls to the saved last_position; the
     * constructor clears it when a fixed start section is configured instead of the last one.
     */
    boolean restoring = true;
    JSONArray countries = new JSONArray();
    final Runnable prefetchTask = this::prefetch;
    String category = "new";
    int scrollDirection = 1;
    /**
     * Access-ordered map (third constructor argument true), so every get or put moves the entry to
     * the end and removeEldestEntry evicts the least recently used page once a 17th key is added,
     * keeping at most 16 pages.
     */
    final LinkedHashMap<String, Catalog.Page> pageCache = new LinkedHashMap<String, Catalog.Page>(8, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Catalog.Page> eldest) {
            return size() > 16;
        }
    };
    /**
     * Keys with a background refresh in flight, so the same page is not fetched twice at once;
     * entries are added and removed only on the main thread.
     */
    private final Set<String> refreshingPages = new HashSet<>();
    /**
     * Time from SystemClock.elapsedRealtime() of the last fresh fetch per key; refreshPage() skips
     * a key checked within the last five minutes.
     */
    private final Map<String, Long> checkedPages = new HashMap<>();
    /**
     * Refreshed rows that arrived while artwork was suspended, held per key until
     * suspendArtwork(false) applies the one for the current page.
     */
    private final Map<String, Runnable> pendingSnapshots = new HashMap<>();
    /**
     * Fires five minutes after warmStartupCategories(); clearing the flag first lets that call
     * schedule itself again, so warming repeats every five minutes until the screen closes.
     */
    private final Runnable refreshCategories = () -> {
        startupWarmScheduled = false;
        warmStartupCategories();
    };
    String remoteCatalogError = "";
    /**
     * Fingerprint of library and favorite data when the collection was last built; refreshLocal()
     * rebuilds only when the current fingerprint differs.
     */
    String localSnapshot = "";
    String loadingCategory = "";
    /**
     * Adapter position that should take focus once its view holder exists; -1 means no focus move
     * is pending.
     */
    int pendingGridFocus = -1;
    /**
     * Header buttons in the order added; moving up off the first grid row picks the one at the
     * same column index.
     */
    final ArrayList<View> topIcons = new ArrayList<>();
    final Runnable gridFocusTask = this::finishGridFocus;
    final Activity activity;
    final Actions actions;
    boolean searchMode;
    final Catalog catalog;
    final Artwork artwork;
    /**
     * Genre id filter; 0 means any genre.
     */
    int genre;

    CatalogScreen(Activity activity, Actions actions) {
        this(activity, actions, false);
    }

    /**
     * Filters come from the "browse" store for both modes, but only the search page restores the
     * saved query. In browse mode a start-screen index of 0 reopens the last section and keeps
     * restoring set so the saved position also returns; any other index opens that fixed section
     * from the top. Search mode loads nothing here and leaves that to search().
     */
    CatalogScreen(Activity activity, Actions actions, boolean searchMode) {
        super(activity);
        this.activity = activity;
        this.actions = actions;
        this.searchMode = searchMode;
        catalog = new Catalog(activity);
        artwork = new Artwork(activity, catalog);
        country = Profiles.store(activity, "browse").getString("country", "");
        genre = Profiles.store(activity, "browse").getInt("genre", 0);
        years = CatalogUi.years(Profiles.store(activity, "browse").getString("years", ""));
        if (searchMode) query = Profiles.store(activity, "search").getString("query", "");
        build();
        if (!searchMode) {
            SharedPreferences store = Profiles.store(activity, "browse");
            int startIndex = StartScreen.index(activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("start_screen", "last"));
            if (startIndex == 0) load(store.getString("last_section", "new"), store.getString("last_title", "Новинки"));
            else {
                restoring = false;
                load(StartScreen.KEYS[startIndex], StartScreen.NAMES[startIndex]);
            }
        }
    }

    /**
     * Converts a dp value to pixels for this activity through Ui.dp; every size and margin below
     * passes through it.
     */
    int d(int value) {
        return Ui.dp(activity, value);
    }

    /**
     * Builds the whole view tree once; TV and phone differ in rail placement, header content,
     * sizes and the column count, and search mode replaces the header with a query field.
     */
    void build() {
        boolean tv = Ui.isTv(activity), portrait = Ui.portrait(activity);
        addView(new Ui.Backdrop(activity), new LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setClipChildren(true);
        setClipToPadding(true);
        heading = Ui.text(activity, "", 18, Ui.TEXT);
        status = Ui.text(activity, "", 11, Ui.MUTED);
        // Header height in dp, also used as the page's top margin and the phone rail's top margin
        // so content starts below the header.
        int top = tv ? 86 : 64;
        LinearLayout page = new LinearLayout(activity);
        page.setPadding(d(tv ? 14 : 8), 0, d(tv ? 20 : 8), 0);
        page.setClipChildren(true);
        FrameLayout.LayoutParams pageLayout = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        pageLayout.topMargin = d(top);
        addView(page, pageLayout);
        rail = Ui.column(activity);
        rail.setPadding(d(4), 0, d(8), d(5));
        // No fill on TV, where the rail sits beside the grid; on phones the rail floats over the
        // grid and needs its own background.
        rail.setBackgroundColor(tv ? 0 : 0xF510151C);
        ScrollView menuScroll = new ScrollView(activity);
        menuScroll.setVerticalScrollBarEnabled(false);
        menuScroll.setClipToPadding(false);
        LinearLayout menuWrap = Ui.column(activity);
        menuWrap.setPadding(d(4), d(3), d(4), d(3));
        menuScroll.addView(menuWrap);
        if (!tv) {
            BeaverBrand brand = Ui.brand(activity, 240, 64);
            LinearLayout.LayoutParams brandParams = new LinearLayout.LayoutParams(MATCH_PARENT, d(72));
            brandParams.bottomMargin = d(20);
            menuWrap.addView(brand, brandParams);
        }
        rail.addView(menuScroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        // Each entry is key, title and icon name; keys go into menuSections in the same order as
        // views go into menu, so an index in one finds the matching entry in the other.
        String[][] sections = {{"new", "Новинки", "new"}, {"hot", "Горячие", "popular"}, {"movies", "Фильмы", "movies"},
                {"series", "Сериалы", "series"}, {"ru", "RU", "flag"}, {"animation", "Мультфильмы", "animation"},
                {"animationtv", "Мультсериалы", "animationtv"}, {"shows", "Док/шоу", "list"},
                {"best", "Лучшие фильмы", "popular"}, {"uhd", "Фильмы в 4K", "film_4k"}};
        for (String[] entry : sections) {
            TextView section = Ui.button(activity, entry[1], () -> navigate(entry[0], entry[1]));
            Ui.navFocus(section, activity);
            section.setGravity(Gravity.CENTER_VERTICAL);
            section.setSingleLine(true);
            section.setTextSize(tv ? 13 : 18);
            section.setPadding(d(10), d(5), d(6), d(5));
            LuxUi.symbol(section, entry[2], tv ? 18 : 22);
            LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(MATCH_PARENT, d(tv ? 32 : 48));
            sectionParams.bottomMargin = d(1);
            menuWrap.addView(section, sectionParams);
            menu.add(section);
            menuSections.add(entry[0]);
            // The listener already installed by Ui.navFocus is kept and called first, then chained
            // with navigation on focus.
            View.OnFocusChangeListener previous = section.getOnFocusChangeListener();
            section.setOnFocusChangeListener((v, f) -> {
                if (previous != null) previous.onFocusChange(v, f);
                if (!f || refreshingCollection || remoteMenuFocus == v) return;
                // Posting and then waiting 130 ms more means D-pad focus sliding across several
                // entries only loads the one it rests on; focus and window focus are checked again
                // at both steps because a dialog or another entry may have taken them meanwhile.
                section.post(() -> {
                    if (!section.hasFocus() || closed || refreshingCollection
                            || !activity.getWindow().getDecorView().hasWindowFocus()) return;
                    if (navTask != null) main.removeCallbacks(navTask);
                    // Resting on the section already shown with rows does not reload it.
                    if (entry[0].equals(category) && !items.isEmpty()) return;
                    navTask = () -> {
                        if (section.hasFocus() && !closed && !refreshingCollection
                                && activity.getWindow().getDecorView().hasWindowFocus()) navigate(entry[0], entry[1]);
                    };
                    main.postDelayed(navTask, 130);
                });
            });
        }
        footer = Ui.text(activity, "", tv ? 6 : 10, Ui.MUTED);
        footer.setLineSpacing(d(2), 1);
        footer.setPadding(d(10), 0, 0, d(3));
        rail.addView(footer, new LinearLayout.LayoutParams(MATCH_PARENT, d(tv ? 24 : 40)));
        // On TV the rail is a fixed 190 dp column left of the grid; on phones it is added later as
        // an overlay.
        if (tv && !searchMode) page.addView(rail, new LinearLayout.LayoutParams(d(190), MATCH_PARENT));
        // On phones any touch-down in the grid area while the rail is open only closes the rail;
        // returning true consumes the touch so no card is also clicked.
        FrameLayout container = new FrameLayout(activity) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                if (!Ui.isTv(activity) && rail.getVisibility() == VISIBLE && !searchMode
                        && ev.getAction() == MotionEvent.ACTION_DOWN) {
                    rail.setVisibility(GONE);
                    return true;
                }
                return super.onInterceptTouchEvent(ev);
            }
        };
        container.setClipChildren(true);
        container.setClipToPadding(true);
        // On TV, up and down inside the grid go through moveGridFocus() instead of RecyclerView
        // focus search; both down and up key events are consumed, but only the down event moves
        // focus. Other keys pass through.
        grid = new RecyclerView(activity) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                int key = event.getKeyCode();
                if (Ui.isTv(activity) && hasFocus()
                        && (key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_DPAD_UP)) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                        moveGridFocus(key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
        };
        grid.setFocusable(true);
        // Five columns on TV or in landscape, two in phone portrait; onConfigurationChanged()
        // swaps this on phones.
        grid.setLayoutManager(new GridLayoutManager(activity, tv || !portrait ? 5 : 2));
        grid.setClipToPadding(true);
        grid.setClipChildren(true);
        // Extra side inset for the search page on TV.
        int searchInset = tv && searchMode ? 95 : 0;
        // On the TV search page the inset adds 95 dp on each side, giving 109 dp left and 100 dp
        // right.
        grid.setPadding(d((tv ? 14 : 3) + searchInset), d(5), d(5 + searchInset), d(12));
        grid.setItemAnimator(null);
        grid.setItemViewCacheSize(tv ? 10 : 6);
        grid.setOverScrollMode(View.OVER_SCROLL_NEVER);
        adapter = new Adapter();
        grid.setAdapter(adapter);
        // When the grid's width changes to a new non-zero value every item is rebound, so
        // onBindViewHolder() recomputes card heights from the new width; the post keeps the rebind
        // out of the layout pass.
        grid.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l > 0 && r - l != or - ol) grid.post(() -> {
                if (!closed) adapter.notifyItemRangeChanged(0, adapter.getItemCount());
            });
        });
        container.addView(grid, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        skeleton = new CatalogSkeleton(activity);
        container.addView(skeleton, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        skeleton.setVisibility(GONE);
        loadingView = Ui.column(activity);
        loadingView.setGravity(Gravity.CENTER);
        browseSpinner = new SmoothSpinner(activity);
        loadingView.addView(browseSpinner, new LinearLayout.LayoutParams(d(40), d(40)));
        Ui.gap(loadingView, 12);
        browseMessage = Ui.text(activity, "Загрузка…", 13, Ui.MUTED);
        browseMessage.setGravity(Gravity.CENTER);
        loadingView.addView(browseMessage);
        if (!tv) {
            // Phones only: a button that opens the catalog, shown by show() when favorites or
            // history are empty.
            emptyAction = Ui.button(activity, "Открыть каталог", () -> navigate("new", "Новинки"));
            emptyAction.setVisibility(GONE);
            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(WRAP_CONTENT, d(48));
            actionParams.topMargin = d(16);
            loadingView.addView(emptyAction, actionParams);
        }
        container.addView(loadingView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        loadingView.setVisibility(GONE);
        page.addView(container, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        if (!tv && !searchMode) {
            float density = activity.getResources().getDisplayMetrics().density;
            int screenWidth = (int) (activity.getResources().getDisplayMetrics().widthPixels / density);
            // Rail width is 310 dp or screen width minus 36 dp, whichever is smaller; a 360 dp
            // screen gets 310 dp, a 320 dp screen gets 284 dp.
            FrameLayout.LayoutParams railLayout = new FrameLayout.LayoutParams(d(Math.min(310, screenWidth - 36)), MATCH_PARENT, Gravity.LEFT);
            railLayout.topMargin = d(top);
            addView(rail, railLayout);
            rail.setVisibility(GONE);
        }

        FrameLayout topRow = new FrameLayout(activity);
        topRow.setBackgroundColor(Color.TRANSPARENT);
        addView(topRow, new LayoutParams(MATCH_PARENT, d(top), Gravity.TOP));
        if (searchMode) {
            // The search page lives inside searchDialog, so going back dismisses it, and
            // search()'s dismiss listener does the cleanup.
            ImageButton back = Ui.iconPlain(activity, "back", "Назад", () -> {
                if (searchDialog != null) searchDialog.dismiss();
            });
            FrameLayout.LayoutParams backLayout = new FrameLayout.LayoutParams(d(42), d(42), Gravity.LEFT | Gravity.CENTER_VERTICAL);
            backLayout.leftMargin = d(8);
            topRow.addView(back, backLayout);
            searchInput = new EditText(activity);
            searchInput.setSingleLine(true);
            searchInput.setShowSoftInputOnFocus(true);
            searchInput.setOnClickListener(view -> showKeyboard());
            // Remote centre key on release opens the soft keyboard, since a TV field may not open
            // it on focus alone.
            searchInput.setOnKeyListener((view, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    showKeyboard();
                    return true;
                }
                return false;
            });
            searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
            searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searchInput.setTextColor(Ui.TEXT);
            searchInput.setHintTextColor(Ui.MUTED);
            searchInput.setHint("Название фильма или сериала");
            searchInput.setTextSize(tv ? 18 : 15);
            searchInput.setPadding(d(14), d(8), d(14), d(8));
            searchInput.setBackground(Ui.inputSurface(activity));
            FrameLayout.LayoutParams fieldLayout = new FrameLayout.LayoutParams(MATCH_PARENT, d(40), Gravity.CENTER_VERTICAL);
            fieldLayout.leftMargin = d(58);
            fieldLayout.rightMargin = d(64);
            topRow.addView(searchInput, fieldLayout);
            // Search, Done, or a hardware Enter release all submit; Enter is matched on release
            // only so one press submits once.
            searchInput.setOnEditorActionListener((v, id, event) -> {
                if (id == EditorInfo.IME_ACTION_SEARCH || id == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_UP)) {
                    submitSearch();
                    return true;
                }
                return false;
            });
            ImageButton submit = Ui.iconPlain(activity, "search", "Найти", this::submitSearch);
            FrameLayout.LayoutParams searchLayout = new FrameLayout.LayoutParams(d(42), d(42), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            searchLayout.rightMargin = d(8);
            topRow.addView(submit, searchLayout);
        } else {
            int brandWidth;
            if (tv) {
                brandWidth = 268;
            } else {
                float density = activity.getResources().getDisplayMetrics().density;
                int screenWidth = (int) (activity.getResources().getDisplayMetrics().widthPixels / density);
                brandWidth = Math.min(155, screenWidth - 264);
            }
            BeaverBrand brand = Ui.brand(activity, brandWidth, tv ? 70 : 44);
            FrameLayout.LayoutParams brandLayout = new FrameLayout.LayoutParams(d(brandWidth), d(tv ? 70 : 44), Gravity.LEFT | Gravity.CENTER_VERTICAL);
            brandLayout.leftMargin = d(tv ? 18 : 42);
            if (tv) topRow.addView(brand, brandLayout);
            if (!tv) {
                ImageButton menuButton = Ui.iconPlain(activity, "menu", "Разделы",
                        () -> rail.setVisibility(rail.getVisibility() == VISIBLE ? GONE : VISIBLE));
                FrameLayout.LayoutParams menuLayout = new FrameLayout.LayoutParams(d(48), d(48), Gravity.LEFT | Gravity.CENTER_VERTICAL);
                menuLayout.leftMargin = d(4);
                topRow.addView(menuButton, menuLayout);
            }
            LinearLayout actionRow = new LinearLayout(activity);
            actionRow.setGravity(Gravity.CENTER_VERTICAL);
            addHeaderIcon(actionRow, "star", "Избранное", () -> navigate("favorite", "Избранное"));
            addHeaderIcon(actionRow, "history", "История", () -> navigate("history", "История"));
            addHeaderIcon(actionRow, "search", "Поиск", this::search);
            addHeaderIcon(actionRow, "filters", "Фильтры", this::filters);
            addHeaderIcon(actionRow, "account", "Аккаунт", () -> {
                // Drops a pending rail navigation so focus leaving the rail for the account screen
                // does not switch sections.
                if (navTask != null) main.removeCallbacks(navTask);
                new AccountScreen(activity).show();
            });
            addHeaderIcon(actionRow, "settings", "Настройки", actions::settings);
            FrameLayout.LayoutParams actionLayout = new FrameLayout.LayoutParams(WRAP_CONTENT, d(tv ? 64 : 52), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            actionLayout.rightMargin = d(tv ? 18 : 4);
            topRow.addView(actionRow, actionLayout);
        }
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView r, int x, int y) {
                // Remembers the last vertical direction so prefetch() reaches further ahead that
                // way; a zero delta keeps the previous direction.
                if (y != 0) scrollDirection = y > 0 ? 1 : -1;
                // Prefetch is debounced to 55 ms after the last scroll step, and idle state runs
                // it at once.
                main.removeCallbacks(prefetchTask);
                main.postDelayed(prefetchTask, 55);
                GridLayoutManager lm = (GridLayoutManager) grid.getLayoutManager();
                // The next page starts loading when the last visible card is within three screens
                // of the end; with 10 visible and 100 rows that is at position 70 or later. At
                // least 10 is assumed so a tiny grid still reads ahead.
                int visible = Math.max(10, lm.findLastVisibleItemPosition() - lm.findFirstVisibleItemPosition() + 1);
                if (lm.findLastVisibleItemPosition() >= items.size() - visible * 3) loadMore();
            }

            @Override
            public void onScrollStateChanged(RecyclerView r, int state) {
                if (state == RecyclerView.SCROLL_STATE_IDLE) main.post(prefetchTask);
            }
        });
        // Posted so the views are attached before TV focus goes to the current section; favorites
        // and history have no rail entry and are found by their header tag.
        if (tv && !searchMode) main.post(() -> {
            int active = menuSections.indexOf(category);
            View focus = active >= 0 ? menu.get(active) : findViewWithTag("section:" + category);
            if (focus != null) focus.requestFocus();
        });
    }

    /**
     * Re-choosing the current non-empty section does not reload; for favorites and history it only
     * rebuilds from changed local data and starts an account sync. Leaving a catalog section for a
     * collection snapshots the section first; moving between favorites and history keeps the
     * earlier snapshot.
     */
    void navigate(String key, String title) {
        if (!Ui.isTv(activity)) rail.setVisibility(GONE);
        if (navTask != null) main.removeCallbacks(navTask);
        if (key.equals(category) && !items.isEmpty()) {
            if (key.equals("favorite") || key.equals("history")) {
                refreshLocal();
                AccountSync.kick(activity);
            }
            return;
        }
        if ((key.equals("favorite") || key.equals("history")) && !category.equals("favorite") && !category.equals("history")) {
            collectionReturnItems = new ArrayList<>(items);
            collectionReturnCategory = category;
            collectionReturnTitle = heading.getText().toString();
            collectionReturnScroll = grid.getLayoutManager().onSaveInstanceState();
            collectionReturnNext = nextOffset;
            collectionReturnTotal = total;
            collectionReturnDate = lastDate;
            collectionReturnSelected = selectedPosition;
        }
        load(key, title);
    }

    /**
     * Blank input is ignored. The query is saved with position 0 so a reopened search page starts
     * at the top, and refresh mode clears the page cache and forces a network fetch.
     */
    void submitSearch() {
        String text = searchInput.getText().toString().trim();
        if (text.isEmpty()) return;
        query = text;
        selectedPosition = 0;
        Profiles.store(activity, "search").edit().putString("query", query).putInt("position", 0).apply();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        load("search", "Поиск", true);
    }

    /**
     * Selection goes to the end of the text so typing appends to the stored query.
     */
    void showKeyboard() {
        if (searchInput == null || closed) return;
        searchInput.requestFocus();
        searchInput.setSelection(searchInput.length());
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Edits a working copy, current = country, genre id as text, sort, years, through four rows;
     * nothing changes until Apply. Countries come from the last fetched page, or a built-in list
     * when none arrived, with "" meaning any country first.
     */
    void filters() {
        final ArrayList<String> countries = new ArrayList<>();
        final ArrayList<String> labels = new ArrayList<>();
        countries.add("");
        labels.add("Любая страна");
        JSONArray source = this.countries;
        if (source == null || source.length() == 0) source = new JSONArray(Arrays.asList("RU", "SU", "US", "GB", "FR", "DE", "JP", "KR", "IN", "CA"));
        for (int i = 0; i < source.length(); i++) {
            countries.add(source.optString(i));
            labels.add(Catalog.countryName(source.optString(i)));
        }
        final JSONArray genres = CatalogUi.options(activity).optJSONArray("genres");
        final JSONArray sorts = CatalogUi.sorts(activity, category);
        final String[] genreNames = new String[genres.length()];
        final String[] genreIds = new String[genres.length()];
        final String[] sortNames = new String[sorts.length()];
        final String[] sortValues = new String[sorts.length()];
        for (int i = 0; i < genreNames.length; i++) {
            genreNames[i] = genres.optJSONObject(i).optString("name");
            genreIds[i] = String.valueOf(genres.optJSONObject(i).optInt("id"));
        }
        for (int i = 0; i < sortNames.length; i++) {
            sortNames[i] = sorts.optJSONObject(i).optString("name");
            sortValues[i] = sorts.optJSONObject(i).optString("id");
        }
        // New and hot use fixed orders, so the sort row is disabled, shows a fixed label and is
        // not saved.
        final boolean sortLocked = category.equals("new") || category.equals("hot");
        final String[] current = {country, String.valueOf(genre), Catalog.sortFor(activity, category), years};
        LinearLayout content = Ui.column(activity);
        content.setPadding(d(18), d(8), d(18), d(8));
        TextView[] rows = new TextView[4];
        Runnable refresh = () -> updateFilterLabels(rows, current, genreNames, genreIds, sortLocked, sortNames, sortValues);
        // Only three option lists: rows 0 to 2 index them directly, and row 3, years, is built
        // separately in showFilterChoice().
        String[][] labelOptions = {labels.toArray(new String[0]), genreNames, sortNames};
        String[][] valueOptions = {countries.toArray(new String[0]), genreIds, sortValues};
        String[] titles = {"Страна", "Жанр", "Сортировка", "Годы"};
        for (int i = 0; i < rows.length; i++) {
            final int row = i;
            rows[i] = Ui.button(activity, titles[i],
                    () -> showFilterChoice(row, current, refresh, titles, labelOptions, valueOptions));
            rows[i].setEnabled(i != 2 || !sortLocked);
            content.addView(rows[i], new LinearLayout.LayoutParams(MATCH_PARENT, d(48)));
            Ui.gap(content, 6);
        }
        refresh.run();
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Фильтры каталога").setView(content)
                .setPositiveButton("Применить", (di, w) -> {
                    country = current[0];
                    // current[1] only ever holds a value from genreIds or "0", so parsing it gives
                    // a genre id.
                    genre = Integer.parseInt(current[1]);
                    years = current[3];
                    // Sort is stored per category under "sort_" plus the key, so each section
                    // keeps its own order.
                    if (!sortLocked) Profiles.store(activity, "browse").edit().putString("sort_" + category, current[2]).apply();
                    saveFilters();
                })
                .setNeutralButton("Сбросить", null).setNegativeButton("Закрыть", null).create();
        Ui.dialogStyle(dialog, activity);
        dialog.show();
        // Replaced after show() so Reset no longer closes the dialog; it resets only the working
        // copy and labels, and Apply must still be pressed.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
            current[0] = "";
            current[1] = "0";
            current[2] = Catalog.defaultSort(category);
            current[3] = "";
            refresh.run();
        });
    }

    /**
     * An id missing from the options list gives indexOf -1, clamped to 0, so the first option's
     * name shows. Years "2020,2021" display as "2020, 2021".
     */
    private void updateFilterLabels(TextView[] buttons, String[] current, String[] names,
            String[] ids, boolean sortLocked, String[] sortNames, String[] sortValues) {
        buttons[0].setText("Страна · "
                + (current[0].isEmpty() ? "Любая" : Catalog.countryName(current[0])));
        buttons[1].setText("Жанр · " + names[Math.max(0, Arrays.asList(ids).indexOf(current[1]))]);
        buttons[2].setText("Сортировка · " + (sortLocked
                ? (category.equals("new") ? "По дате доступности" : "По мировому тренду")
                : sortNames[Math.max(0, Arrays.asList(sortValues).indexOf(current[2]))]));
        buttons[3].setText("Годы · " + (current[3].isEmpty() ? "Любые" : current[3].replace(",", ", ")));
    }

    /**
     * Row 3 opens a multi-choice list of years, newest first, from next year down to 1880, plus
     * any selected year outside that range. The ascending TreeSet is joined with commas and
     * normalised by CatalogUi.years. Other rows open a single-choice list preselected at the
     * current value (-1 when absent), and a pick stores the value, relabels and closes.
     */
    private void showFilterChoice(int index, String[] current, Runnable refresh, String[] titles, String[][] labels, String[][] values) {
        AlertDialog picker;
        if (index == 3) {
            TreeSet<Integer> selected = new TreeSet<>();
            for (String year : current[3].split(",")) if (!year.isEmpty()) selected.add(Integer.parseInt(year));
            TreeSet<Integer> availableYears = new TreeSet<>(Collections.reverseOrder());
            for (int year = Calendar.getInstance().get(Calendar.YEAR) + 1; year >= 1880; year--) availableYears.add(year);
            availableYears.addAll(selected);
            String[] yearLabels = availableYears.stream().map(String::valueOf).toArray(String[]::new);
            boolean[] checked = new boolean[yearLabels.length];
            for (int i = 0; i < checked.length; i++) checked[i] = selected.contains(Integer.parseInt(yearLabels[i]));
            picker = new AlertDialog.Builder(activity).setTitle("Годы").setMultiChoiceItems(yearLabels, checked,
                    (di, which, enabled) -> {
                        Integer year = Integer.parseInt(yearLabels[which]);
                        if (enabled) selected.add(year);
                        else selected.remove(year);
                    })
                    .setPositiveButton("Готово", (di, w) -> {
                        current[3] = CatalogUi.years(TextUtils.join(",", selected));
                        refresh.run();
                    })
                    .setNegativeButton("Назад", null).create();
        } else picker = new AlertDialog.Builder(activity).setTitle(titles[index])
                .setSingleChoiceItems(labels[index], Arrays.asList(values[index]).indexOf(current[index]), (di, which) -> {
                    current[index] = values[index][which];
                    refresh.run();
                    di.dismiss();
                })
                .setNegativeButton("Назад", null).create();
        Ui.dialogStyle(picker, activity);
        picker.show();
    }

    /**
     * 0 gives the "any" label; other ids are wrapped as {"genre_ids":[id]} and named by
     * Catalog.genres, falling back to the bare number if that throws.
     */
    String genreLabel(int id) {
        if (id == 0) return "Любой";
        try {
            JSONObject source = new JSONObject();
            source.put("genre_ids", new JSONArray().put(id));
            return Catalog.genres(source);
        } catch (Exception e) {
            return String.valueOf(id);
        }
    }

    /**
     * Persists the filters and reloads the current section with refresh, which clears the page
     * cache; a kept search result is dropped because it was fetched with the old filters.
     */
    void saveFilters() {
        lastSearchResults = null;
        Profiles.store(activity, "browse").edit().putString("country", country).putInt("genre", genre)
                .putString("years", years).apply();
        load(category, heading.getText().toString(), true);
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (!Ui.isTv(activity) && grid != null) {
            int first = ((GridLayoutManager) grid.getLayoutManager()).findFirstVisibleItemPosition();
            grid.setLayoutManager(new GridLayoutManager(activity, Ui.portrait(activity) ? 2 : 5));
            adapter.notifyDataSetChanged();
            grid.scrollToPosition(Math.max(0, first));
            main.post(prefetchTask);
        }
    }

    /**
     * Warms artwork three screens ahead in the scroll direction and five rows behind. For visible
     * 20..29 while scrolling down: visible = 10, range 15 to 60, capped at the item count.
     */
    void prefetch() {
        if (closed || items.isEmpty()) return;
        GridLayoutManager lm = (GridLayoutManager) grid.getLayoutManager();
        int first = Math.max(0, lm.findFirstVisibleItemPosition()), last = Math.max(first, lm.findLastVisibleItemPosition()), visible = Math.max(10, last - first + 1);
        artwork.prefetch(items, Math.max(0, first - (scrollDirection < 0 ? visible * 3 : 5)), Math.min(items.size(), last + 1 + (scrollDirection > 0 ? visible * 3 : 5)));
    }

    /**
     * Shows only the date part of lastDate in dd.MM.yyyy or yyyy-MM-dd form, else its first
     * space-separated word; today's date is used when empty. The count is the server total when
     * positive, otherwise the loaded rows.
     */
    void updateFooter() {
        String day = lastDate.isEmpty() ? new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(new Date()) : lastDate;
        Matcher dated = Pattern.compile("[0-9]{2}\\.[0-9]{2}\\.[0-9]{4}|[0-9]{4}-[0-9]{2}-[0-9]{2}").matcher(day);
        if (dated.find()) day = dated.group();
        else day = day.split(" ")[0];
        footer.setText("Обновлено " + day + "\nФильмов: " + (total > 0 ? total : items.size()));
    }

    void load(String key, String title) {
        load(key, title, false);
    }

    /**
     * Collections are built locally and skip the ticket and request machinery below. A repeat load
     * of the category already in flight is ignored unless forced. A cached page is shown at once
     * and then checked in the background; otherwise the grid is hidden behind the skeleton while
     * the first page loads. Filter values are copied into locals so later edits cannot change a
     * request already sent.
     */
    void load(String key, String title, boolean refresh) {
        remoteCatalogError = "";
        markCategory(key);
        if (refresh) pageCache.clear();
        if (key.equals("favorite") || key.equals("history") || key.equals("local")) {
            nextOffset = -1;
            local(key, title);
            return;
        }
        if (loading && loadingCategory.equals(key) && !refresh) return;
        boolean switchedCategory = !key.equals(category);
        if (switchedCategory || refresh) catalogueDay = Catalog.rotationDay();
        category = key;
        heading.setText(title);
        loading = true;
        moreLoading = false;
        loadingCategory = key;
        nextOffset = -1;
        // The captured ticket lets the callback below recognise that a newer load or close
        // happened.
        int own = ++ticket;
        if (browsing != null) browsing.cancel(true);
        if (refresh) artwork.retryFailures();
        String cacheKey = pageKey(key, query, country, genre);
        Catalog.Page cached = refresh ? null : pageCache.get(cacheKey);
        if (cached != null) {
            remoteCatalogError = cached.offline ? "Показан резервный каталог" : "";
            loading = false;
            total = cached.total;
            nextOffset = cached.nextOffset;
            lastDate = cached.date;
            show(cached.items);
            refreshPage(key, query, country, genre);
            return;
        }
        grid.animate().cancel();
        grid.setAlpha(1f);
        grid.setVisibility(INVISIBLE);
        // Rows are cleared only on a category switch, in search mode or on refresh; reloading the
        // same section leaves them in the adapter while the grid is hidden.
        if (switchedCategory || searchMode || refresh) {
            items.clear();
            adapter.notifyDataSetChanged();
        }
        if (skeleton != null) skeleton.setVisibility(VISIBLE);
        loadingView.setVisibility(VISIBLE);
        browseSpinner.setVisibility(VISIBLE);
        browseMessage.setText("Загрузка…");
        String text = query, nation = country, day = catalogueDay, selectedYears = years;
        int selectedGenre = genre;
        browsing = browse.submit(() -> {
            try {
                Catalog.Page page = catalog.page(key, refresh, 0, text, nation, selectedGenre, day, selectedYears);
                main.post(() -> {
                    // Stale or closed: the page is dropped without touching state.
                    if (closed || own != ticket) return;
                    loading = false;
                    pageCache.put(cacheKey, page);
                    remoteCatalogError = page.offline ? "Показан резервный каталог: применение сортировки не подтверждено" : "";
                    lastDate = page.date;
                    if (page.offline) Toast.makeText(activity, "NAS недоступен: показан сохранённый или резервный каталог.", Toast.LENGTH_SHORT).show();
                    total = page.total;
                    nextOffset = page.nextOffset;
                    countries = page.countries;
                    show(page.items);
                    if (searchMode) {
                        // The search page scrolls to the card last opened there, clamped to the
                        // new last row.
                        int scroll = Profiles.store(activity, "search").getInt("position", 0);
                        grid.scrollToPosition(Math.min(scroll, Math.max(0, items.size() - 1)));
                    }
                    // A page fresh from the network marks the key as checked, so no refresh
                    // follows for five minutes; a cached or offline page starts a background
                    // refresh.
                    if (page.fromNetwork && !page.offline) checkedPages.put(cacheKey, SystemClock.elapsedRealtime());
                    else refreshPage(key, text, nation, selectedGenre);
                });
            } catch (Exception e) {
                // URLs are masked in the recorded message before it is stored in diagnostics. A
                // request that a newer one cancelled is not a failure and is not recorded.
                if (own == ticket) Diagnostics.record(activity, "catalog_request_failed", "category=" + key + " error=" + e.getClass().getSimpleName() + ": " + String.valueOf(e.getMessage()).replaceAll("https?://[^\\s]+", "[URL]"));
                // Failure keeps the loading view, now without a spinner, so the message replaces
                // the grid until the user refreshes.
                main.post(() -> {
                    if (closed || own != ticket) return;
                    skeleton.setVisibility(GONE);
                    loading = false;
                    loadingView.setVisibility(VISIBLE);
                    remoteCatalogError = "Каталог временно недоступен";
                    browseSpinner.setVisibility(GONE);
                    browseMessage.setText("Не удалось загрузить каталог. Попробуй обновить.");
                    Toast.makeText(activity, "Каталог временно недоступен. Попробуй обновить.", Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Does not raise the ticket, so a later load(), local() or close() invalidates the append.
     * Only rows whose catalog_id is not already present are appended, so overlapping pages add no
     * duplicates, and nextOffset advances to the page's value.
     */
    void loadMore() {
        if (loading || moreLoading || nextOffset < 0 || closed) return;
        moreLoading = true;
        int own = ticket;
        String section = category, day = catalogueDay, text = query, nation = country, selectedYears = years;
        int selectedGenre = genre, offset = nextOffset;
        browse.execute(() -> {
            try {
                Catalog.Page page = catalog.page(section, false, offset, text, nation, selectedGenre, day, selectedYears);
                main.post(() -> {
                    if (closed || own != ticket) return;
                    moreLoading = false;
                    int start = items.size();
                    HashSet<String> seen = new HashSet<>();
                    for (JSONObject old : items) seen.add(old.optString("catalog_id"));
                    for (JSONObject item : page.items) if (seen.add(item.optString("catalog_id"))) items.add(item);
                    nextOffset = page.nextOffset;
                    adapter.notifyItemRangeInserted(start, items.size() - start);
                    main.post(prefetchTask);
                });
            } catch (Exception e) {
                main.post(() -> {
                    // Failure only clears the flag, so the next scroll can try the same offset
                    // again.
                    if (own == ticket) moreLoading = false;
                });
            }
        });
    }

    /**
     * Replaces all rows and scrolls to the top; on the first show in browse mode it scrolls to the
     * saved last_position, clamped to the new list. The empty message depends on mode and category
     * and is visible only when the list is empty.
     */
    void show(List<JSONObject> source) {
        grid.setVisibility(VISIBLE);
        if (emptyAction != null) emptyAction.setVisibility(source.isEmpty() && (category.equals("favorite") || category.equals("history")) ? VISIBLE : GONE);
        if (skeleton != null) skeleton.setVisibility(GONE);
        loadingView.setVisibility(source.isEmpty() ? VISIBLE : GONE);
        browseSpinner.setVisibility(GONE);
        browseMessage.setText(searchMode ? "Ничего не найдено"
                : category.equals("favorite") ? "Здесь будут избранные фильмы.\nУдерживай карточку в каталоге и выбери «В избранное»."
                : category.equals("history") ? "Здесь появится история просмотра.\nВыбери фильм в каталоге."
                : "В этом разделе пока пусто");
        items.clear();
        items.addAll(source);
        adapter.notifyDataSetChanged();
        grid.scrollToPosition(0);
        if (restoring && !searchMode) {
            restoring = false;
            selectedPosition = Math.min(Math.max(0, Profiles.store(activity, "browse").getInt("last_position", 0)), Math.max(0, items.size() - 1));
            grid.scrollToPosition(selectedPosition);
        }
        grid.animate().cancel();
        grid.setAlpha(1f);
        updateFooter();
        grid.post(prefetchTask);
    }

    /**
     * catalogueDay and years come from the fields, not parameters, so every key uses the current
     * day and years; the sort is looked up for the given category. An empty query leaves two
     * adjacent separators.
     */
    private String pageKey(String categoryName, String searchText, String countryName, int genreId) {
        return categoryName + "|" + searchText + "|" + countryName + "|" + genreId + "|" + Catalog.sortFor(activity, categoryName) + "|" + catalogueDay + "|" + years;
    }

    /**
     * Skips when closed, while artwork is suspended, when this key is already refreshing or when
     * it was checked in the last five minutes. For the page on screen it fetches at least as many
     * rows as are loaded (minimum 60), so replacing them does not shrink the list; with 130 loaded
     * it keeps requesting pages until it has 130 rows or reaches the end. An offline answer at any
     * step abandons the refresh.
     */
    private void refreshPage(String categoryName, String searchText, String countryName, int genreId) {
        String key = pageKey(categoryName, searchText, countryName, genreId);
        String day = catalogueDay;
        String selectedYears = years;
        long checked = checkedPages.getOrDefault(key, 0L);
        if (closed || artworkSuspended || refreshingPages.contains(key) || checked > 0 && SystemClock.elapsedRealtime() - checked < 5 * 60 * 1000L) return;
        refreshingPages.add(key);
        int loadedRows = key.equals(pageKey(category, query, country, genre)) ? Math.max(60, items.size()) : 60;
        updates.execute(() -> {
            try {
                Catalog.Page fresh = catalog.page(categoryName, true, 0, searchText, countryName, genreId, day, selectedYears);
                if (fresh.offline) return;
                ArrayList<JSONObject> rows = new ArrayList<>(fresh.items);
                int next = fresh.nextOffset;
                while (rows.size() < loadedRows && next >= 0 && !Thread.currentThread().isInterrupted()) {
                    Catalog.Page more = catalog.page(categoryName, true, next, searchText, countryName, genreId, day, selectedYears);
                    if (more.offline) return;
                    rows.addAll(more.items);
                    next = more.nextOffset;
                }
                // Warm only the first few posters of the refreshed rows.
                int warm = Math.min(Ui.portrait(activity) ? 4 : 10, rows.size());
                for (int i = 0; i < warm; i++) this.artwork.warmPoster(rows.get(i));
                final int nextPage = next;
                // The fresh first page always goes into the cache and marks the key checked.
                main.post(() -> {
                    if (closed) return;
                    pageCache.put(key, fresh);
                    checkedPages.put(key, SystemClock.elapsedRealtime());
                    // Rows are replaced only if this is still the page on screen, no append is
                    // running, and the fresh list is at least as long as the shown one or reached
                    // the end; while artwork is suspended the swap waits in pendingSnapshots.
                    if (key.equals(pageKey(category, query, country, genre)) && !moreLoading && (items.size() <= rows.size() || nextPage < 0)) {
                        if (artworkSuspended) pendingSnapshots.put(key, () -> applyFresh(rows, fresh, nextPage));
                        else applyFresh(rows, fresh, nextPage);
                    }
                });
            } catch (Exception e) {
                // Cancellations from shutdownNow or a newer request are not recorded.
                if (!Net.cancelled(e)) Diagnostics.record(activity, "catalog_background_failed", e.getClass().getSimpleName());
            } finally {
                // Removal is posted because the set is read and written only on the main thread.
                main.post(() -> refreshingPages.remove(key));
            }
        });
    }

    /**
     * Old rows lend detail fields missing from the matching fresh row by SyncPayload key. If every
     * row looks the same, the list is swapped without any adapter update. Otherwise the focused
     * card, or the first visible one, is the anchor: DiffUtil updates the grid and the anchor
     * scrolls to its new index at the same pixel offset, so a card 30 px below the padding at
     * position 12 that moves to 9 stays 30 px down at 9.
     */
    private void applyFresh(ArrayList<JSONObject> rows, Catalog.Page fresh, int next) {
        ArrayList<JSONObject> oldRows = new ArrayList<>(items);
        Map<String, JSONObject> oldByKey = new HashMap<>();
        for (JSONObject item : oldRows) oldByKey.put(SyncPayload.key(item), item);
        for (JSONObject row : rows) {
            JSONObject old = oldByKey.get(SyncPayload.key(row));
            if (old == null) continue;
            for (String field : new String[]{"poster", "background", "overview", "cast", "director", "runtime"})
                if (!row.has(field) && old.has(field)) try {
                    row.put(field, old.get(field));
                } catch (Exception ignored) {
                }
        }
        boolean same = oldRows.size() == rows.size();
        for (int i = 0; same && i < rows.size(); i++) same = CatalogVisual.same(oldRows.get(i), rows.get(i));
        if (same) {
            items.clear();
            items.addAll(rows);
            lastDate = fresh.date;
            total = fresh.total;
            nextOffset = next;
            updateFooter();
            return;
        }
        GridLayoutManager lm = (GridLayoutManager) grid.getLayoutManager();
        int first = Math.max(0, lm.findFirstVisibleItemPosition());
        boolean gridFocused = grid.hasFocus();
        int anchorPosition = gridFocused && lm.findViewByPosition(selectedPosition) != null ? selectedPosition : first;
        View anchor = lm.findViewByPosition(anchorPosition);
        int offset = anchor == null ? 0 : anchor.getTop() - grid.getPaddingTop();
        String anchorKey = anchorPosition < oldRows.size() ? SyncPayload.key(oldRows.get(anchorPosition)) : "",
                selectedKey = selectedPosition >= 0 && selectedPosition < oldRows.size() ? SyncPayload.key(oldRows.get(selectedPosition)) : "";
        int last = Math.max(first, lm.findLastVisibleItemPosition());
        HashSet<String> keys = new HashSet<>();
        for (JSONObject row : rows) keys.add(SyncPayload.key(row));
        // Keep rows that are on screen now, at their old positions, so the visible cards do not
        // vanish or move away.
        for (int i = first; !refreshingCollection && i <= last && i < oldRows.size(); i++) {
            JSONObject old = oldRows.get(i);
            // An old visible row missing from the fresh list goes back at its old index, or at the
            // end when the fresh list is shorter than that index.
            if (keys.add(SyncPayload.key(old))) rows.add(Math.min(i, rows.size()), old);
        }
        // A selected card missing from the fresh list is appended at the end, so focus has
        // somewhere to return.
        if (!refreshingCollection && !selectedKey.isEmpty() && keys.add(selectedKey)) rows.add(oldRows.get(selectedPosition));
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldRows.size();
            }

            @Override
            public int getNewListSize() {
                return rows.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                return SyncPayload.key(oldRows.get(oldItemPosition)).equals(SyncPayload.key(rows.get(newItemPosition)));
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return CatalogVisual.same(oldRows.get(oldItemPosition), rows.get(newItemPosition));
            }
        });
        items.clear();
        items.addAll(rows);
        lastDate = fresh.date;
        total = fresh.total;
        nextOffset = next;
        countries = fresh.countries;
        loading = false;
        grid.setVisibility(VISIBLE);
        skeleton.setVisibility(GONE);
        loadingView.setVisibility(items.isEmpty() ? VISIBLE : GONE);
        browseSpinner.setVisibility(GONE);
        // Items are replaced before dispatch so the adapter reads the new list when the diff's
        // callbacks run.
        diff.dispatchUpdatesTo(adapter);
        for (int i = 0; i < rows.size(); i++) {
            String key = SyncPayload.key(rows.get(i));
            // Finds the anchor and selected rows by key in the merged list, so scroll and
            // selection follow the same titles rather than the same indexes.
            if (key.equals(anchorKey)) lm.scrollToPositionWithOffset(i, offset);
            if (key.equals(selectedKey)) selectedPosition = i;
        }
        if (gridFocused) grid.post(this::restoreFocus);
        updateFooter();
        grid.post(this::bindVisiblePosters);
        grid.post(prefetchTask);
    }

    /**
     * Favorites keep library rows flagged favorite, history keeps rows with a positive viewed
     * time, and local keeps all. Favorites also add the stored catalog favorites, ignored if that
     * JSON fails to parse. Rows are deduplicated by SyncPayload key with the first occurrence
     * kept, so library rows win over catalog ones.
     */
    void local(String key, String title) {
        if (browsing != null) browsing.cancel(true);
        category = key;
        ticket++;
        loading = false;
        total = 0;
        nextOffset = -1;
        heading.setText(title);
        ArrayList<JSONObject> rows = new ArrayList<>();
        JSONArray source = new Library(activity).all();
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null || key.equals("favorite") && !item.optBoolean("favorite") || key.equals("history") && item.optLong("viewed") <= 0) continue;
            rows.add(item);
        }
        if (key.equals("favorite")) try {
            JSONArray remote = new JSONArray(Profiles.store(activity, "catalog-favorites").getString("items", "[]"));
            for (int i = 0; i < remote.length(); i++) rows.add(remote.getJSONObject(i));
        } catch (Exception ignored) {
        }
        LinkedHashMap<String, JSONObject> merged = new LinkedHashMap<>();
        for (JSONObject item : rows) merged.putIfAbsent(SyncPayload.key(item), item);
        rows = new ArrayList<>(merged.values());
        if (key.equals("favorite")) AccountSync.orderFavorites(activity, rows);
        total = rows.size();
        localSnapshot = localFingerprint();
        // During refreshLocal() with rows already shown, the rebuild goes through applyFresh() so
        // scroll and selection are kept; otherwise the list is shown from the top.
        if (refreshingCollection && !items.isEmpty()) applyFresh(rows, new Catalog.Page(rows, lastDate, false), -1);
        else show(rows);
        status.setText(rows.isEmpty() ? "Пока пусто · выбери фильм в каталоге" : rows.size() + " в коллекции");
    }

    void search() {
        search("");
    }

    /**
     * Opens a new search-mode screen in a page dialog. On dismiss, its results are kept when it
     * had rows or finished with the empty-result message, then the page is closed and focus comes
     * back here. Opening takes one of four paths: new text is submitted, a kept result for the
     * same stored query is shown without a request, a stored query is loaded again, or the
     * keyboard opens after 220 ms.
     */
    void search(String text) {
        CatalogScreen searchPage = new CatalogScreen(activity, actions, true);
        activeSearch = searchPage;
        searchPage.searchDialog = Ui.page(activity, searchPage);
        searchPage.searchDialog.setOnDismissListener(dialog -> {
            if (!searchPage.items.isEmpty() || !searchPage.loading && "Ничего не найдено".contentEquals(searchPage.browseMessage.getText())) {
                lastSearchResults = new ArrayList<>(searchPage.items);
                lastSearchQuery = searchPage.query;
                lastSearchTotal = searchPage.total;
                lastSearchNext = searchPage.nextOffset;
                lastSearchPosition = searchPage.selectedPosition;
            }
            if (activeSearch == searchPage) activeSearch = null;
            searchPage.close();
            restoreFocus();
        });
        // The keyboard is forced visible only when there is neither new text nor a stored query.
        searchPage.prepareSearchWindow(text.isEmpty() && searchPage.query.isEmpty());
        if (!text.isEmpty() && !text.equals(searchPage.query)) {
            searchPage.searchInput.setText(text);
            // submitSearch() reads the field, so the text is set first and cleared afterwards,
            // leaving the field empty over the results.
            searchPage.submitSearch();
            searchPage.searchInput.setText("");
        } else if (lastSearchResults != null && searchPage.query.equals(lastSearchQuery)) {
            searchPage.category = "search";
            searchPage.total = lastSearchTotal;
            searchPage.nextOffset = lastSearchNext;
            searchPage.show(lastSearchResults);
            searchPage.selectedPosition = lastSearchPosition;
            searchPage.grid.scrollToPosition(lastSearchPosition);
        } else if (!searchPage.query.isEmpty()) searchPage.load("search", "Поиск");
        else searchPage.searchInput.postDelayed(searchPage::showKeyboard, 220);
    }

    /**
     * Lets callers act on whichever catalog is in front: the open search page, otherwise this
     * screen.
     */
    CatalogScreen visibleBrowsePage() {
        if (activeSearch != null && activeSearch.searchDialog != null && activeSearch.searchDialog.isShowing()) return activeSearch;
        return this;
    }

    /**
     * Clears the flags that keep the dialog from taking input focus or the IME, and sets resize
     * mode so the keyboard shrinks the page rather than covering it.
     */
    void prepareSearchWindow(boolean focusKeyboard) {
        if (searchDialog == null || !searchDialog.isShowing() || searchDialog.getWindow() == null) return;
        Window window = searchDialog.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode((focusKeyboard ? WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE : WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED) | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Icon size is 44 dp on TV; on phones it is (screen width − 64) / 6 clamped to 36..48, so 360
     * dp gives 48 and 280 dp gives 36. Padding of (size − 18) / 2 on each side centres an 18 dp
     * glyph. Favorite and history get "section:" tags so markCategory() and focus code can find
     * them.
     */
    void addHeaderIcon(LinearLayout row, String icon, String label, Runnable action) {
        ImageButton button = Ui.iconPlain(activity, icon, label, () -> {
            if (!Ui.isTv(activity)) rail.setVisibility(View.GONE);
            action.run();
        });
        boolean tv = Ui.isTv(activity);
        int width = activity.getResources().getConfiguration().screenWidthDp;
        int size = tv ? 44 : Math.min(48, Math.max(36, (width - 64) / 6));
        button.setPadding(d((size - 18) / 2), d((size - 18) / 2),
                d((size - 18) / 2), d((size - 18) / 2));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(d(size), d(size));
        params.leftMargin = d(tv ? 8 : 2);
        button.setSelected((label.equals("Избранное") && category.equals("favorite"))
                || (label.equals("История") && category.equals("history")));
        if (icon.equals("star") || icon.equals("history")) {
            button.setTag("section:" + (icon.equals("star") ? "favorite" : "history"));
        }
        topIcons.add(button);
        button.setOnKeyListener((v, key, event) -> {
            // On TV, down from a header icon moves focus to the selected card, clamped into the
            // list, by way of gridFocusTask; both down and up events are consumed.
            if (Ui.isTv(activity) && key == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && !items.isEmpty()) {
                    pendingGridFocus = Math.max(0, Math.min(selectedPosition, items.size() - 1));
                    grid.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                    grid.requestFocus();
                    grid.scrollToPosition(pendingGridFocus);
                    main.removeCallbacks(gridFocusTask);
                    main.post(gridFocusTask);
                }
                return true;
            }
            return false;
        });
        row.addView(button, params);
    }

    /**
     * Handles Back in order: close the phone rail, leave a search result, leave a collection, then
     * scroll to the top. It returns false only when none applies and the grid is already within 20
     * dp of the top, leaving Back to the caller.
     */
    boolean backToTop() {
        if (!Ui.isTv(activity) && !searchMode && rail.getVisibility() == VISIBLE) {
            rail.setVisibility(GONE);
            return true;
        }
        if (category.equals("search") && beforeSearch != null) {
            category = beforeSearchCategory;
            heading.setText(beforeSearchTitle);
            show(beforeSearch);
            beforeSearch = null;
            status.setText(items.size() + " в каталоге");
            return true;
        }
        if (category.equals("favorite") || category.equals("history")) {
            // Without a snapshot the collection falls back to the movies section.
            if (collectionReturnItems == null) load("movies", "Фильмы");
            // A section left while it was still loading saved no rows, so it is loaded again.
            else if (collectionReturnItems.isEmpty()) {
                collectionReturnItems = null;
                load(collectionReturnCategory, collectionReturnTitle);
            } else {
                // Raising the ticket drops any request still running for the collection before the
                // snapshot replaces it.
                ticket++;
                loading = moreLoading = false;
                category = collectionReturnCategory;
                heading.setText(collectionReturnTitle);
                lastDate = collectionReturnDate;
                total = collectionReturnTotal;
                nextOffset = collectionReturnNext;
                selectedPosition = collectionReturnSelected;
                ArrayList<JSONObject> stored = collectionReturnItems;
                collectionReturnItems = null;
                markCategory(category);
                show(stored);
                // Posted so the saved scroll state is applied after show() has laid out the new
                // rows.
                grid.post(() -> {
                    grid.getLayoutManager().onRestoreInstanceState(collectionReturnScroll);
                    restoreFocus();
                });
            }
            return true;
        }
        if (((GridLayoutManager) grid.getLayoutManager()).findFirstCompletelyVisibleItemPosition() <= 0 && grid.computeVerticalScrollOffset() <= d(20)) return false;
        // The first card is focused in a post because its holder exists only after the scroll lays
        // it out.
        grid.scrollToPosition(0);
        grid.post(() -> {
            RecyclerView.ViewHolder first = grid.findViewHolderForAdapterPosition(0);
            if (first != null) first.itemView.requestFocus();
        });
        return true;
    }

    /**
     * Matches by catalog_id against the stored favorites JSON; a parse failure counts as not
     * favorite.
     */
    boolean isFavorite(JSONObject item) {
        try {
            JSONArray source = new JSONArray(Profiles.store(activity, "catalog-favorites").getString("items", "[]"));
            for (int i = 0; i < source.length(); i++)
                if (source.getJSONObject(i).optString("catalog_id").equals(item.optString("catalog_id"))) return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Rebuilds the stored list without the item's catalog_id and, when adding, places the item
     * first, so a new favorite heads the list. The account sync is started after saving.
     */
    void toggleFavorite(JSONObject item) {
        try {
            SharedPreferences store = Profiles.store(activity, "catalog-favorites");
            JSONArray old = new JSONArray(store.getString("items", "[]")), rows = new JSONArray();
            boolean remove = isFavorite(item);
            if (!remove) rows.put(item);
            for (int i = 0; i < old.length(); i++)
                if (!old.getJSONObject(i).optString("catalog_id").equals(item.optString("catalog_id"))) rows.put(old.getJSONObject(i));
            store.edit().putString("items", rows.toString()).apply();
            AccountSync.kick(activity);
            Toast.makeText(activity, remove ? "Удалено из избранного" : "Добавлено в избранное", Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Catalog items toggle favorite at once and rebuild the favorites view if it is showing;
     * library items get a menu that acts by their hash.
     */
    void itemMenu(JSONObject item) {
        if (item.has("catalog_id")) {
            toggleFavorite(item);
            if (category.equals("favorite")) refreshLocal();
            return;
        }
        Library library = new Library(activity);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(item.optString("title"))
                .setItems(new String[]{item.optBoolean("favorite") ? "Убрать из избранного" : "В избранное", "Удалить из истории"}, (di, which) -> {
                    if (which == 0) library.favorite(item.optString("hash"));
                    else library.remove(item.optString("hash"));
                    refreshLocal();
                }).setNegativeButton("Назад", null).create();
        Ui.dialogStyle(dialog, activity);
        dialog.show();
    }

    /**
     * In search mode the keyboard is hidden and the field cleared before leaving. Items without
     * catalog_id go to actions.local, phones open the mobile details view, and TV opens the
     * torrent list, returning focus to the grid when it closes.
     */
    void details(JSONObject item) {
        if (searchMode && searchInput != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            searchInput.setText("");
            searchInput.clearFocus();
        }
        if (!item.has("catalog_id")) {
            actions.local(item);
            return;
        }
        if (!Ui.isTv(activity)) {
            (lastMobile = new MobileDetails(activity, item, catalog, artwork, () -> torrents(item), () -> toggleFavorite(item), () -> isFavorite(item))).show();
            return;
        }
        JSONArray torrents = item.optJSONArray("torrents");
        TorrentScreen detail = new TorrentScreen(activity, item, torrents == null ? new JSONArray() : torrents, actions::play);
        lastDetail = detail;
        detail.dismissed = this::restoreFocus;
        detail.show();
    }

    /**
     * Assigns fresh ids and wires D-pad moves between the first grandchild of stage, the download
     * button and the back button; stage's first child must be a ViewGroup.
     */
    void backFocus(ViewGroup stage, TextView download, ImageButton back) {
        View info = ((ViewGroup) stage.getChildAt(0)).getChildAt(0);
        info.setId(View.generateViewId());
        download.setId(View.generateViewId());
        back.setId(View.generateViewId());
        download.setNextFocusUpId(info.getId());
        info.setNextFocusDownId(download.getId());
        back.setNextFocusUpId(info.getId());
        download.setNextFocusRightId(back.getId());
        back.setNextFocusLeftId(download.getId());
    }

    /**
     * Joins the non-empty runtime, director, country and cast fields as "label: value" pairs with
     * a spaced dot; an item with none gives an empty string.
     */
    String credits(JSONObject item) {
        ArrayList<String> parts = new ArrayList<>();
        String[][] fields = {{"runtime", "Время"}, {"director", "Режиссёр"}, {"country", "Страна"}, {"cast", "В ролях"}};
        for (String[] field : fields)
            if (!item.optString(field[0]).isEmpty()) parts.add(field[1] + ": " + item.optString(field[0]));
        return TextUtils.join("  ·  ", parts);
    }

    /**
     * The start position is the pending target, else the focused card, else selectedPosition.
     * Moving up from the first row focuses the header icon at the same column index, or the search
     * field when there are no icons. With 5 columns and 23 rows, down from 19 clamps to 22; down
     * from 21 is already on the last row, so it loads more and stays.
     */
    void moveGridFocus(int direction) {
        if (items.isEmpty()) return;
        View focused = grid.findFocus();
        View row = focused == null ? null : grid.findContainingItemView(focused);
        int position = pendingGridFocus >= 0 ? pendingGridFocus : row == null ? selectedPosition : grid.getChildAdapterPosition(row);
        if (position < 0) return;
        int columns = ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
        int target = position + direction * columns;
        if (target < 0) {
            selectedPosition = position;
            pendingGridFocus = -1;
            main.removeCallbacks(gridFocusTask);
            grid.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            View header = topIcons.isEmpty() ? searchInput : topIcons.get(Math.min(position, topIcons.size() - 1));
            if (header != null) header.requestFocus();
            return;
        }
        if (target >= items.size()) {
            if (position / columns == (items.size() - 1) / columns) {
                loadMore();
                return;
            }
            target = items.size() - 1;
        }
        pendingGridFocus = target;
        selectedPosition = target;
        grid.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        grid.requestFocus();
        grid.scrollToPosition(target);
        main.removeCallbacks(gridFocusTask);
        main.post(gridFocusTask);
    }

    /**
     * Polls every 16 ms until the target's holder exists outside a layout pass, then focuses it.
     * If the grid lost focus meanwhile the move is abandoned, and a pinned rail entry always wins.
     */
    void finishGridFocus() {
        if (remoteMenuFocus != null) {
            pendingGridFocus = -1;
            remoteMenuFocus.requestFocus();
            return;
        }
        if (closed || pendingGridFocus < 0) return;
        if (!grid.hasFocus()) {
            refreshingCollection = false;
            pendingGridFocus = -1;
            grid.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            return;
        }
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(pendingGridFocus);
        if (grid.isComputingLayout() || holder == null) {
            main.postDelayed(gridFocusTask, 16);
            return;
        }
        pendingGridFocus = -1;
        grid.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        holder.itemView.requestFocus();
        refreshingCollection = false;
    }

    /**
     * Posted so it runs after pending layout; it does nothing if the selected card is not
     * currently laid out.
     */
    void restoreFocus() {
        grid.post(() -> {
            if (remoteMenuFocus != null) {
                remoteMenuFocus.requestFocus();
                return;
            }
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(selectedPosition);
            if (holder != null) holder.itemView.requestFocus();
        });
    }

    void torrents(JSONObject item) {
        JSONArray torrents = item.optJSONArray("torrents");
        if (torrents == null || torrents.length() == 0) {
            Ui.message(activity, "Раздачи", "Для этого фильма раздач пока нет.");
            return;
        }
        new TorrentScreen(activity, item, torrents, actions::play).show();
    }

    /**
     * Highlights the favorite or history icon and the matching rail entry; a rail entry is bold
     * while active or focused.
     */
    void markCategory(String key) {
        for (String section : new String[]{"favorite", "history"}) {
            View icon = findViewWithTag("section:" + section);
            if (icon != null) icon.setSelected(section.equals(key));
        }
        for (int i = 0; i < menu.size(); i++) {
            TextView section = menu.get(i);
            boolean active = menuSections.get(i).equals(key);
            section.setSelected(active);
            section.setTypeface(Typeface.create("sans-serif-medium", active || section.hasFocus() ? Typeface.BOLD : Typeface.NORMAL));
        }
    }

    void releaseRemoteMenuFocus() {
        remoteMenuFocus = null;
    }

    /**
     * On phones this only works while the rail is open. Any pending grid focus or navigation is
     * cancelled so the pinned entry keeps focus.
     */
    void focusRemoteSection(String key) {
        if (!Ui.isTv(activity) && rail.getVisibility() != VISIBLE) return;
        if (navTask != null) main.removeCallbacks(navTask);
        main.removeCallbacks(gridFocusTask);
        pendingGridFocus = -1;
        int menuIndex = menuSections.indexOf(key);
        remoteMenuFocus = menuIndex >= 0 ? menu.get(menuIndex) : findViewWithTag("section:" + key);
        if (remoteMenuFocus != null) {
            grid.clearFocus();
            remoteMenuFocus.requestFocus();
        }
    }

    /**
     * Suspending the browse screen saves the section, title and first visible position for the
     * next start, pauses artwork and unbinds visible posters. Resuming applies a refresh that
     * arrived meanwhile for the current page, rebinds posters, prefetches and restarts warming.
     * The navigation task is dropped on every suspend call, even a repeated one.
     */
    void suspendArtwork(boolean suspend) {
        if (suspend && navTask != null) main.removeCallbacks(navTask);
        if (artworkSuspended == suspend) return;
        artworkSuspended = suspend;
        if (suspend && !searchMode) {
            Profiles.store(activity, "browse").edit().putString("last_section", category)
                    .putString("last_title", heading.getText().toString())
                    .putInt("last_position", Math.max(0, ((GridLayoutManager) grid.getLayoutManager()).findFirstVisibleItemPosition())).apply();
        }
        artwork.pause(suspend);
        if (!suspend) {
            Runnable pending = pendingSnapshots.remove(pageKey(category, query, country, genre));
            if (pending != null) pending.run();
            bindVisiblePosters();
            main.post(prefetchTask);
        } else for (int i = 0; i < grid.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = grid.getChildViewHolder(grid.getChildAt(i));
            if (holder instanceof Holder) artwork.unbind(((Holder) holder).image);
        }
        if (!suspend) warmStartupCategories();
    }

    private void bindVisiblePosters() {
        for (int i = 0; i < grid.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = grid.getChildViewHolder(grid.getChildAt(i));
            // Holders that are not bound to a valid position are skipped.
            int position = holder.getBindingAdapterPosition();
            if (holder instanceof Holder && position >= 0 && position < items.size()) artwork.poster(((Holder) holder).image, items.get(position), null);
        }
    }

    /**
     * Change detector compared by string equality; favorites use the SyncPayload fingerprint plus
     * the favorite order and fall back to the raw library and favorites JSON if that throws.
     */
    String localFingerprint() {
        String library = new Library(activity).all().toString();
        String favorites = Profiles.store(activity, "catalog-favorites").getString("items", "[]");
        if (category.equals("favorite")) try {
            return SyncPayload.favoriteFingerprint(library, favorites) + AccountSync.favoriteOrderFingerprint(activity);
        } catch (Exception ignored) {
        }
        return library + favorites;
    }

    /**
     * Does nothing when the fingerprint is unchanged or the category is not a collection. Focus is
     * parked on the section's header icon while rows are rebuilt, scroll and selection are
     * restored afterwards, and focus then returns to the grid at the clamped selection or to the
     * view that had it.
     */
    void refreshLocal() {
        if (localSnapshot.equals(localFingerprint())) return;
        if (category.equals("local") || category.equals("history") || category.equals("favorite")) {
            refreshingCollection = true;
            if (navTask != null) main.removeCallbacks(navTask);
            main.removeCallbacks(gridFocusTask);
            boolean hadFocus = grid.hasFocus();
            View oldFocus = activity.getCurrentFocus();
            View menuFocus = findViewWithTag("section:" + category);
            if (hadFocus && menuFocus != null) menuFocus.requestFocus();
            Parcelable scroll = grid.getLayoutManager().onSaveInstanceState();
            int oldSelection = selectedPosition;
            local(category, heading.getText().toString());
            // Clamps the old selection to the rebuilt list, so removing the last favorite moves
            // selection to the new last card.
            selectedPosition = Math.max(0, Math.min(oldSelection, items.size() - 1));
            grid.post(() -> {
                if (closed) return;
                grid.getLayoutManager().onRestoreInstanceState(scroll);
                markCategory(category);
                if (items.isEmpty()) {
                    if (menuFocus != null) menuFocus.requestFocus();
                    refreshingCollection = false;
                    return;
                }
                if (hadFocus) {
                    pendingGridFocus = selectedPosition;
                    grid.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                    grid.requestFocus();
                    main.post(gridFocusTask);
                } else {
                    if (oldFocus != null && oldFocus.isAttachedToWindow()) oldFocus.requestFocus();
                    refreshingCollection = false;
                }
            });
        }
    }

    /**
     * Runs one schedule at a time: it warms other sections once the first screen is ready, waiting
     * at most six seconds, and repeats every five minutes via refreshCategories.
     */
    void warmStartupCategories() {
        if (closed || searchMode || startupWarmScheduled) return;
        startupWarmScheduled = true;
        main.removeCallbacks(refreshCategories);
        warmAfterFirstScreen(SystemClock.uptimeMillis() + 6000);
        main.postDelayed(refreshCategories, 5 * 60 * 1000L);
    }

    /**
     * While the first page is loading, it checks again every 200 ms until the deadline passes.
     * Then it refreshes the current catalog page and, on a background-priority thread, fetches
     * every other rail section's first page with the current filters. Each page is cached on the
     * main thread only if day, years, country and genre are unchanged, and its first 8 (portrait)
     * or 15 posters are warmed. A cancellation stops the loop; other errors skip that section.
     */
    private void warmAfterFirstScreen(long deadline) {
        if (closed || artworkSuspended) {
            startupWarmScheduled = false;
            return;
        }
        if (loading && SystemClock.uptimeMillis() < deadline) {
            main.postDelayed(() -> warmAfterFirstScreen(deadline), 200);
            return;
        }
        String current = category, day = catalogueDay, selectedYears = years, nation = country;
        int selectedGenre = genre;
        int previewCount = Ui.portrait(activity) ? 8 : 15;
        List<String> sections = new ArrayList<>(menuSections);
        if (!current.equals("history") && !current.equals("favorite") && !current.equals("local")) refreshPage(current, query, nation, selectedGenre);
        worker.execute(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            for (String section : sections) {
                // Closed or paused artwork, or an interrupt from shutdownNow, ends this run and
                // lets a later call schedule again.
                if (artwork.closed || artwork.paused || Thread.currentThread().isInterrupted()) {
                    main.post(() -> startupWarmScheduled = false);
                    return;
                }
                if (section.equals(current)) continue;
                try {
                    Catalog.Page page = catalog.page(section, false, 0, "", nation, selectedGenre, day, selectedYears);
                    if (page.offline) continue;
                    main.post(() -> {
                        if (closed || !day.equals(catalogueDay) || !selectedYears.equals(years) || !nation.equals(country) || selectedGenre != genre) return;
                        pageCache.put(pageKey(section, "", nation, selectedGenre), page);
                        refreshPage(section, "", nation, selectedGenre);
                    });
                    for (int i = 0; i < Math.min(previewCount, page.items.size()); i++) {
                        if (artwork.paused || Thread.currentThread().isInterrupted()) break;
                        artwork.warmPoster(page.items.get(i));
                    }
                } catch (Exception e) {
                    if (Net.cancelled(e)) return;
                }
            }
        });
    }

    /**
     * Raising the ticket makes every posted result ignore itself, shutdownNow interrupts running
     * fetches, and removing this handler's callbacks stops pending focus, prefetch and warming
     * tasks.
     */
    void close() {
        closed = true;
        ticket++;
        worker.shutdownNow();
        browse.shutdownNow();
        updates.shutdownNow();
        artwork.close();
        pageCache.clear();
        main.removeCallbacksAndMessages(null);
    }

    /**
     * Host callbacks: opening a library item, playing a chosen torrent, and opening settings.
     */
    interface Actions {
        void local(JSONObject item);

        void play(String name, JSONObject torrent);

        void settings();
    }

    /**
     * mediaType is not a constructor argument; onCreateViewHolder() sets it right after
     * construction.
     */
    final class Holder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title, meta, badge, mediaType;

        Holder(LinearLayout card, ImageView image, TextView title, TextView meta, TextView badge) {
            super(card);
            this.image = image;
            this.title = title;
            this.meta = meta;
            this.badge = badge;
        }
    }

    final class Adapter extends RecyclerView.Adapter<Holder> {
        public int getItemCount() {
            return items.size();
        }

        /**
         * Builds a card with a poster filling the free height, a year/type/rating strip over the
         * poster's top and a two-line title. The card's background after Ui.cardFocus is reused as
         * its foreground so the focus state draws over the poster. Focus on a bound card updates
         * selectedPosition.
         */
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout card = Ui.column(activity);
            card.setPadding(d(4), d(4), d(4), d(4));
            Ui.cardFocus(card, activity);
            card.setForeground(card.getBackground());
            card.setBackgroundColor(Color.TRANSPARENT);
            RecyclerView.LayoutParams layout = new RecyclerView.LayoutParams(MATCH_PARENT, d(Ui.isTv(activity) ? 247 : Ui.portrait(activity) ? 290 : 225));
            layout.setMargins(d(2), d(2), d(2), d(7));
            card.setLayoutParams(layout);
            FrameLayout posterWrap = new FrameLayout(activity);
            posterWrap.setBackground(Ui.glass(d(8)));
            posterWrap.setClipToOutline(true);
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            posterWrap.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            LinearLayout metaRow = new LinearLayout(activity);
            metaRow.setGravity(Gravity.CENTER_VERTICAL);
            metaRow.setBaselineAligned(true);
            metaRow.setPadding(d(3), d(1), d(3), 0);
            TextView meta = new OutlinedText(activity), type = new OutlinedText(activity), badge = new OutlinedText(activity);
            for (TextView view : new TextView[]{meta, type, badge}) {
                view.setTextSize(11);
                view.setSingleLine(true);
                view.setPadding(d(3), d(3), d(3), d(3));
            }
            meta.setGravity(Gravity.LEFT);
            type.setGravity(Gravity.CENTER);
            badge.setGravity(Gravity.RIGHT);
            metaRow.addView(meta, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            metaRow.addView(type, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
            metaRow.addView(badge, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            posterWrap.addView(metaRow, new FrameLayout.LayoutParams(MATCH_PARENT, d(24), Gravity.TOP));
            card.addView(posterWrap, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            TextView title = Ui.text(activity, "", 12, Ui.TEXT);
            title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            title.setGravity(Gravity.TOP);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setPadding(d(5), d(6), d(4), 0);
            card.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, d(39)));
            Holder holder = new Holder(card, image, title, meta, badge);
            View.OnFocusChangeListener previous = card.getOnFocusChangeListener();
            card.setOnFocusChangeListener((v, f) -> {
                if (previous != null) previous.onFocusChange(v, f);
                if (f) {
                    int position = holder.getBindingAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) selectedPosition = position;
                }
            });
            holder.mediaType = type;
            return holder;
        }

        /**
         * Unbinds artwork so a recycled holder does not receive a poster meant for its previous
         * row.
         */
        public void onViewRecycled(Holder holder) {
            artwork.unbind(holder.image);
            super.onViewRecycled(holder);
        }

        /**
         * Card height gives a 2:3 poster plus 47 dp for title and padding: round(max(1, width /
         * columns − 12 dp) × 1.5) + 47 dp, with integer division. At density 1, a 1000 px grid
         * with 5 columns gives 188 × 1.5 + 47 = 329 px. Listeners are set on every bind so they
         * capture the current item.
         */
        public void onBindViewHolder(Holder holder, int position) {
            ViewGroup.LayoutParams layout = holder.itemView.getLayoutParams();
            int width = grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
            int columns = ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
            if (width > 0) {
                int wanted = Math.round(Math.max(1, width / columns - d(12)) * 1.5f) + d(47);
                if (layout.height != wanted) {
                    layout.height = wanted;
                    holder.itemView.setLayoutParams(layout);
                }
            }
            JSONObject item = items.get(position);
            holder.title.setText(item.optString("title"));
            JSONObject movie = item.optJSONObject("catalog_movie");
            JSONObject source = movie == null ? item : movie;
            // Type is read from the nested catalog_movie object when present, else from the item
            // itself.
            holder.mediaType.setText("tv".equals(source.optString("type")) ? "Сериал" : "Фильм");
            holder.meta.setText(item.optString("year"));
            holder.badge.setText(item.has("rating") ? String.format(Locale.US, "%.1f", item.optDouble("rating")) : "");
            // INVISIBLE rather than GONE keeps the strip's layout fixed when there is no positive
            // rating or the ratings setting is off; the setting defaults to on.
            holder.badge.setVisibility(!(item.optDouble("rating", 0) > 0) || !activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("ratings", true) ? INVISIBLE : VISIBLE);
            holder.itemView.setContentDescription(item.optString("title") + ", " + item.optString("year"));
            holder.itemView.setOnClickListener(v -> {
                selectedPosition = holder.getBindingAdapterPosition();
                if (searchMode) Profiles.store(activity, "search").edit().putInt("position", selectedPosition).apply();
                details(item);
            });
            holder.itemView.setOnLongClickListener(v -> {
                itemMenu(item);
                return true;
            });
            artwork.poster(holder.image, item, null);
            // Viewed items get the watch percentage appended after the plain title set above.
            if (item.optLong("viewed") > 0) holder.title.setText(item.optString("title") + " · " + ProgramProgress.percent(item) + "%");
        }
    }
}

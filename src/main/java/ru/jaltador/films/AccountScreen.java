/*
 * Builds an account dialog over an Activity that shows one of three views in a shared scrolling
 * column: a sign-in or registration form, a signed-in profile with sync and logout actions, or a
 * device list. show() must run first, because it creates the dialog, the tab buttons and the host
 * column that render, input and loadDevices all write into. render rebuilds the column from
 * scratch and reassigns the email, password and status fields each time. A self-rescheduling
 * Runnable polls AccountSync once per second and re-renders when the signed-in state differs from
 * what is shown. The busy flag limits the dialog to one running network action, and every async
 * callback checks closed before it touches views.
 */
package ru.jaltador.films;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

// Account page: email/password sign-in, sync, device management and logout.
final class AccountScreen {
    /**
     * MIN_PASSWORD is the registration password minimum; the other two cap field lengths.
     */
    private static final int MIN_PASSWORD = 12, MAX_SECRET = 128, MAX_MAIL = 254;
    final Activity activity;
    final Handler main = new Handler(Looper.getMainLooper());
    AlertDialog page;
    LinearLayout host;
    TextView status;
    private TextView profileTab, devicesTab;
    EditText email, password;
    boolean register, closed, busy, showingSignedIn;
    private boolean deviceSection;
    /**
     * Runs on the main handler every 1000 ms until closed is set. It re-renders only when the live
     * signed-in state differs from the state captured by the last render. Status text is
     * overwritten only while signed in, because the signed-out form uses status for validation and
     * progress messages.
     */
    final Runnable update = new Runnable() {
        @Override public void run() {
            if (closed) return;
            boolean signed = AccountSync.signedIn(activity);
            if (showingSignedIn != signed) render(AccountSync.email(activity));
            // status is null after render chooses the device section, so the poll then leaves the
            // device list alone.
            if (status != null && AccountSync.signedIn(activity))
                status.setText(AccountSync.status(activity));
            main.postDelayed(this, 1000);
        }
    };

    AccountScreen(Activity activity) {
        this.activity = activity;
    }

    /**
     * Used when an account is mandatory: cancelling ends the activity, and so does any dismissal
     * that leaves the user signed out. This replaces the dismiss listener set in show(), so it
     * repeats the closed flag and the removal of the poll itself. show() has to come first because
     * it creates page.
     */
    void showRequired() {
        show();
        page.setCanceledOnTouchOutside(false);
        page.setOnCancelListener(d -> activity.finish());
        page.setOnDismissListener(d -> {
            closed = true;
            main.removeCallbacks(update);
            if (!AccountSync.signedIn(activity)) activity.finish();
        });
    }

    int dp(int v) { return Ui.dp(activity, v); }

    /**
     * On TV the workspace is horizontal, with a 174 dp vertical tab column beside the scroll area.
     * Otherwise the tabs sit in a row above the scroll area, which takes the remaining height
     * through weight 1.
     */
    void show() {
        boolean tv = Ui.isTv(activity);
        LinearLayout root = Ui.column(activity);
        root.setBackground(new Ui.BackdropDrawable());
        root.setPadding(dp(tv ? 30 : 14), dp(8), dp(tv ? 30 : 14), dp(12));

        LinearLayout top = Ui.header(activity, () -> page.dismiss());
        top.addView(LuxUi.heading(activity, "Личный кабинет", 22),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,1));
        root.addView(top);
        Ui.gap(root, 12);

        LinearLayout workspace = new LinearLayout(activity);
        workspace.setOrientation(tv ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        LinearLayout nav = new LinearLayout(activity);
        nav.setOrientation(tv ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        profileTab = sectionButton("Профиль", false, "account");
        devicesTab = sectionButton("Устройства", true, "series");
        for (TextView tab : new TextView[]{profileTab, devicesTab}) {
            // TV tabs fill the column width at 44 dp high. Phone tabs get width 0 and weight 1, so
            // the two of them split the row equally.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tv
                    ? ViewGroup.LayoutParams.MATCH_PARENT : 0, dp(44), tv ? 0 : 1);
            params.setMargins(0,0,dp(8),dp(8));
            nav.addView(tab, params);
        }
        workspace.addView(nav, new LinearLayout.LayoutParams(tv ? dp(174)
                : ViewGroup.LayoutParams.MATCH_PARENT, tv ? ViewGroup.LayoutParams.MATCH_PARENT
                : ViewGroup.LayoutParams.WRAP_CONTENT));
        ScrollView scroll = new ScrollView(activity);
        Ui.scrollStyle(scroll);
        scroll.setFillViewport(false);
        host = Ui.column(activity);
        host.setPadding(dp(18), dp(14), dp(18), dp(18));
        host.setBackground(Ui.glass(dp(12)));
        scroll.addView(host, new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        workspace.addView(scroll, new LinearLayout.LayoutParams(tv ? 0 : MATCH_PARENT,
                tv ? MATCH_PARENT : 0, 1));
        root.addView(workspace, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        page = Ui.page(activity, root);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard open for the EditText fields that
        // render adds after the dialog exists. ADJUST_RESIZE shrinks the window so the focused
        // field stays visible above the keyboard.
        page.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        page.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The default dismiss listener stops the poll and sets closed, which every later callback
        // checks before it touches views.
        page.setOnDismissListener(d -> {
            closed = true;
            main.removeCallbacks(update);
        });
        // An empty string means the signed-out form fills the email from the stored account email.
        render("");
        main.post(update);
    }

    /**
     * Clicking the section that is already active does nothing. Otherwise the click switches
     * deviceSection and re-renders. render still forces the profile section whenever the user is
     * signed out.
     */
    private TextView sectionButton(String label, boolean devices, String icon) {
        TextView b = Ui.button(activity, label, () -> {
            if (deviceSection == devices) return;
            deviceSection = devices; render("");
        });
        Ui.navFocus(b, activity); LuxUi.symbol(b, icon, 18);
        b.setPadding(dp(10),0,dp(6),0); b.setGravity(Gravity.CENTER_VERTICAL);
        return b;
    }

    /**
     * Appends the field and a 10 dp gap to host itself, so the order of calls sets the order on
     * screen. Secret fields are capped at 128 characters and email fields at 254.
     */
    EditText input(String hint, boolean secret) {
        EditText f = new EditText(activity);
        f.setTextColor(Ui.TEXT); f.setHintTextColor(Ui.MUTED);
        f.setTextSize(16f); f.setIncludeFontPadding(false);
        f.setSingleLine(true); f.setTypeface(Typeface.DEFAULT);
        f.setInputType(secret ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        f.setFilters(new InputFilter[]{new InputFilter.LengthFilter(secret ? MAX_SECRET : MAX_MAIL)});
        f.setHint(hint); f.setPadding(dp(12), dp(10), dp(12), dp(10)); f.setBackground(Ui.inputSurface(activity));
        f.setShowSoftInputOnFocus(true);
        f.setOnClickListener(v -> ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(f,InputMethodManager.SHOW_IMPLICIT));
        // On a remote, a DPAD_CENTER key-up is turned into a click, and the click listener asks
        // the input method manager to show the keyboard.
        f.setOnKeyListener((view,keyCode,event) -> {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                f.performClick(); return true;
            } return false;
        });
        host.addView(f, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52))); Ui.gap(host,10); return f;
    }

    /**
     * Clears host and resets status to null, then records the signed-in state that the poll
     * compares against. Signing out turns off the device section and disables the devices tab, so
     * it cannot be reached without an account.
     */
    void render(String preservedEmail) {
        host.removeAllViews(); status = null;
        showingSignedIn = AccountSync.signedIn(activity);
        if (!showingSignedIn) deviceSection = false;
        profileTab.setSelected(!deviceSection); devicesTab.setSelected(deviceSection);
        devicesTab.setEnabled(showingSignedIn); devicesTab.setFocusable(showingSignedIn);
        if (showingSignedIn) {
            // The device path returns before status is assigned, so status stays null while the
            // list is shown.
            if (deviceSection) { loadDevices(host, null); return; }
            host.addView(LuxUi.heading(activity, "Профиль", 21));
            Ui.gap(host,12); host.addView(Ui.text(activity, AccountSync.email(activity),18,Ui.TEXT));
            Ui.gap(host,6); status = Ui.text(activity, AccountSync.status(activity),13,Ui.MUTED); host.addView(status);
            Ui.gap(host,16); LinearLayout row = new LinearLayout(activity);
            TextView sync = action("Синхронизировать", () -> AccountSync.kick(activity));
            // busy blocks repeated logout taps. When logout completes, the dialog closes and the
            // activity is recreated so the rest of the app picks up the new account state.
            TextView logout = action("Выйти", () -> { if(busy)return; busy=true; AccountSync.logout(activity,e->{
                if(closed)return; busy=false; page.dismiss(); activity.recreate();});});
            row.addView(sync,new LinearLayout.LayoutParams(0,dp(44),2));
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(44),1);
            lp.leftMargin=dp(8); row.addView(logout,lp); host.addView(row); return;
        }
        // false is the sign-in mode and true is registration. Switching keeps the typed email by
        // passing it to render, and it is ignored while a request is running or when that mode is
        // already active.
        LinearLayout seg = new LinearLayout(activity); seg.setClipChildren(false);
        for (boolean mode : new boolean[]{false,true}) {
            TextView b = Ui.button(activity, mode?"Регистрация":"Вход", () -> {
                if(busy||register==mode)return; String keep=email.getText().toString();
                register=mode; render(keep);
            });
            b.setSelected(register == mode);
            // Focused is listed before selected, so a tab that is both focused and selected shows
            // the glow. The empty state set is last because a StateListDrawable uses the first set
            // that matches.
            StateListDrawable bg = new StateListDrawable();
            bg.addState(new int[]{android.R.attr.state_focused}, new GlowFocus());
            bg.addState(new int[]{android.R.attr.state_selected}, new LuxSurface(false,false,false,false));
            bg.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT)); b.setBackground(bg);
            seg.addView(b,new LinearLayout.LayoutParams(0,dp(46),1));
        }
        host.addView(seg); Ui.gap(host,18);
        host.addView(Ui.text(activity, "Электронная почта", 12, Ui.MUTED)); Ui.gap(host,6);
        email = input("name@example.com", false);
        email.setText(preservedEmail.isEmpty() ? AccountSync.email(activity) : preservedEmail);
        email.setImeOptions(EditorInfo.IME_ACTION_NEXT); host.addView(Ui.text(activity, register?
                "Пароль · не меньше 12 символов":"Пароль", 12, Ui.MUTED)); Ui.gap(host,6);
        password = input("Введите пароль", true); password.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The keyboard's Done action runs the same submit as the button.
        password.setOnEditorActionListener((v,actionId,e) -> { if(actionId==EditorInfo.IME_ACTION_DONE){submit();return true;}return false;});
        TextView show = Ui.button(activity, "Показать пароль", () -> {
            // Decides the current state from the input type's variation; the new input type is
            // built from that result.
            boolean hidden=(password.getInputType()&InputType.TYPE_MASK_VARIATION)==InputType.TYPE_TEXT_VARIATION_PASSWORD;
            // If the variation is PASSWORD it becomes VISIBLE_PASSWORD, and any other variation
            // becomes PASSWORD again. The class bits are always TYPE_CLASS_TEXT.
            password.setInputType(InputType.TYPE_CLASS_TEXT|(hidden?InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:InputType.TYPE_TEXT_VARIATION_PASSWORD));
            // The typeface is set again after the type change so both states use the same face,
            // and the cursor is moved back to the end of the text.
            password.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL)); password.setSelection(password.length());
        });
        show.setTextSize(12); show.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
        host.addView(show,new LinearLayout.LayoutParams(MATCH_PARENT,dp(38))); Ui.gap(host,12);
        TextView submit = action(register?"Создать аккаунт":"Войти", this::submit);
        host.addView(submit,new LinearLayout.LayoutParams(MATCH_PARENT,dp(50))); Ui.gap(host,16);
        // Starts with an informational note, and submit later overwrites the same view with
        // validation, progress or error text.
        status = Ui.text(activity,"Локальная история сохранится и объединится с историей аккаунта.",13,Ui.MUTED);
        host.addView(status); email.requestFocus();
    }

    /**
     * Focused and pressed both show the glow, and the plain surface is the fallback. The catch-all
     * empty state has to stay last.
     */
    TextView action(String label, Runnable action) {
        TextView b=Ui.button(activity,label,action); StateListDrawable bg=new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_focused},new GlowFocus());
        bg.addState(new int[]{android.R.attr.state_pressed},new GlowFocus());
        bg.addState(new int[]{},new LuxSurface(false,false,false,false)); b.setBackground(bg); return b;
    }

    /**
     * Works in two stages. AccountSync.devices fetches the list, and a non-null removeId is passed
     * along as the device to remove, which also picks the progress text. The second stage calls
     * remoteManage with an empty request to fetch names and online state, and the two results are
     * merged per row.
     */
    void loadDevices(LinearLayout root, String removeId) {
        root.removeAllViews(); root.addView(Ui.text(activity,removeId==null?"Загрузка устройств…":
                "Удаление устройства…",14,Ui.MUTED));
        AccountSync.devices(activity, removeId, (data,error) -> {
            // The callback is dropped if the dialog has closed or the user has switched back to
            // the profile tab.
            if (closed || !deviceSection) return;
            // If the account is no longer signed in, the signed-out form is shown instead of the
            // list.
            if (!AccountSync.signedIn(activity)) { render(AccountSync.email(activity)); return; }
            root.removeAllViews();
            if (error != null) {
                root.addView(Ui.text(activity,error,14,Ui.MUTED));
                root.addView(action("Повторить загрузку", () -> loadDevices(root,null)));
                return;
            }
            root.addView(Ui.text(activity,"Загрузка имён устройств…",14,Ui.MUTED));
            AccountSync.remoteManage(activity,new JSONObject(),(remote,nameError)->{
                if(closed||!deviceSection)return; root.removeAllViews();
                // If the list response has no devices array, the column is left empty after its
                // text is cleared.
                JSONArray devices=data.optJSONArray("devices"); if(devices==null)return;
                // For example, 3 devices with a limit of 5 read "3/5". optInt gives 0 when the
                // limit field is absent.
                root.addView(Ui.text(activity,"Устройства · "+devices.length()+"/"+data.optInt("limit"),17,
                        Ui.TEXT));
                // master becomes true only when the entry flagged as the current device is also
                // flagged master. That decides whether delete buttons appear.
                boolean master=false;
                for(int i=0;i<devices.length();i++){JSONObject d=devices.optJSONObject(i);
                    if(d!=null&&d.optBoolean("current")&&d.optBoolean("master"))master=true;}
                Ui.gap(root,6); root.addView(Ui.text(activity,master?
                        "Управляйте входом на других устройствах":"Удалять устройства может только мастер",13,
                        Ui.MUTED));
                for (int i=0;i<devices.length();i++) {
                    JSONObject d=devices.optJSONObject(i); if(d==null)continue;
                    String id=d.optString("id"); JSONObject named=findNamed(remote,id);
                    // The remote name is preferred over the list name. The second line shows the
                    // list name, with online state added only when a remote entry matched.
                    String original=d.optString("name"); String shown=named==null?original:named.optString("name",original);
                    boolean isMaster=d.optBoolean("master"), current=d.optBoolean("current");
                    Ui.gap(root,10);
                    LinearLayout row=new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setMinimumHeight(dp(46));
                    row.setPadding(dp(12),dp(4),dp(6),dp(4));
                    row.setBackground(Ui.inputSurface(activity));
                    LinearLayout labels=Ui.column(activity);
                    labels.addView(Ui.text(activity,shown,15,Ui.TEXT));
                    labels.addView(Ui.text(activity,original+(named==null?"":named.optBoolean("online")?
                            " · В сети":" · Не в сети"),12,Ui.MUTED));
                    if(isMaster||current)labels.addView(Ui.text(activity,isMaster?(current?
                            "Мастер · Это устройство":"Мастер"):"Это устройство",12,Ui.MUTED));
                    row.addView(labels,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
                    root.addView(row);
                    // Rename is offered only for rows that matched a remote entry, since the
                    // rename request needs that entry's device_id.
                    if (named != null) {
                        ImageButton rename=Ui.icon(activity,"edit","Переименовать "+shown,
                                ()->renameDevice(root,named,shown));
                        rename.setPadding(dp(10),dp(10),dp(10),dp(10));
                        row.addView(rename,new LinearLayout.LayoutParams(dp(44),dp(44)));
                    }
                    // Delete appears only when this device is the master and the row is not a
                    // master. Confirming reloads the list with that id, which runs the removal and
                    // then the fresh fetch.
                    if(master&&!isMaster){ImageButton delete=Ui.icon(activity,"trash","Удалить "+shown,
                        ()->Ui.dialogStyle(new AlertDialog.Builder(activity).setTitle("Удалить устройство?")
                        .setMessage(shown+" выйдет из аккаунта.").setNegativeButton("Отмена",null)
                        .setPositiveButton("Удалить",(dialog,which)->loadDevices(root,id)).show(),activity));
                        delete.setPadding(dp(10),dp(10),dp(10),dp(10));
                        row.addView(delete,new LinearLayout.LayoutParams(dp(42),dp(42)));}
                }
            });
       });
    }

    /**
     * Scans the remote devices array for the first entry whose account_device_id equals the list
     * id. It returns null when remote is null, when the array is missing or when nothing matches.
     */
    private JSONObject findNamed(JSONObject remote,String id){JSONArray devices=remote==null?null:remote.optJSONArray("devices");
        if(devices==null)return null;for(int i=0;i<devices.length();i++){JSONObject d=devices.optJSONObject(i);
        if(d!=null&&id.equals(d.optString("account_device_id")))return d;}return null;}

    /**
     * Replaces the device list with a rename form limited to 80 characters. The name is trimmed,
     * and an empty name is rejected in the hint text before the busy check. Save and Cancel both
     * return to a fresh loadDevices.
     */
    private void renameDevice(LinearLayout root, JSONObject device, String currentName) {
        root.removeAllViews(); root.addView(LuxUi.heading(activity,"Имя устройства",22));
        Ui.gap(root,10); TextView hint=Ui.text(activity,"Назовите комнату: например, Гостиная или Спальня. Это имя увидит голосовой помощник.",14,Ui.MUTED);
        root.addView(hint); Ui.gap(root,12); EditText name=new EditText(activity);
        name.setTextColor(Ui.TEXT); name.setTextSize(16); name.setSingleLine(true);
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        name.setBackground(Ui.inputSurface(activity));
        name.setPadding(dp(12),dp(10),dp(12),dp(10)); name.setText(currentName);
        name.setContentDescription("Название устройства для голосовых команд");
        root.addView(name,new LinearLayout.LayoutParams(MATCH_PARENT,dp(48))); Ui.gap(root,14);
        LinearLayout row=new LinearLayout(activity); TextView save=action("Сохранить",()->{
            String next=name.getText().toString().trim();
            if(next.isEmpty()){hint.setText("Введите имя устройства.");return;}
            if(busy)return;
            // JSONObject.put declares a checked JSONException, which the catch below turns into an
            // error hint and a cleared busy flag.
            busy=true;hint.setText("Сохраняем…");try{AccountSync.remoteManage(activity,
                    new JSONObject().put("action","rename").put("device_id",device.optString("device_id"))
                    .put("name",next),(data,error)->{busy=false;if(closed||!deviceSection)return;
                    if(error!=null){hint.setText("Не удалось сохранить. Проверьте связь и выберите уникальное имя.");return;}
                ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(name.getWindowToken(),0);
                    loadDevices(root,null);});
                }catch(Exception e){busy=false;hint.setText("Не удалось сохранить имя.");}
        }); row.addView(save,new LinearLayout.LayoutParams(0,dp(46),1));
        TextView cancel=action("Отмена",()->loadDevices(root,null));
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(46),1); lp.leftMargin=dp(10);
        row.addView(cancel,lp); root.addView(row); name.setImeOptions(EditorInfo.IME_ACTION_DONE);
        name.setOnEditorActionListener((view,actionId,event)->{if(actionId==EditorInfo.IME_ACTION_DONE){save.performClick();return true;}return false;});
        name.requestFocus(); name.selectAll();
    }

    /**
     * Validation runs in order: the trimmed email must match the platform email pattern, then the
     * password, which is not trimmed, must be non-empty. Registration also needs at least 12
     * characters, so an 11-character password fails only in registration mode. On success the
     * password is cleared, the dialog closes and the activity is recreated. On error the message
     * goes to status and busy is reset.
     */
    void submit() {
        if (busy) return;
        String mail = email.getText().toString().trim(); String secret = password.getText().toString();
        if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) { status.setText("Проверьте адрес почты"); email.requestFocus(); return; }
        if (secret.isEmpty() || (register && secret.length() < MIN_PASSWORD)) { status.setText("Пароль должен содержать не меньше "+MIN_PASSWORD+" символов"); password.requestFocus(); return; }
        busy=true; status.setText(register?"Создаём аккаунт…":"Входим…");
        ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(password.getWindowToken(),0);
        AccountSync.login(activity, mail, secret, register, error -> {
            if(closed) return; busy=false; if(error!=null){status.setText(error);return;}
            password.setText(""); page.dismiss(); activity.recreate();});
    }
}

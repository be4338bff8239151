package kr.velviro.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Drives MainActivity as a user does, against the stand-in that stubs/run starts. */
final class Screen {
    private static final List<Screen> open = new ArrayList<>();
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();

    Screen() {
        open.add(this);
        ShadowAlertDialog.reset();
    }

    /** Ends every activity opened, so none of their requests reaches the next test's looper. */
    static void closeAll() {
        for (Screen screen : open) screen.controller.pause().stop().destroy();
        open.clear();
    }

    /** Lays the stand-in's accounts anew from its settings plus the given keys and values. */
    static void standIn(String... settings) throws Exception {
        JSONObject body = new JSONObject();
        for (int i = 0; i < settings.length; i += 2) body.put(settings[i], settings[i + 1]);
        HttpURLConnection connection = (HttpURLConnection) new URL(BotApi.ORIGIN + "/stand-in/settings").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        if (connection.getResponseCode() != 200) fail("stand-in refused its settings");
    }

    /** A second session of the same account, as another device would hold. */
    static BotApi session(String user, String password) throws Exception {
        BotApi api = new BotApi();
        api.login(user, password);
        return api;
    }

    /** Runs the main looper's due tasks one at a time, checking after each, for up to 20 s. */
    void waitFor(BooleanSupplier done, String what) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (!looper.isIdle()) looper.runOneTask();
            else if (System.currentTimeMillis() > end) fail("no " + what + " in " + texts());
            else try { Thread.sleep(20); } catch (InterruptedException stop) { throw new AssertionError(stop); }
        }
    }

    /** The texts on the screen, or on the latest dialog while one shows. */
    List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (TextView view : shown(root())) texts.add(view.getText().toString());
        return texts;
    }

    View root() { return (dialog() != null ? dialog().getWindow() : activity.getWindow()).getDecorView(); }

    static List<TextView> shown(View view) {
        List<TextView> shown = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) shown.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown.addAll(shown(((ViewGroup) view).getChildAt(i)));
        return shown;
    }

    /** On the screen, or the latest dialog while one shows: the view with exactly this text, else the first that starts with it. */
    TextView find(String text) { return find(root(), text); }

    static TextView find(View root, String text) {
        List<TextView> shown = shown(root);
        for (TextView view : shown) if (view.getText().toString().equals(text)) return view;
        for (TextView view : shown) if (view.getText().toString().startsWith(text)) return view;
        return null;
    }

    void waitForText(String text) { waitFor(() -> find(text) != null, '"' + text + '"'); }

    /** Clicks once the app is idle: it drops clicks while a request is in flight, as 상태 새로고침 shows. */
    void click(String text) {
        waitFor(() -> idle() && find(text) != null && find(text).isEnabled(), "enabled \"" + text + '"');
        find(text).performClick();
    }

    void clickDialog(int which) {
        waitFor(this::idle, "idle app");
        dialog().getButton(which).performClick();
    }

    private boolean idle() {
        TextView refresh = find(activity.getWindow().getDecorView(), "상태 새로고침");
        return shadowOf(Looper.getMainLooper()).isIdle() && (refresh == null || refresh.isEnabled());
    }

    /** The input field titled with the given text. */
    EditText field(String title) {
        ArrayList<View> found = new ArrayList<>();
        root().findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return (EditText) found.get(0);
    }

    /** The latest dialog since this screen opened, while it shows. */
    AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** A new screen signed in with the stand-in's password for the user, after laying it anew with the settings. */
    static Screen signedIn(String user, String title, String... settings) throws Exception {
        Screen screen = new Screen();
        standIn(settings);
        screen.signIn(user, user + "-pass", title);
        return screen;
    }

    void signIn(String user, String password, String title) {
        field("아이디").setText(user);
        field("비밀번호").setText(password);
        click("로그인");
        waitForText(title);
    }
}

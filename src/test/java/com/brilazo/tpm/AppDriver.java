package com.brilazo.tpm;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brilazo.tpm.Items.Item_Password;
import com.brilazo.tpm.Items.Item_Project;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import okhttp3.Credentials;
import stubservice.StandInService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives MainActivity under Robolectric as a person would: launch, type, tap, wait for the
 * service's replies (Retrofit posts them to the main looper), read the screen.
 */
public class AppDriver {

    /** An address on this machine where nothing listens: requests to it fail. */
    public static final String DEAD_HOST = "http://127.0.0.1:1/";

    public final MainActivity activity;

    private AppDriver(MainActivity activity) {
        this.activity = activity;
    }

    /** Starts the app and waits out the splash. */
    public static AppDriver launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver driver = new AppDriver(activity);
        driver.advance(1100);
        return driver;
    }

    /** Starts the app, signs in to the stand-in service and waits for the active passwords. */
    public static AppDriver signedIn(StandInService service, String user, String password) {
        AppDriver app = launch();
        app.signIn(service.baseUrl(), user, password);
        app.waitForPasswords();
        return app;
    }

    /** Runs the main looper, moving its clock by ms. */
    public void advance(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        looper.idleFor(Duration.ofMillis(ms));
    }

    /** Lets the main looper run until the condition holds; fails after about 15 s. */
    public void waitFor(String what, Callable<Boolean> condition) {
        for (int i = 0; i < 300; i++) {
            advance(50);
            try {
                if (condition.call()) {
                    return;
                }
                Thread.sleep(50);
            } catch (Exception e) {
                throw new AssertionError(what, e);
            }
        }
        throw new AssertionError("timed out waiting for " + what + "; screen:\n" + screenText());
    }

    /** Lets pending replies arrive when there is nothing visible to wait for. */
    public void settle() {
        for (int i = 0; i < 10; i++) {
            advance(50);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public <T extends View> T view(int id) {
        T found = activity.findViewById(id);
        if (found == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id)
                    + " on screen:\n" + screenText());
        }
        return found;
    }

    public void type(int id, String text) {
        EditText edit = view(id);
        edit.setText(text);
    }

    public void tap(int id) {
        View v = view(id);
        if (!v.performClick()) {
            throw new AssertionError("nothing happens on tap of " + v);
        }
        advance(400);
    }

    public void signIn(String host, String user, String password) {
        type(R.id.editHost, host);
        type(R.id.editUser, user);
        type(R.id.editpass, password);
        tap(R.id.btn_login);
    }

    /** Waits for the screen after sign-in: the menu's user name and the active passwords with rows. */
    public void waitForPasswords() {
        waitFor("active passwords", new Callable<Boolean>() {
            public Boolean call() {
                ListView list = activity.findViewById(android.R.id.list);
                return activity.findViewById(R.id.nameuser) != null && shows("Active Passwords")
                        && list != null && list.getChildCount() > 0;
            }
        });
    }

    /** Taps the view of that id under root. */
    public void tapIn(View root, int id) {
        if (!root.findViewById(id).performClick()) {
            throw new AssertionError("nothing happens on tap of " + activity.getResources().getResourceEntryName(id));
        }
        advance(400);
    }

    public void back() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        advance(400);
    }

    /** Opens the side menu from the top screen's header and taps the entry. */
    public void menu(int entry) {
        tapIn(top(), R.id.menuHeader);
        tapIn(view(R.id.fragment_menu_left), entry);
    }

    /** Types term in the top screen's search field and presses search. */
    public void search(String term) {
        EditText field = top().findViewById(R.id.value_search);
        field.setText(term);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        advance(400);
    }

    /** How many back-stack listeners the activity's fragment manager holds. */
    public int backStackListeners() throws Exception {
        Object manager = activity.getSupportFragmentManager();
        java.lang.reflect.Field f = manager.getClass().getDeclaredField("mBackStackChangeListeners");
        f.setAccessible(true);
        return f.get(manager) == null ? 0 : ((java.util.List<?>) f.get(manager)).size();
    }

    /** The fragment shown in the content frame. */
    public Fragment topFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    public View top() {
        return topFragment().getView();
    }

    /** The top screen's list, or null. */
    public ListView list() {
        return top().findViewById(android.R.id.list);
    }

    /** The list row showing the password or project of that name, scrolled into view. */
    public View row(String name) {
        ListView list = list();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (name.equals(item instanceof Item_Project ? ((Item_Project) item).getName() : ((Item_Password) item).getName())) {
                list.setSelection(i);
                advance(100);
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no row " + name + " in\n" + text(top()));
    }

    /** Taps the list row of that name. */
    public void open(String name) {
        View row = row(name);
        int position = list().getPositionForView(row);
        list().performItemClick(row, position, position);
        advance(400);
    }

    public void waitCount(final int rows) {
        waitFor(rows + " rows", new Callable<Boolean>() {
            public Boolean call() {
                return list() != null && list().getCount() == rows;
            }
        });
    }

    /** Waits until the top screen shows s. */
    public void waitText(String s) {
        waitFor(s, showing(s));
    }

    /** True while the top screen shows s. */
    public Callable<Boolean> showing(final String s) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text(top()).contains(s);
            }
        };
    }

    /** True while the top screen's loading overlay is hidden. */
    public Callable<Boolean> overlayHidden() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return top().findViewById(R.id.avirel).getVisibility() == View.GONE;
            }
        };
    }

    /**
     * Runs step once while the service refuses the credentials and once while it can't be
     * reached, each time until failed holds, then puts the credentials and the host back.
     */
    public void failTwice(String what, Callable<Void> step, Callable<Boolean> failed) throws Exception {
        String password = Constantes.loginpassword, host = Constantes.API_BASE_URL;
        Constantes.loginpassword = "wrong";
        for (int i = 0; i < 2; i++) {
            step.call();
            waitFor(what, failed);
            Constantes.loginpassword = password;
            Constantes.API_BASE_URL = DEAD_HOST;
        }
        Constantes.API_BASE_URL = host;
    }

    /** Waits until root shows s. */
    public void waitText(final View root, final String s) {
        waitFor(s, new Callable<Boolean>() {
            public Boolean call() {
                return text(root).contains(s);
            }
        });
    }

    public void waitToast(final String text) {
        waitFor("toast " + text, new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    public String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * The text of every shown TextView in the activity, one a line: every row of a list (not only
     * those that fit), and the side menu only while it is open.
     */
    public String screenText() {
        return text(activity.getWindow().getDecorView());
    }

    /** The text of every shown TextView under root, one a line, as screenText gives it. */
    public String text(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out, activity.findViewById(R.id.frontclickable).getVisibility() == View.VISIBLE);
        return out.toString();
    }

    public boolean shows(String text) {
        return screenText().contains(text);
    }

    private static void collect(View v, StringBuilder out, boolean menuOpen) {
        if (v.getVisibility() != View.VISIBLE || (v.getId() == R.id.fragment_menu_left && !menuOpen)) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                out.append(t).append('\n');
            }
        }
        if (v instanceof AbsListView && ((AbsListView) v).getAdapter() != null) {
            AbsListView list = (AbsListView) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                collect(list.getAdapter().getView(i, null, list), out, menuOpen);
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out, menuOpen);
            }
        }
    }

    /**
     * Calls the stand-in service directly as user (password: user + "123"), with an
     * X-Unlock-Reason header unless reason is null; returns the body of the answer, success or error.
     */
    public static String serviceCall(StandInService service, String method, String path, String user,
            String reason, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(service.baseUrl() + "index.php/api/v4/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", Credentials.basic(user, user + "123"));
        if (reason != null) {
            c.setRequestProperty("X-Unlock-Reason", reason);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            OutputStream os = c.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.close();
        }
        if (c.getResponseCode() == 204) {
            return "";
        }
        Scanner s = new Scanner(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /** As a @Rule: a fresh stand-in service for each test, stopped after it. */
    public static class StandIn extends ExternalResource {

        public StandInService service;

        @Override
        protected void before() throws Exception {
            service = StandInService.start(0);
        }

        @Override
        protected void after() {
            service.stop();
        }
    }
}

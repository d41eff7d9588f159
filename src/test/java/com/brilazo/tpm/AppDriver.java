package com.brilazo.tpm;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives MainActivity under Robolectric as a person would: launch, type, tap, wait for the
 * service's replies (Retrofit posts them to the main looper), read the screen.
 */
public class AppDriver {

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

    /**
     * The text of every shown TextView in the activity, one a line: every row of a list (not only
     * those that fit), and the side menu only while it is open.
     */
    public String screenText() {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out,
                activity.findViewById(R.id.frontclickable).getVisibility() == View.VISIBLE);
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
}

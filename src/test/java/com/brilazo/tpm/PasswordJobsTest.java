package com.brilazo.tpm;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubservice.StandInService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J4-J10, J12: password lists, rows, search, detail, favourite, lock, security, delete. */
@RunWith(RobolectricTestRunner.class)
public class PasswordJobsTest {

    StandInService service;
    AppDriver app;

    @Before
    public void startService() throws Exception {
        service = StandInService.start(0);
        Constantes.list_reasons = null;
        MainActivity.termSearch = "";
    }

    @After
    public void stopService() {
        service.stop();
    }

    @Test
    public void explore() {
        signIn("user", "user123");
        final ListView list = list();
        System.out.println("count=" + list.getCount() + " children=" + list.getChildCount());
        System.out.println(text(top()));
        scrollToEnd(list);
        app.waitFor("page 2", new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() > 20;
            }
        });
        System.out.println("count=" + list.getCount());
        System.out.println(text(top()));
    }

    private void signIn(String user, String pass) {
        app = AppDriver.launch();
        app.signIn(service.baseUrl(), user, pass);
        app.waitFor("password rows", new Callable<Boolean>() {
            public Boolean call() {
                View v = app.activity.findViewById(android.R.id.list);
                return v != null && ((ListView) v).getChildCount() > 0;
            }
        });
    }

    private View top() {
        ViewGroup content = app.view(R.id.fragment_content);
        return content.getChildAt(content.getChildCount() - 1);
    }

    private ListView list() {
        return (ListView) top().findViewById(android.R.id.list);
    }

    private void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        app.advance(100);
        long t = SystemClock.uptimeMillis();
        int x = list.getWidth() / 2;
        int y = list.getHeight() / 2;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x, y - 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y - 200, 0));
        app.advance(100);
    }

    private static String text(View v) {
        StringBuilder out = new StringBuilder();
        collect(v, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}

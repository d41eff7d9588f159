package com.brilazo.tpm;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilazo.tpm.Items.Item_Password;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import okhttp3.Credentials;
import stubservice.StandInService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4-J10, J12: password lists, rows, search, detail, favourite, lock, security, delete. */
@RunWith(RobolectricTestRunner.class)
public class PasswordJobsTest {

    StandInService service;
    AppDriver app;
    String auth;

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

    // ---- jobs ----

    @Test
    public void j4ListsFromTheMenuPageAndShowEmpty() {
        signIn("reader", "reader123");
        assertEquals(20, list().getCount());
        scrollToEnd();
        waitCount(25);

        menu(R.id.btn_favoritepassword);
        app.waitFor("empty favourites", new Callable<Boolean>() {
            public Boolean call() {
                return text(top()).contains("Favorite Passwords") && text(top()).contains("No passwords found");
            }
        });
        menu(R.id.btn_archivedpasswords);
        waitCount(3);
        assertTrue(text(top()).contains("Archived Passwords"));
        assertTrue(text(top()).contains("Fax gateway"));
        assertFalse(text(top()).contains("No passwords found"));
        assertFalse(top().findViewById(R.id.avi).isShown());
    }

    @Test
    public void j5RowShowCopyStarUrlAndProject() throws Exception {
        signIn("user", "user123");
        openDetail("Production DB root");
        giveReason("customer call");
        waitDetail("Production DB root");
        back();

        View row = row("Production DB root");
        tapIn(row, R.id.rel_btn_show);
        waitText(row, "Pr0d-DB-r00t!");
        tapIn(row("Production DB root"), R.id.rel_btn_show);
        assertFalse(text(row("Production DB root")).contains("Pr0d-DB-r00t!"));

        tapIn(row("Printer admin"), R.id.copy_password);
        waitToast("Text Copied to Clipboard");
        assertEquals("Pr1nter!", clipboard());

        tapIn(row("CDN account"), R.id.btn_fav);
        app.settle();
        assertTrue(serviceGet("passwords/favorite.json").contains("CDN account"));

        tapIn(row("CDN account"), R.id.relaccess);
        Intent browser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("https://cdn.example.net", browser.getDataString());

        tapIn(row("CDN account"), R.id.project_name);
        app.waitFor("project Web", new Callable<Boolean>() {
            public Boolean call() {
                TextView name = (TextView) top().findViewById(R.id.value_name);
                return name != null && name.getText().toString().equals("Web");
            }
        });
    }

    @Test
    public void j6SearchResultsNoResultsCancelBack() {
        signIn("user", "user123");
        tapIn(top(), R.id.buscarHeader);
        search("shop");
        waitCount(3);
        assertTrue(text(row("Shop admin")).contains("shopadmin"));
        tapIn(top(), R.id.btn_cancel);
        assertEquals(0, list().getCount());
        search("nothing-like-this");
        app.waitFor("no results", new Callable<Boolean>() {
            public Boolean call() {
                return text(top()).contains("No passwords found");
            }
        });
        search("printer");
        waitCount(1);
        list().performItemClick(list().getChildAt(0), 0, 0);
        waitDetail("Printer admin");
        back();
        tapIn(top(), R.id.btn_back);
        app.advance(400);
        assertEquals(View.VISIBLE, app.view(R.id.frontclickable).getVisibility());
    }

    @Test
    public void j7DetailOfALockedPassword() {
        signIn("user", "user123");
        openDetail("Production DB root");
        giveReason("audit");
        waitDetail("Production DB root");
        View d = top();
        String shown = text(d);
        for (String s : new String[]{"Production", "https://db1.example.com", "root", "dba@example.com", "Port",
                "5432", "database", "production", "Only for emergencies.", "Internal ID\n1\n", "Iris Tech"}) {
            assertTrue(s + " in\n" + shown, shown.contains(s));
        }
        assertFalse(shown.contains("Pr0d-DB-r00t!"));
        tapIn(d, R.id.relPassword);
        assertTrue(text(d).contains("Pr0d-DB-r00t!"));
        tapIn(d, R.id.relPassword);
        assertFalse(text(d).contains("Pr0d-DB-r00t!"));

        tapIn(d, R.id.copy_email);
        assertEquals("dba@example.com", clipboard());
        tapIn(d, R.id.btn_copy);
        assertTrue(clipboard(), clipboard().startsWith("Production DB root\n\nAccess : https://db1.example.com\nUsername : root\n"));
        assertTrue(clipboard().contains("Password : Pr0d-DB-r00t!\n"));
        assertTrue(clipboard().contains("Port : 5432\n"));

        TextView notes = (TextView) d.findViewById(R.id.value_notas);
        tapIn(d, R.id.relnotas);
        assertEquals(Integer.MAX_VALUE, notes.getMaxLines());
        tapIn(d, R.id.relnotas);
        assertEquals(1, notes.getMaxLines());
    }

    @Test
    public void j8FavouriteOnTheDetail() throws Exception {
        signIn("user", "user123");
        openDetail("Shop admin");
        waitDetail("Shop admin");
        tapIn(top(), R.id.btn_fav);
        ImageView star = (ImageView) top().findViewById(R.id.btn_fav);
        assertEquals(R.drawable.btn_favourites_off, shadowOf(star.getDrawable()).getCreatedFromResId());
        app.settle();
        assertFalse(serviceGet("passwords/favorite.json").contains("Shop admin"));
        tapIn(top(), R.id.btn_fav);
        app.settle();
        assertTrue(serviceGet("passwords/favorite.json").contains("Shop admin"));
    }

    @Test
    public void j9LockThenUnlockWithAReason() throws Exception {
        signIn("user", "user123");
        openDetail("CDN account");
        waitDetail("CDN account");
        tapIn(top(), R.id.btn_locked);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitToast("Password locked");
        assertTrue(serviceGet("passwords/13.json").contains("X-Unlock-Reason"));

        tapIn(top(), R.id.btn_locked);
        answer(DialogInterface.BUTTON_POSITIVE);
        giveReason("rotation");
        waitToast("Password unlocked");
        assertTrue(serviceGet("passwords/13.json").contains("Cdn-Acc0unt"));
    }

    @Test
    public void j10SecurityListOfAPassword() {
        signIn("user", "user123");
        openDetail("CDN account");
        waitDetail("CDN account");
        tapIn(top(), R.id.btn_security);
        app.waitFor("security rows", new Callable<Boolean>() {
            public Boolean call() {
                return list() != null && list().getChildCount() > 0;
            }
        });
        assertTrue(text(top()).contains("CDN account"));
        String nora = text(rowWith("Nora User"));
        assertTrue(nora, nora.contains("Normal user\nPassword Permission\nManage\nGranted via\nProject"));
    }

    @Test
    public void j12DeleteReturnsToTheActiveList() throws Exception {
        signIn("user", "user123");
        openDetail("CDN account");
        waitDetail("CDN account");
        tapIn(top(), R.id.btn_eliminar);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitToast("Password Deleted");
        app.waitFor("active list", new Callable<Boolean>() {
            public Boolean call() {
                return text(top()).contains("Active Passwords") && list().getCount() == 20;
            }
        });
        assertFalse(serviceGet("passwords.json").contains("CDN account"));
        for (Item_Password p : Constantes.items_password) {
            assertFalse(p.getName().equals("CDN account"));
        }
    }

    // ---- rules ----

    @Test
    public void detailButtonsFollowThePermission() {
        signIn("user", "user123");
        int[] all = {R.id.btn_edit, R.id.btn_security, R.id.btn_eliminar, R.id.btn_locked};
        String[] names = {"CDN account", "Load balancer admin", "Printer admin"};
        boolean[][] shown = {{true, true, true, true}, {true, true, false, false}, {false, true, false, false}};
        for (int n = 0; n < names.length; n++) {
            openDetail(names[n]);
            waitDetail(names[n]);
            for (int b = 0; b < all.length; b++) {
                assertEquals(names[n] + " button " + b, shown[n][b], top().findViewById(all[b]).getVisibility() == View.VISIBLE);
            }
            back();
        }
    }

    @Test
    public void expiryBadgeFollowsTheStatus() {
        signIn("user", "user123");
        scrollToEnd();
        waitCount(26);
        String[] names = {"Web server 1 SSH", "Load balancer admin", "Staging DB", "Backup server"};
        String[] badges = {"Expired", "Expires today", "Will expire soon", null};
        int[] colours = {0xFFDA283F, 0xFFDA283F, 0xFFF89406, 0};
        for (int n = 0; n < names.length; n++) {
            openDetail(names[n]);
            waitDetail(names[n]);
            TextView badge = (TextView) top().findViewById(R.id.alert_expired);
            assertEquals(names[n], badges[n] != null, badge.isShown());
            if (badges[n] != null) {
                assertEquals(badges[n], badge.getText().toString());
                assertEquals(colours[n], ((ColorDrawable) badge.getBackground()).getColor());
            }
            back();
        }
    }

    @Test
    public void reasonDialogRejectsAnEmptyReasonAndKeepsAGivenOne() {
        signIn("user", "user123");
        openDetail("Production DB root");
        giveReason("");
        assertEquals("Bad reason", ShadowToast.getTextOfLatestToast());
        app.settle();
        assertTrue(top().findViewById(R.id.value_name) == null);

        openDetail("Production DB root");
        answer(DialogInterface.BUTTON_NEGATIVE);
        app.settle();
        assertTrue(top().findViewById(R.id.value_name) == null);

        openDetail("Production DB root");
        Dialog asked = ShadowDialog.getLatestDialog();
        giveReason("audit");
        waitDetail("Production DB root");
        back();
        openDetail("Production DB root");
        waitDetail("Production DB root");
        assertTrue(asked == ShadowDialog.getLatestDialog());
    }

    @Test
    public void pagingStopsAtTheFirstEmptyPage() {
        signIn("user", "user123");
        scrollToEnd();
        waitCount(26);
        final Fragment_ActivePassword listed = (Fragment_ActivePassword) app.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        scrollToEnd();
        app.waitFor("last page", new Callable<Boolean>() {
            public Boolean call() {
                return listed.lastPage;
            }
        });
        scrollToEnd();
        app.settle();
        assertEquals(3, listed.page);
        assertEquals(26, list().getCount());
    }

    @Test
    public void lockedRowOfAProjectOpensThatPassword() throws Exception {
        signIn("user", "user123");
        tapIn(row("Production DB root"), R.id.project_name);
        app.waitFor("project Production with its passwords", new Callable<Boolean>() {
            public Boolean call() {
                View rows = top().findViewById(R.id.linearInflate);
                return rows != null && ((ViewGroup) rows).getChildCount() > 0;
            }
        });
        ViewGroup rows = (ViewGroup) top().findViewById(R.id.linearInflate);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text(rows.getChildAt(i)).startsWith("Production DB root\n")) {
                rows.getChildAt(i).performClick();
            }
        }
        app.advance(400);
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titulo_password);
        assertEquals("Production DB root", title.getText().toString());
        giveReason("incident");
        waitDetail("Production DB root");
        tapIn(top(), R.id.btn_fav);
        app.settle();
        String favourites = serviceGet("passwords/favorite.json");
        assertTrue(favourites.contains("Production DB root"));
        assertFalse(favourites.contains("Monitoring dashboard"));
    }

    @Test
    public void reasonGoesWithALockedPasswordOpenedFromSearch() throws Exception {
        signIn("user", "user123");
        tapIn(top(), R.id.buscarHeader);
        search("shop database");
        waitCount(1);
        list().performItemClick(list().getChildAt(0), 0, 0);
        app.advance(400);
        giveReason("customer asked");
        waitDetail("Shop database");
        tapIn(top(), R.id.btn_security);
        app.waitFor("security rows", new Callable<Boolean>() {
            public Boolean call() {
                return list() != null && list().getChildCount() > 0;
            }
        });
        app.settle();
        assertEquals(3, app.activity.getSupportFragmentManager().getBackStackEntryCount());
        back();
        tapIn(top(), R.id.btn_eliminar);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitToast("Password Deleted");
        assertTrue(serviceGet("passwords/17.json").contains("does not exist"));
    }

    // ---- helpers ----

    private void signIn(String user, String pass) {
        auth = Credentials.basic(user, pass);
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

    private void tapIn(View root, int id) {
        View v = root.findViewById(id);
        assertTrue("nothing happens on tap of " + v, v.performClick());
        app.advance(400);
    }

    private void menu(int entry) {
        tapIn(top(), R.id.menuHeader);
        tapIn(app.view(R.id.fragment_menu_left), entry);
    }

    private void back() {
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.advance(400);
    }

    private void search(String term) {
        EditText field = (EditText) top().findViewById(R.id.value_search);
        field.setText(term);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.advance(100);
    }

    private View row(String name) {
        ListView list = list();
        for (int i = 0; i < list.getCount(); i++) {
            if (((Item_Password) list.getItemAtPosition(i)).getName().equals(name)) {
                list.setSelection(i);
                app.advance(100);
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no row " + name);
    }

    private View rowWith(String s) {
        ListView list = list();
        for (int i = 0; i < list.getCount(); i++) {
            list.setSelection(i);
            app.advance(100);
            View r = list.getChildAt(i - list.getFirstVisiblePosition());
            if (text(r).contains(s)) {
                return r;
            }
        }
        throw new AssertionError("no row with " + s);
    }

    private void openDetail(String name) {
        View r = row(name);
        ListView list = list();
        int pos = list.getPositionForView(r);
        list.performItemClick(r, pos, pos);
        app.advance(400);
    }

    private void waitDetail(final String name) {
        app.waitFor("detail of " + name, new Callable<Boolean>() {
            public Boolean call() {
                TextView v = (TextView) top().findViewById(R.id.value_name);
                return v != null && v.getText().toString().equals(name) && top().findViewById(R.id.relContingut).getAlpha() > 0;
            }
        });
        app.advance(600);
    }

    private void waitCount(final int n) {
        app.waitFor(n + " rows", new Callable<Boolean>() {
            public Boolean call() {
                return list().getCount() == n;
            }
        });
    }

    private void waitText(final View v, final String s) {
        app.waitFor(s, new Callable<Boolean>() {
            public Boolean call() {
                return text(v).contains(s);
            }
        });
    }

    private void waitToast(final String s) {
        app.waitFor("toast " + s, new Callable<Boolean>() {
            public Boolean call() {
                return s.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private void giveReason(String reason) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.value_user)).setText(reason);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    private void answer(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) d).getButton(which).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
        }
        app.advance(400);
    }

    private void scrollToEnd() {
        ListView list = list();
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

    private String clipboard() {
        ClipboardManager cm = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The service's answer (body of a success or of an error) to a GET as the signed-in user. */
    private String serviceGet(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(service.baseUrl() + "index.php/api/v4/" + path).openConnection();
        c.setRequestProperty("Authorization", auth);
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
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

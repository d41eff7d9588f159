package com.brilazo.tpm;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilazo.tpm.Items.Item_Password;
import com.brilazo.tpm.Items.Item_Project;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Method;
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

/** J14-J22: project lists, search, detail, archive, security, edit, delete, new, tree. */
@RunWith(RobolectricTestRunner.class)
public class ProjectJobsTest {

    StandInService service;
    AppDriver app;

    @Before
    public void startService() throws Exception {
        service = StandInService.start(0);
    }

    @After
    public void stopService() {
        service.stop();
    }

    // ---- jobs ----

    @Test
    public void j14ListsFromTheMenuStarAndOpen() throws Exception {
        signIn("user", "user123");
        menu(R.id.btn_activeprojects);
        waitCount(12);
        assertTrue(text(top()).contains("Active Projects"));
        tapIn(row("Infrastructure"), R.id.btn_fav);
        app.settle();
        assertTrue(serviceGet("projects/favorite.json", "user").contains("Infrastructure"));

        menu(R.id.btn_favoriteprojects);
        waitCount(3);
        assertTrue(text(top()).contains("Favorite Projects"));
        menu(R.id.btn_archivedprojects);
        waitCount(1);
        assertTrue(text(top()).contains("Archived Projects"));
        open("Legacy systems");
        waitDetail("Legacy systems");
    }

    @Test
    public void j15SearchFromTheListHeader() {
        signIn("user", "user123");
        menu(R.id.btn_activeprojects);
        waitCount(12);
        tapIn(top(), R.id.buscarHeader);
        search("nothing-like-this");
        waitText("No projects found");
        search("shop");
        waitCount(1);
        open("Shop");
        waitDetail("Shop");
    }

    @Test
    public void j16DetailInfoTagsRowsAndStar() throws Exception {
        signIn("user", "user123");
        menu(R.id.btn_activeprojects);
        waitCount(12);
        open("Staging");
        waitDetail("Staging");
        String shown = text(top());
        assertTrue(shown, shown.contains("staging\ntest") && shown.contains("Iris Tech") && shown.contains("Staging web SSH"));

        tapIn(detailRow("Staging DB"), R.id.rel_btn_show);
        waitText("St4ge-DB");
        tapIn(detailRow("Staging web SSH"), R.id.copy_password);
        waitToast("Text Copied to Clipboard");
        assertEquals("St4ge-W3b", clipboard());
        tapIn(detailRow("Staging DB"), R.id.btn_fav);
        tapIn(top(), R.id.btn_fav);
        app.settle();
        assertTrue(serviceGet("passwords/favorite.json", "user").contains("Staging DB"));
        assertTrue(serviceGet("projects/favorite.json", "user").contains("Staging"));

        detailRow("Staging DB").performClick();
        app.waitFor("password detail", new Callable<Boolean>() {
            public Boolean call() {
                return topFragment() instanceof Fragment_DetallPassword && text(top()).contains("Staging DB");
            }
        });
    }

    @Test
    public void j17ArchiveThenUnarchive() throws Exception {
        signIn("manager", "manager123");
        menu(R.id.btn_activeprojects);
        waitCount(14);
        open("Office");
        waitDetail("Office");
        confirm(R.id.btn_archived, "Archive Project?");
        waitToast("Project Archived");
        assertButtons("archive security");
        assertTrue(serviceGet("projects/3.json", "manager").contains("\"archived\":\"true\""));

        confirm(R.id.btn_archived, "Unarchive Project?");
        waitToast("Project Unarchived");
        assertButtons("add archive delete edit security");
        assertTrue(serviceGet("projects/3.json", "manager").contains("\"archived\":\"false\""));
    }

    @Test
    public void j18SecurityListFromAFavouriteSubProject() {
        signIn("user", "user123");
        menu(R.id.btn_favoriteprojects);
        waitCount(2);
        open("Shop");
        waitDetail("Shop");
        tapIn(top(), R.id.btn_security);
        app.waitFor("security rows", new Callable<Boolean>() {
            public Boolean call() {
                return topFragment() instanceof Fragment_Security && list().getCount() == 5
                        && text(top()).contains("Shop\nIn: Customer sites\n");
            }
        });
        String shown = text(top());
        assertTrue(shown, shown.contains("Marc Manager\nProject Manager\nProject Permission\nRead / add passwords\n"
                + "Granted via\nParent project: Web"));
    }

    @Test
    public void j19EditShowsInDetailAndLists() throws Exception {
        signIn("user", "user123");
        tapIn(row("CDN account"), R.id.project_name);
        waitDetail("Web");
        tapIn(top(), R.id.btn_edit);
        EditText name = (EditText) top().findViewById(R.id.value_name);
        assertEquals("Web", name.getText().toString());
        name.setText("Web sites");
        ((EditText) top().findViewById(R.id.value_notas)).setText("Sites we host.");
        EditText tags = (EditText) top().findViewById(R.id.value_tags);
        tags.requestFocus();
        tags.setText("hosting");
        name.requestFocus();
        tapIn(top(), R.id.btn_save);
        waitDetail("Web sites");
        String shown = text(top());
        assertTrue(shown, shown.contains("Sites we host.") && shown.contains("hosting"));
        assertTrue(serviceGet("projects/2.json", "user").contains("Web sites"));

        back();
        app.waitFor("password list", new Callable<Boolean>() {
            public Boolean call() {
                return topFragment() instanceof Fragment_ActivePassword;
            }
        });
        assertTrue(text(row("CDN account")).contains("Web sites"));
        assertTrue(text(row("Accounting software")).contains("Finance"));
        menu(R.id.btn_activeprojects);
        waitCount(12);
        assertTrue(text(row("Web sites")).contains("hosting"));
    }

    @Test
    public void j20DeleteBackToActiveProjects() throws Exception {
        signIn("manager", "manager123");
        menu(R.id.btn_activeprojects);
        waitCount(14);
        open("Office");
        waitDetail("Office");
        confirm(R.id.btn_eliminar, "Delete Project?");
        waitToast("Project Deleted");
        waitCount(12);
        assertTrue(topFragment() instanceof Fragment_ActiveProject);
        assertTrue(text(top()).contains("Active Projects"));
        assertFalse(serviceGet("projects.json", "manager").contains("Office"));
    }

    @Test
    public void j21NewRootFromMenuThenSubProjectFromPlus() throws Exception {
        Constantes.items_project = null; // a fresh start: no project list loaded yet
        signIn("manager", "manager123");
        menu(R.id.btn_newProject);
        assertTrue(text(top()).contains("New Root Project"));
        ((EditText) top().findViewById(R.id.value_name)).setText("Vendors");
        tapIn(top(), R.id.btn_save);
        waitDetail("Vendors");
        assertEquals(0, Constantes.item_detall_project.getParent_id());
        tapIn(top(), R.id.btn_fav);
        app.settle();
        assertTrue(serviceGet("projects/favorite.json", "manager").contains("Vendors"));

        menu(R.id.btn_activeprojects);
        waitCount(15);
        open("Office");
        waitDetail("Office");
        tapIn(top(), R.id.btn_addnew);
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_newsubproject).performClick();
        app.advance(400);
        assertTrue(text(top()).contains("New Project"));
        ((EditText) top().findViewById(R.id.value_name)).setText("Hardware");
        tapIn(top(), R.id.btn_save);
        waitDetail("Hardware");
        assertEquals(3, Constantes.item_detall_project.getParent_id());
        app.settle();
        tapIn(top(), R.id.btn_fav);
        back();
        back();
        back();
        waitCount(16);
        assertEquals("true", ((Item_Project) list().getItemAtPosition(list().getPositionForView(row("Hardware")))).getFavorite());
        assertEquals("false", ((Item_Project) list().getItemAtPosition(0)).getFavorite());
    }

    @Test
    public void j22TreeExpandOpenAndRefresh() throws Exception {
        signIn("manager", "manager123");
        menu(R.id.btn_projectstree);
        waitText("Infrastructure");
        View infra = node(inflateRoot(), "Infrastructure");
        tapIn(infra, R.id.arrow);
        app.waitFor("children of Infrastructure", new Callable<Boolean>() {
            public Boolean call() {
                return text(node(inflateRoot(), "Infrastructure")).contains("Servers\n");
            }
        });
        node((ViewGroup) infra.findViewById(R.id.inflateSubItems), "Servers").performClick();
        waitDetail("Servers");
        back();
        app.waitFor("tree again", new Callable<Boolean>() {
            public Boolean call() {
                return top().findViewById(R.id.btn_refresh).hasOnClickListeners();
            }
        });
        serviceCall("POST", "projects.json", "manager", "{\"name\":\"Vendors\",\"parent_id\":0}");
        tapIn(top(), R.id.btn_refresh);
        waitText("Vendors");
    }

    // ---- rules ----

    @Test
    public void detailButtonsFollowThePermission() {
        signIn("user", "user123");
        menu(R.id.btn_activeprojects);
        waitCount(12);
        open("Office");
        waitDetail("Office");
        assertButtons("");
        back();
        open("Staging");
        waitDetail("Staging");
        assertButtons("add");
        back();
        open("Web");
        waitDetail("Web");
        assertButtons("add archive delete edit security");
    }

    @Test
    public void unarchivedProjectStaysUnarchivedOnRedrawAndNextTap() {
        signIn("manager", "manager123");
        menu(R.id.btn_archivedprojects);
        waitCount(1);
        open("Legacy systems");
        waitDetail("Legacy systems");
        assertButtons("archive security");
        confirm(R.id.btn_archived, "Unarchive Project?");
        waitToast("Project Unarchived");
        tapIn(top(), R.id.btn_security);
        back();
        waitDetail("Legacy systems");
        assertButtons("add archive delete edit security");
        confirm(R.id.btn_archived, "Archive Project?");
    }

    @Test
    public void lockedRowAsksForAReasonTitledWithThatRow() {
        signIn("user", "user123");
        menu(R.id.btn_activeprojects);
        waitCount(12);
        open("Shop");
        waitDetail("Shop");
        detailRow("Shop database").performClick();
        app.advance(400);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Shop database", ((TextView) dialog.findViewById(R.id.titulo_password)).getText().toString());
    }

    @Test
    public void treeFetchesChildrenOnceAndGoesDeeper() {
        signIn("user", "user123");
        menu(R.id.btn_projectstree);
        waitText("Infrastructure");
        final View infra = node(inflateRoot(), "Infrastructure");
        final ViewGroup children = (ViewGroup) infra.findViewById(R.id.inflateSubItems);
        tapIn(infra, R.id.arrow);
        app.waitFor("two children", new Callable<Boolean>() {
            public Boolean call() {
                return children.getChildCount() == 2;
            }
        });
        tapIn(infra, R.id.arrow);
        assertEquals(View.GONE, children.getVisibility());
        tapIn(infra, R.id.arrow);
        app.settle();
        assertEquals(View.VISIBLE, children.getVisibility());
        assertEquals(2, children.getChildCount());

        final View servers = node(children, "Servers");
        assertEquals(View.INVISIBLE, node(children, "Network").findViewById(R.id.arrow).getVisibility());
        tapIn(servers, R.id.arrow);
        app.waitFor("grandchildren", new Callable<Boolean>() {
            public Boolean call() {
                return text(servers).contains("Production\n") && text(servers).contains("Staging\n");
            }
        });
    }

    @Test
    public void pagingStopsAtTheFirstEmptyPage() throws Exception {
        for (int i = 1; i <= 10; i++) {
            serviceCall("POST", "projects.json", "admin", "{\"name\":\"Extra project " + i + "\",\"parent_id\":0}");
        }
        for (int i = 1; i <= 20; i++) {
            serviceCall("POST", "passwords.json", "admin", "{\"name\":\"Extra password " + i + "\",\"project_id\":8}");
        }
        signIn("admin", "admin123");
        menu(R.id.btn_activeprojects);
        waitCount(20);
        scrollListToEnd();
        waitCount(24);
        scrollListToEnd();
        final Fragment_ActiveProject projects = (Fragment_ActiveProject) topFragment();
        app.waitFor("last project page", new Callable<Boolean>() {
            public Boolean call() {
                return projects.lastPage;
            }
        });
        scrollListToEnd();
        assertEquals(3, projects.page);
        assertEquals(24, list().getCount());

        open("Staging");
        waitDetail("Staging");
        final ViewGroup rows = (ViewGroup) top().findViewById(R.id.linearInflate);
        assertEquals(20, Constantes.items_password_project.size());
        scrollDetailToEnd();
        app.waitFor("22 rows", new Callable<Boolean>() {
            public Boolean call() {
                return Constantes.items_password_project.size() == 22 && text(rows).contains("Staging web SSH");
            }
        });
        final Fragment_DetallProject detail = (Fragment_DetallProject) topFragment();
        scrollDetailToEnd();
        app.waitFor("last password page", new Callable<Boolean>() {
            public Boolean call() {
                return detail.lastPage;
            }
        });
        scrollDetailToEnd();
        assertEquals(3, detail.page);
    }

    // ---- helpers ----

    private void signIn(String user, String pass) {
        app = AppDriver.launch();
        app.signIn(service.baseUrl(), user, pass);
        app.waitFor("signed in", new Callable<Boolean>() {
            public Boolean call() {
                return app.activity.findViewById(R.id.nameuser) != null && app.shows("Active Passwords");
            }
        });
    }

    private Fragment topFragment() {
        return app.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    private View top() {
        return topFragment().getView();
    }

    private void menu(int id) {
        app.tap(id);
    }

    private void back() {
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.advance(400);
    }

    private void tapIn(View parent, int id) {
        View v = parent.findViewById(id);
        assertTrue("no tap on " + app.activity.getResources().getResourceEntryName(id), v.performClick());
        app.advance(400);
    }

    private void confirm(int button, String message) {
        tapIn(top(), button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.advance(400);
    }

    private void search(String term) {
        EditText field = (EditText) top().findViewById(R.id.value_search);
        field.setText(term);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.advance(400);
    }

    private ListView list() {
        return (ListView) top().findViewById(android.R.id.list);
    }

    /** The list row showing the project or password of that name, scrolled into view. */
    private View row(String name) {
        ListView l = list();
        for (int i = 0; i < l.getCount(); i++) {
            Object item = l.getItemAtPosition(i);
            if (name.equals(item instanceof Item_Project ? ((Item_Project) item).getName() : ((Item_Password) item).getName())) {
                l.setSelection(i);
                app.advance(100);
                return l.getChildAt(i - l.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no row " + name + " in\n" + text(top()));
    }

    private void open(String name) {
        View r = row(name);
        int position = list().getPositionForView(r);
        list().performItemClick(r, position, position);
        app.advance(400);
    }

    private View detailRow(String name) {
        ViewGroup rows = (ViewGroup) top().findViewById(R.id.linearInflate);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = (TextView) rows.getChildAt(i).findViewById(R.id.titulo_password);
            if (title != null && title.getText().toString().equals(name)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no password row " + name + " in\n" + text(top()));
    }

    private ViewGroup inflateRoot() {
        return (ViewGroup) top().findViewById(R.id.inflateroot);
    }

    private View node(ViewGroup parent, String name) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (((TextView) parent.getChildAt(i).findViewById(R.id.node_value)).getText().toString().equals(name)) {
                return parent.getChildAt(i);
            }
        }
        throw new AssertionError("no node " + name + " in\n" + text(parent));
    }

    private void assertButtons(String expected) {
        int[] ids = {R.id.btn_addnew, R.id.btn_archived, R.id.btn_eliminar, R.id.btn_edit, R.id.btn_security};
        String[] names = {"add", "archive", "delete", "edit", "security"};
        String shown = "";
        for (int i = 0; i < ids.length; i++) {
            if (top().findViewById(ids[i]).getVisibility() == View.VISIBLE) {
                shown += (shown.isEmpty() ? "" : " ") + names[i];
            }
        }
        assertEquals(expected, shown);
    }

    private void scrollListToEnd() {
        ListView l = list();
        l.setSelection(l.getCount() - 1);
        app.advance(100);
        shadowOf(l).getOnScrollListener().onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        app.advance(400);
    }

    private void scrollDetailToEnd() throws Exception {
        ScrollView scroll = (ScrollView) top().findViewById(R.id.scrollpasswords);
        app.advance(100);
        scroll.scrollTo(0, scroll.getChildAt(0).getBottom() - scroll.getHeight());
        // On a device the next draw reports the scroll; Robolectric draws nothing.
        Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(scroll.getViewTreeObserver());
        app.advance(400);
    }

    private void waitCount(final int n) {
        app.waitFor(n + " rows", new Callable<Boolean>() {
            public Boolean call() {
                return list() != null && list().getCount() == n;
            }
        });
    }

    private void waitDetail(final String name) {
        app.waitFor("project " + name, new Callable<Boolean>() {
            public Boolean call() {
                return topFragment() instanceof Fragment_DetallProject
                        && ((TextView) top().findViewById(R.id.value_name)).getText().toString().equals(name);
            }
        });
    }

    private void waitText(final String text) {
        app.waitFor(text, new Callable<Boolean>() {
            public Boolean call() {
                return text(top()).contains(text);
            }
        });
    }

    private void waitToast(final String text) {
        app.waitFor("toast " + text, new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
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

    private String serviceGet(String path, String user) throws Exception {
        return serviceCall("GET", path, user, null);
    }

    /** Calls the stand-in directly, as the named user (password: name + "123"). */
    private String serviceCall(String method, String path, String user, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(service.baseUrl() + "index.php/api/v4/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", Credentials.basic(user, user + "123"));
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
}

package com.brilazo.tpm;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilazo.tpm.Items.Item_Password;
import com.brilazo.tpm.webservice.ServiceGenerator;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Password lists, rows, search, detail, favourite, lock, security, delete. */
@RunWith(RobolectricTestRunner.class)
public class PasswordJobsTest {

    @Rule
    public final AppDriver.StandIn standIn = new AppDriver.StandIn();
    AppDriver app;

    @Before
    public void resetState() {
        Constantes.list_reasons = null;
        MainActivity.termSearch = "";
    }

    // ---- jobs ----

    @Test
    public void listsFromTheMenuPageAndShowEmpty() throws Exception {
        app = AppDriver.signedIn(standIn.service, "reader", "reader123");
        int listeners = app.backStackListeners();
        // The reader first sees 20 rows, and scrolling to the end loads the second page for 25 in
        // all.
        assertEquals(20, app.list().getCount());
        scrollToEnd();
        app.waitCount(25);

        app.menu(R.id.btn_favoritepassword);
        app.waitFor("empty favourites", new Callable<Boolean>() {
            public Boolean call() {
                return app.text(app.top()).contains("Favorite Passwords") && app.text(app.top()).contains("No passwords found");
            }
        });
        app.menu(R.id.btn_archivedpasswords);
        app.waitCount(3);
        assertTrue(app.text(app.top()).contains("Archived Passwords"));
        assertTrue(app.text(app.top()).contains("Fax gateway"));
        assertFalse(app.text(app.top()).contains("No passwords found"));
        assertFalse(app.top().findViewById(R.id.avi).isShown());
        assertEquals("a list screen left leaves no back-stack listener", listeners, app.backStackListeners());
    }

    @Test
    public void pageThatFailedLoadsOnTheNextScroll() throws Exception {
        app = AppDriver.signedIn(standIn.service, "user", "user123");
        // The scroll runs under app.failTwice, which ends once the overlay is hidden; a plain
        // scroll afterwards must still load the page, bringing the user's list to 26 rows.
        app.failTwice("failed page", new Callable<Void>() {
            public Void call() {
                scrollToEnd();
                return null;
            }
        }, app.overlayHidden());
        scrollToEnd();
        app.waitCount(26);
    }

    @Test
    public void rowShowCopyStarUrlAndProject() throws Exception {
        app = AppDriver.signedIn(standIn.service, "user", "user123");
        // The reason is given through the detail first; the row's show button is then expected to
        // reveal this locked password's value.
        app.open("Production DB root");
        giveReason("customer call");
        waitDetail("Production DB root");
        app.back();

        View row = app.row("Production DB root");
        app.tapIn(row, R.id.rel_btn_show);
        app.waitText(row, "Pr0d-DB-r00t!");
        // The row is looked up again after each tap, since the list may rebind its views.
        app.tapIn(app.row("Production DB root"), R.id.rel_btn_show);
        assertFalse(app.text(app.row("Production DB root")).contains("Pr0d-DB-r00t!"));

        app.tapIn(app.row("Printer admin"), R.id.copy_password);
        app.waitToast("Text Copied to Clipboard");
        assertEquals("Pr1nter!", app.clipboard());

        app.tapIn(app.row("CDN account"), R.id.btn_fav);
        app.settle();
        // The star is checked at the service, in the user's favourites list.
        assertTrue(AppDriver.serviceCall(standIn.service, "GET", "passwords/favorite.json", "user", null, null).contains("CDN account"));

        app.tapIn(app.row("CDN account"), R.id.relaccess);
        // Tapping the access row starts an activity whose data is the access URL.
        Intent browser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("https://cdn.example.net", browser.getDataString());

        app.tapIn(app.row("CDN account"), R.id.project_name);
        app.waitFor("project Web", new Callable<Boolean>() {
            public Boolean call() {
                TextView name = (TextView) app.top().findViewById(R.id.value_name);
                return name != null && name.getText().toString().equals("Web");
            }
        });
    }

    @Test
    public void searchResultsNoResultsCancelBack() {
        app = AppDriver.signedIn(standIn.service, "user", "user123");
        // buscarHeader opens the search screen, and each later search replaces its results.
        app.tapIn(app.top(), R.id.buscarHeader);
        app.search("shop");
        app.waitCount(3);
        assertTrue(app.text(app.row("Shop admin")).contains("shopadmin"));
        // Cancel clears the results to zero rows while staying on the search screen, so the same
        // term can run again.
        app.tapIn(app.top(), R.id.btn_cancel);
        assertEquals(0, app.list().getCount());
        app.search("shop");
        app.waitCount(3);
        app.search("nothing-like-this");
        app.waitFor("no results", new Callable<Boolean>() {
            public Boolean call() {
                return app.text(app.top()).contains("No passwords found");
            }
        });
        app.search("printer");
        app.waitCount(1);
        app.list().performItemClick(app.list().getChildAt(0), 0, 0);
        waitDetail("Printer admin");
        app.back();
        app.tapIn(app.top(), R.id.btn_back);
        app.advance(400);
        assertEquals(View.VISIBLE, app.view(R.id.frontclickable).getVisibility());
    }

    @Test
    public void sameTermSearchesAgainAfterItFailed() throws Exception {
        app = AppDriver.signedIn(standIn.service, "user", "user123");
        app.tapIn(app.top(), R.id.buscarHeader);
        // The first search for shop fails and shows no results; repeating the identical term must
        // send a new request, not be skipped as unchanged.
        app.failTwice("no results", new Callable<Void>() {
            public Void call() {
                app.search("shop");
                return null;
            }
        }, app.showing("No passwords found"));
        app.search("shop");
        app.waitCount(3);
    }

    @Test
    public void closedSearchScreenIsReleased() throws Exception {
        app = AppDriver.signedIn(standIn.service, "user", "user123");
        // Opening and closing search twice must leave the listener count as before, so each closed
        // search screen removes its listener.
        int listeners = app.backStackListeners();
        app.tapIn(app.top(), R.id.buscarHeader);
        app.back();
        app.tapIn(app.top(), R.id.buscarHeader);
        app.back();
        assertEquals("a closed search leaves no back-stack listener", listeners, app.backStackListeners());
    }

    @Test
    public void detailOfALockedPassword() {
        app = AppDriver.signedIn(standIn.service, "user", "user123");
        app.open("Production DB root");
        giveReason("audit");
        waitDetail("Production DB root");
        View d = app.top();
        String shown = app.text(d);
        // Internal ID is matched together with its value on the next line to pin it to 1.
        for (String s : new String[]{"Production", "https://db1.example.com", "root", "dba@example.com", "Port",
                "5432", "database", "production", "Only for emergencies.", "Internal ID\n1\n", "Iris Tech"}) {
            assertTrue(s + " in\n" + shown, shown.contains(s));
        }
        // The password stays hidden until relPassword is tapped, and a second tap hides it again.
        assertFalse(shown.contains("Pr0d-DB-r00t!"));
        app.tapIn(d, R.id.relPassword);
        assertTrue(app.text(d).contains("Pr0d-DB-r00t!"));
        app.tapIn(d, R.id.relPassword);
        assertFalse(app.text(d).contains("Pr0d-DB-r00t!"));

        app.tapIn(d, R.id.copy_email);
        assertEquals("dba@example.com", app.clipboard());
        app.tapIn(d, R.id.btn_copy);
        // Copy all puts the name, a blank line, then one "Label : value" line per field on the
        // clipboard, custom fields such as Port included.
        assertTrue(app.clipboard(), app.clipboard().startsWith("Production DB root\n\nAccess : https://db1.example.com\nUsername : root\n"));
        assertTrue(app.clipboard().contains("Password : Pr0d-DB-r00t!\n"));
        assertTrue(app.clipboard().contains("Port : 5432\n"));

        // Tapping the notes row toggles between one line and unlimited lines.
        TextView notes = (TextView) d.findViewById(R.id.value_notas);
        app.tapIn(d, R.id.relnotas);
        assertEquals(Integer.MAX_VALUE, notes.getMaxLines());
        app.tapIn(d, R.id.relnotas);
        assertEquals(1, notes.getMaxLines());
    }

    @Test
    public void favouriteOnTheDetail() throws Exception {
        app = AppDriver.signedIn(standIn.service, "admin", "admin123");
        app.tapIn(app.top(), R.id.buscarHeader);
        app.search("staging web");
        app.waitCount(1);
        app.open("Staging web SSH");
        waitDetail("Staging web SSH");
        // The first star tap must leave it out of admin's favourites; after the trip to security
        // the star shows off, and a second tap adds it.
        app.tapIn(app.top(), R.id.btn_fav);
        app.settle();
        assertFalse(AppDriver.serviceCall(standIn.service, "GET", "passwords/favorite.json", "admin", null, null).contains("Staging web SSH"));
        app.tapIn(app.top(), R.id.btn_security);
        app.waitFor("security", new Callable<Boolean>() {
            public Boolean call() {
                return app.topFragment() instanceof Fragment_Security;
            }
        });
        app.back();
        waitDetail("Staging web SSH");
        ImageView star = (ImageView) app.top().findViewById(R.id.btn_fav);
        // The off drawable after returning shows that the toggled state survived the reload of the
        // detail.
        assertEquals(R.drawable.btn_favourites_off, shadowOf(star.getDrawable()).getCreatedFromResId());
        app.tapIn(app.top(), R.id.btn_fav);
        app.settle();
        assertTrue(AppDriver.serviceCall(standIn.service, "GET", "passwords/favorite.json", "admin", null, null).contains("Staging web SSH"));
    }

    @Test
    public void lockThenUnlockWithAReason() throws Exception {
        app = AppDriver.signedIn(standIn.service, "user", "user123");
        app.open("CDN account");
        waitDetail("CDN account");
        app.tapIn(app.top(), R.id.btn_locked);
        answer(DialogInterface.BUTTON_POSITIVE);
        app.waitToast("Password locked");
        // Without a reason, the GET of the locked password answers with text naming
        // X-Unlock-Reason; after unlocking, the same GET returns the password itself.
        assertTrue(AppDriver.serviceCall(standIn.service, "GET", "passwords/13.json", "user", null, null).contains("X-Unlock-Reason"));

        app.tapIn(app.top(), R.id.btn_locked);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Unlocking asks for a reason after the confirmation.
        giveReason("rotation");
        app.waitToast("Password unlocked");
        assertTrue(AppDriver.serviceCall(standIn.service, "GET", "passwords/13.json", "user", null, null).contains("Cdn-Acc0unt"));
    }

    @Test
    public void lockAnsweredWithAPlainNoContent() throws Exception {
        // The same flow with bare 204 answers, so the lock and unlock toasts must not depend on a
        // Content-Length header.
        standIn.service.plainNoContent = true;
        lockThenUnlockWithAReason();
    }

    /** After a visit to its project, the detail asks the reason for this password and its edit sends it. */
    @Test
    public void reasonAfterVisitingTheProjectIsThisPasswords() throws Exception {
        app = AppDriver.signedIn(standIn.service, "user", "user123");
        app.open("CDN account");
        waitDetail("CDN account");
        // A trip to the project and back must not make the reason dialog refer to the project; the
        // edit's dialog must title this password.
        app.tapIn(app.top(), R.id.relproject);
        app.waitText("Web sites we build and host.");
        app.back();
        waitDetail("CDN account");
        app.tapIn(app.top(), R.id.btn_locked);
        answer(DialogInterface.BUTTON_POSITIVE);
        app.waitToast("Password locked");
        app.tapIn(app.top(), R.id.btn_edit);
        assertEquals("CDN account", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titulo_password)).getText().toString());
        giveReason("rotation");
        ((EditText) app.top().findViewById(R.id.value_user)).setText("cdnteam");
        app.tapIn(app.top(), R.id.btn_save);
        app.waitFor("the detail after saving", new Callable<Boolean>() {
            public Boolean call() {
                return app.topFragment() instanceof Fragment_DetallPassword;
            }
        });
        // The stored username, read with a reason, proves that the edit sent with the reason was
        // saved.
        assertTrue(AppDriver.serviceCall(standIn.service, "GET", "passwords/13.json", "user", "check", null).contains("cdnteam"));
    }

    @Test
    public void passwordLockedWhileItsDetailLoadsOpensOnceWithTheStoredReason() throws Exception {
        app = AppDriver.signedIn(standIn.service, "user", "user123");
        app.open("CDN account");
        waitDetail("CDN account");
        app.tapIn(app.top(), R.id.btn_locked);
        answer(DialogInterface.BUTTON_POSITIVE);
        app.waitToast("Password locked");
        app.tapIn(app.top(), R.id.btn_locked);
        answer(DialogInterface.BUTTON_POSITIVE);
        giveReason("rotation");
        app.waitToast("Password unlocked");
        app.back();

        // Another session locks it after the detail has answered, before the security list is asked.
        View row = app.row("CDN account");
        // The row click starts the detail request. The loop polls the HTTP client's running calls,
        // read by reflection from ServiceGenerator.baseClient, for up to 1000 × 10 ms, until the
        // reply is in and only the main looper has to handle it.
        app.list().performItemClick(row, app.list().getPositionForView(row), 0);
        java.lang.reflect.Field client = ServiceGenerator.class.getDeclaredField("baseClient");
        client.setAccessible(true);
        for (int i = 0; i < 1000 && ((OkHttpClient) client.get(null)).dispatcher().runningCallsCount() > 0; i++) {
            Thread.sleep(10); // until the detail's reply waits on the main looper
        }
        // The lock then lands at the service before the app handles that reply, so the app's
        // follow-up requests meet a locked password.
        AppDriver.serviceCall(standIn.service, "PUT", "passwords/13/lock.json", "user", null, null);
        waitDetail("CDN account");
        app.settle();
        // One back-stack entry means the detail was pushed once, not twice, so back returns to the
        // active list.
        assertEquals(1, app.activity.getSupportFragmentManager().getBackStackEntryCount());
        app.back();
        assertTrue(app.topFragment() instanceof Fragment_ActivePassword);
    }

    @Test
    public void securityListOfAPassword() {
        app = AppDriver.signedIn(standIn.service, "user", "user123");
        app.open("CDN account");
        waitDetail("CDN account");
        app.tapIn(app.top(), R.id.btn_security);
        app.waitFor("security rows", new Callable<Boolean>() {
            public Boolean call() {
                return app.list() != null && app.list().getChildCount() > 0;
            }
        });
        assertTrue(app.text(app.top()).contains("CDN account"));
        // rowWith scrolls through the list to find the row, since only laid-out children can be
        // read.
        String nora = app.text(rowWith("Nora User"));
        assertTrue(nora, nora.contains("Normal user\nPassword Permission\nManage\nGranted via\nProject"));
    }

    @Test
    public void securityOfAPasswordLockedMeanwhileAsksAReasonAndShowsOneList() throws Exception {
        app = AppDriver.signedIn(standIn.service, "user", "user123");
        app.open("CDN account");
        waitDetail("CDN account");
        // The lock is made directly at the service, so the app's security request is refused and
        // it must ask for a reason.
        AppDriver.serviceCall(standIn.service, "PUT", "passwords/13/lock.json", "user", null, null);
        app.tapIn(app.top(), R.id.btn_security);
        app.waitFor("reason dialog", new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && d.findViewById(R.id.value_user) != null;
            }
        });
        giveReason("rotation");
        app.waitFor("security rows", new Callable<Boolean>() {
            public Boolean call() {
                return app.list() != null && app.list().getChildCount() > 0;
            }
        });
        app.settle();
        // Replies logged under the getPasswordSecurity tag are counted by code=403: exactly one
        // request is refused, and only one security screen is pushed on top of the detail, giving
        // two entries.
        int refused = 0;
        for (ShadowLog.LogItem reply : ShadowLog.getLogsForTag("getPasswordSecurity")) {
            refused += reply.msg.contains("code=403") ? 1 : 0;
        }
        assertEquals("security requests refused for want of the reason", 1, refused);
        assertEquals(2, app.activity.getSupportFragmentManager().getBackStackEntryCount());
        app.back();
        assertTrue(app.topFragment() instanceof Fragment_DetallPassword);
    }

    @Test
    public void deleteReturnsToTheActiveList() throws Exception {
        app = AppDriver.signedIn(standIn.service, "user", "user123");
        app.open("CDN account");
        waitDetail("CDN account");
        app.tapIn(app.top(), R.id.btn_eliminar);
        answer(DialogInterface.BUTTON_POSITIVE);
        app.waitToast("Password Deleted");
        app.waitFor("active list", new Callable<Boolean>() {
            public Boolean call() {
                // The loaded flag and a count of 20 make the wait match the reloaded first page,
                // not the list shown before the delete.
                return app.topFragment() instanceof Fragment_ActivePassword && ((Fragment_ActivePassword) app.topFragment()).loaded
                        && app.text(app.top()).contains("Active Passwords") && app.list().getCount() == 20;
            }
        });
        assertFalse(AppDriver.serviceCall(standIn.service, "GET", "passwords.json", "user", null, null).contains("CDN account"));
        // The shared items list must not keep the deleted entry either.
        for (Item_Password p : Constantes.items_password) {
            assertFalse(p.getName().equals("CDN account"));
        }
    }

    /** A delete answered with a plain 204 (no Content-Length header) is reported and reloads the list too. */
    @Test
    public void deleteAnsweredWithAPlainNoContent() throws Exception {
        standIn.service.plainNoContent = true;
        deleteReturnsToTheActiveList();
    }

    // ---- rules ----

    @Test
    public void detailButtonsFollowThePermission() throws Exception {
        app = AppDriver.signedIn(standIn.service, "user", "user123");
        int[] all = {R.id.btn_edit, R.id.btn_security, R.id.btn_eliminar, R.id.btn_locked};
        String[] names = {"CDN account", "Load balancer admin", "Printer admin"};
        // Rows follow names and columns follow edit, security, delete, lock. CDN account shows all
        // four, Load balancer admin only edit and security, and Printer admin only security.
        boolean[][] shown = {{true, true, true, true}, {true, true, false, false}, {false, true, false, false}};
        int listeners = app.backStackListeners();
        for (int n = 0; n < names.length; n++) {
            app.open(names[n]);
            waitDetail(names[n]);
            for (int b = 0; b < all.length; b++) {
                assertEquals(names[n] + " button " + b, shown[n][b], app.top().findViewById(all[b]).getVisibility() == View.VISIBLE);
            }
            app.back();
        }
        assertEquals("a closed detail leaves no back-stack listener", listeners, app.backStackListeners());
    }

    @Test
    public void expiryBadgeFollowsTheStatus() {
        app = AppDriver.signedIn(standIn.service, "user", "user123");
        // Scrolling first loads all 26 rows, so names on the second page can be opened too.
        scrollToEnd();
        app.waitCount(26);
        String[] names = {"Web server 1 SSH", "Load balancer admin", "Staging DB", "Backup server"};
        String[] badges = {"Expired", "Expires today", "Will expire soon", null};
        // Expected background colours, equal for Expired and Expires today; the 0 entry goes with
        // no badge and is never compared.
        int[] colours = {0xFFDA283F, 0xFFDA283F, 0xFFF89406, 0};
        for (int n = 0; n < names.length; n++) {
            app.open(names[n]);
            waitDetail(names[n]);
            TextView badge = (TextView) app.top().findViewById(R.id.alert_expired);
            assertEquals(names[n], badges[n] != null, badge.isShown());
            if (badges[n] != null) {
                assertEquals(badges[n], badge.getText().toString());
                assertEquals(colours[n], ((ColorDrawable) badge.getBackground()).getColor());
            }
            app.back();
        }
    }

    @Test
    public void reasonDialogRejectsAnEmptyReasonAndKeepsAGivenOne() {
        app = AppDriver.signedIn(standIn.service, "user", "user123");
        app.open("Production DB root");
        // An empty reason gives the Bad reason toast and no detail; a cancelled dialog below also
        // leaves no detail.
        giveReason("");
        assertEquals("Bad reason", ShadowToast.getTextOfLatestToast());
        app.settle();
        assertTrue(app.top().findViewById(R.id.value_name) == null);

        app.open("Production DB root");
        answer(DialogInterface.BUTTON_NEGATIVE);
        app.settle();
        assertTrue(app.top().findViewById(R.id.value_name) == null);

        // After a reason is accepted, reopening asks no more: the latest dialog is still the one
        // answered here.
        app.open("Production DB root");
        Dialog asked = ShadowDialog.getLatestDialog();
        giveReason("audit");
        waitDetail("Production DB root");
        app.back();
        app.open("Production DB root");
        waitDetail("Production DB root");
        assertTrue(asked == ShadowDialog.getLatestDialog());
    }

    @Test
    public void pagingStopsAtTheFirstEmptyPage() {
        app = AppDriver.signedIn(standIn.service, "user", "user123");
        scrollToEnd();
        app.waitCount(26);
        final Fragment_ActivePassword listed = (Fragment_ActivePassword) app.topFragment();
        // Page 3 comes back empty and sets lastPage; a further scroll must request nothing, so
        // page stays 3 and the count 26.
        scrollToEnd();
        app.waitFor("last page", new Callable<Boolean>() {
            public Boolean call() {
                return listed.lastPage;
            }
        });
        scrollToEnd();
        app.settle();
        assertEquals(3, listed.page);
        assertEquals(26, app.list().getCount());
    }

    @Test
    public void lockedRowOfAProjectOpensThatPassword() throws Exception {
        app = AppDriver.signedIn(standIn.service, "user", "user123");
        // The row's project name leads to the project detail, whose linearInflate holds its
        // password rows; the locked one is found by its text's first line.
        app.tapIn(app.row("Production DB root"), R.id.project_name);
        app.waitFor("project Production with its passwords", new Callable<Boolean>() {
            public Boolean call() {
                View rows = app.top().findViewById(R.id.linearInflate);
                return rows != null && ((ViewGroup) rows).getChildCount() > 0;
            }
        });
        ViewGroup rows = (ViewGroup) app.top().findViewById(R.id.linearInflate);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (app.text(rows.getChildAt(i)).startsWith("Production DB root\n")) {
                rows.getChildAt(i).performClick();
            }
        }
        app.advance(400);
        // The reason dialog must title the password that was clicked; the favourites check then
        // shows that the star went to that password and not to Monitoring dashboard.
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titulo_password);
        assertEquals("Production DB root", title.getText().toString());
        giveReason("incident");
        waitDetail("Production DB root");
        app.tapIn(app.top(), R.id.btn_fav);
        app.settle();
        String favourites = AppDriver.serviceCall(standIn.service, "GET", "passwords/favorite.json", "user", null, null);
        assertTrue(favourites.contains("Production DB root"));
        assertFalse(favourites.contains("Monitoring dashboard"));
    }

    @Test
    public void reasonGoesWithALockedPasswordOpenedFromSearch() throws Exception {
        app = AppDriver.signedIn(standIn.service, "user", "user123");
        app.tapIn(app.top(), R.id.buscarHeader);
        app.search("shop database");
        app.waitCount(1);
        app.list().performItemClick(app.list().getChildAt(0), 0, 0);
        app.advance(400);
        giveReason("customer asked");
        waitDetail("Shop database");
        app.tapIn(app.top(), R.id.btn_security);
        app.waitFor("security rows", new Callable<Boolean>() {
            public Boolean call() {
                return app.list() != null && app.list().getChildCount() > 0;
            }
        });
        app.settle();
        // Three entries: search, detail and security. Back returns to the detail, whose delete
        // must also carry the reason for the service to remove password 17.
        assertEquals(3, app.activity.getSupportFragmentManager().getBackStackEntryCount());
        app.back();
        app.tapIn(app.top(), R.id.btn_eliminar);
        answer(DialogInterface.BUTTON_POSITIVE);
        app.waitToast("Password Deleted");
        assertTrue(AppDriver.serviceCall(standIn.service, "GET", "passwords/17.json", "user", null, null).contains("does not exist"));
    }

    // ---- helpers ----

    private View rowWith(String s) {
        // Selecting each position brings it into view; the child index is the position minus the
        // first visible one, because the ListView holds only visible rows.
        ListView list = app.list();
        for (int i = 0; i < list.getCount(); i++) {
            list.setSelection(i);
            app.advance(100);
            View r = list.getChildAt(i - list.getFirstVisiblePosition());
            if (app.text(r).contains(s)) {
                return r;
            }
        }
        throw new AssertionError("no row with " + s);
    }

    /**
     * Matches the named detail once its content has nonzero alpha, then advances 600 ms so its
     * buttons and later views are in place.
     */
    private void waitDetail(final String name) {
        app.waitFor("detail of " + name, new Callable<Boolean>() {
            public Boolean call() {
                TextView v = (TextView) app.top().findViewById(R.id.value_name);
                return v != null && v.getText().toString().equals(name) && app.top().findViewById(R.id.relContingut).getAlpha() > 0;
            }
        });
        app.advance(600);
    }

    private void giveReason(String reason) {
        // The reason dialog's text field has the id value_user; the positive button sends it.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.value_user)).setText(reason);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    private void answer(int which) {
        // Dialogs here come from both the framework and the support AlertDialog classes, which
        // share no getButton type, so each is cast separately; the 400 ms advance lets the reply's
        // work run.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) d).getButton(which).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
        }
        app.advance(400);
    }

    private void scrollToEnd() {
        // Jumps to the last row, then sends a 200 pixel upward drag through the middle of the list
        // over 2 seconds, so the list also receives a touch-driven scroll and not only the jump.
        ListView list = app.list();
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
}

package com.brilazo.tpm;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilazo.tpm.Items.Item_Project;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Project lists, search, detail, archive, security, edit, delete, new, tree. */
@RunWith(RobolectricTestRunner.class)
public class ProjectJobsTest {

    @Rule
    public final AppDriver.StandIn standIn = new AppDriver.StandIn();
    /**
     * Each test assigns this from AppDriver.signedIn before any helper runs, and every helper
     * reads it, so helpers are only usable after sign-in.
     */
    AppDriver app;

    // ---- jobs ----

    @Test
    public void listsFromTheMenuStarAndOpen() throws Exception {
        app = AppDriver.signedIn(standIn.service, "it", "it123");
        app.tap(R.id.btn_favoriteprojects);
        // For this user the favourites list starts empty, so the empty message is expected before
        // anything is starred.
        app.waitText("No projects found");
        app.tap(R.id.btn_activeprojects);
        app.waitCount(10);
        assertTrue(app.text(app.top()).contains("Active Projects"));
        app.tapIn(app.row("Infrastructure"), R.id.btn_fav);
        // settle runs before the service is queried, so the star request has had time to reach the
        // service.
        app.settle();
        // Reading the favourites from the service shows the star was stored, not only drawn on the
        // row.
        assertTrue(AppDriver.serviceCall(standIn.service, "GET", "projects/favorite.json", "it", null, null).contains("Infrastructure"));

        app.tap(R.id.btn_favoriteprojects);
        app.waitCount(1);
        assertTrue(app.text(app.top()).contains("Favorite Projects"));
        // The empty message from the earlier visit must be gone once the list has a row.
        assertFalse(app.text(app.top()).contains("No projects found"));
        app.tap(R.id.btn_archivedprojects);
        app.waitText("No projects found");
        assertTrue(app.text(app.top()).contains("Archived Projects"));
        app.tap(R.id.btn_favoriteprojects);
        app.waitCount(1);
        app.open("Infrastructure");
        waitDetail("Infrastructure");
    }

    @Test
    public void searchFromTheListHeader() {
        app = AppDriver.signedIn(standIn.service, "user", "user123");
        app.tap(R.id.btn_activeprojects);
        app.waitCount(12);
        app.tapIn(app.top(), R.id.buscarHeader);
        app.search("nothing-like-this");
        app.waitText("No projects found");
        app.search("shop");
        app.waitCount(1);
        app.tapIn(app.top(), R.id.btn_cancel);
        // Cancelling the search must leave the list empty rather than reload the full list of
        // twelve.
        assertEquals(0, app.list().getCount());
        app.search("shop");
        app.waitCount(1);
        app.open("Shop");
        waitDetail("Shop");
    }

    @Test
    public void sameTermSearchesAgainAfterItFailed() throws Exception {
        app = AppDriver.signedIn(standIn.service, "user", "user123");
        app.tap(R.id.btn_activeprojects);
        app.waitCount(12);
        app.tapIn(app.top(), R.id.buscarHeader);
        // failTwice wraps this search and takes the "No projects found" state as its check; the
        // plain search of the same term below must still reach the service and return one row.
        app.failTwice("no results", new Callable<Void>() {
            public Void call() {
                app.search("shop");
                return null;
            }
        }, app.showing("No projects found"));
        app.search("shop");
        app.waitCount(1);
    }

    @Test
    public void detailInfoTagsRowsAndStar() throws Exception {
        app = AppDriver.signedIn(standIn.service, "user", "user123");
        app.tap(R.id.btn_activeprojects);
        app.waitCount(12);
        app.open("Staging");
        waitDetail("Staging");
        String shown = app.text(app.top());
        // The shown text is passed as the assertion message, so a failure prints what the screen
        // held.
        assertTrue(shown, shown.contains("staging\ntest") && shown.contains("Iris Tech") && shown.contains("Staging web SSH"));

        app.tapIn(detailRow("Staging DB"), R.id.rel_btn_show);
        app.waitText("St4ge-DB");
        app.tapIn(detailRow("Staging web SSH"), R.id.copy_password);
        app.waitToast("Text Copied to Clipboard");
        // The clipboard must hold the password itself, not the row title.
        assertEquals("St4ge-W3b", app.clipboard());
        app.tapIn(detailRow("Staging DB"), R.id.btn_fav);
        // Opening the starred row's password detail and coming back checks that the project detail
        // survives the round trip.
        openPasswordRow("Staging DB");
        app.back();
        waitDetail("Staging");
        app.tapIn(app.top(), R.id.btn_fav);
        app.settle();
        assertTrue(AppDriver.serviceCall(standIn.service, "GET", "passwords/favorite.json", "user", null, null).contains("Staging DB"));
        assertTrue(AppDriver.serviceCall(standIn.service, "GET", "projects/favorite.json", "user", null, null).contains("Staging"));
        app.back();
        app.waitCount(12);
        // The row view is turned into an adapter position, so the check reads the Item_Project
        // model behind the row rather than its text.
        assertEquals("true", ((Item_Project) app.list().getItemAtPosition(app.list().getPositionForView(app.row("Staging")))).getFavorite());
        // Servers is expected to read "true" here as well, although this test starred only
        // Staging.
        assertEquals("true", ((Item_Project) app.list().getItemAtPosition(app.list().getPositionForView(app.row("Servers")))).getFavorite());
    }

    @Test
    public void archiveThenUnarchive() throws Exception {
        app = AppDriver.signedIn(standIn.service, "manager", "manager123");
        app.tap(R.id.btn_activeprojects);
        app.waitCount(14);
        app.open("Office");
        waitDetail("Office");
        confirm(R.id.btn_archived, "Archive Project?");
        app.waitToast("Project Archived");
        // Once the project is archived, only the archive button (now used to unarchive) and the
        // security button stay visible.
        assertButtons("archive security");
        // The service stores the archived flag as the string "true", so the match is on the quoted
        // JSON value.
        assertTrue(AppDriver.serviceCall(standIn.service, "GET", "projects/3.json", "manager", null, null).contains("\"archived\":\"true\""));

        // The same button now asks to unarchive, which shows the detail tracks the changed state.
        confirm(R.id.btn_archived, "Unarchive Project?");
        app.waitToast("Project Unarchived");
        assertButtons("add archive delete edit security");
        assertTrue(AppDriver.serviceCall(standIn.service, "GET", "projects/3.json", "manager", null, null).contains("\"archived\":\"false\""));
    }

    @Test
    public void archiveAnsweredWithAPlainNoContent() throws Exception {
        standIn.service.plainNoContent = true;
        archiveThenUnarchive();
    }

    @Test
    public void securityListFromAFavouriteSubProject() {
        app = AppDriver.signedIn(standIn.service, "user", "user123");
        app.tap(R.id.btn_favoriteprojects);
        app.waitCount(2);
        app.open("Shop");
        waitDetail("Shop");
        app.tapIn(app.top(), R.id.btn_security);
        app.waitFor("security rows", new Callable<Boolean>() {
            public Boolean call() {
                // All three conditions must hold together: the security fragment is on top, it has
                // five rows, and its header names Shop and the project it sits in.
                return app.topFragment() instanceof Fragment_Security && app.list().getCount() == 5
                        && app.text(app.top()).contains("Shop\nIn: Customer sites\n");
            }
        });
        String shown = app.text(app.top());
        // The manager's permission is shown as inherited from the parent project Web, not granted
        // on Shop itself.
        assertTrue(shown, shown.contains("Marc Manager\nProject Manager\nProject Permission\nRead / add passwords\n"
                + "Granted via\nParent project: Web"));
    }

    @Test
    public void editShowsInDetailAndLists() throws Exception {
        app = AppDriver.signedIn(standIn.service, "user", "user123");
        // Tapping the project name inside a password row on the start screen opens that password's
        // project detail, here Web.
        app.tapIn(app.row("CDN account"), R.id.project_name);
        waitDetail("Web");
        openPasswordRow("CDN account");
        app.back();
        waitDetail("Web");
        app.tapIn(app.top(), R.id.btn_edit);
        EditText name = (EditText) app.top().findViewById(R.id.value_name);
        assertEquals("Web", name.getText().toString());
        name.setText("Web sites");
        ((EditText) app.top().findViewById(R.id.value_notas)).setText("Sites we host.");
        EditText tags = (EditText) app.top().findViewById(R.id.value_tags);
        // The tags field gains focus before its text is set and loses it when the name field takes
        // focus back, so any focus-change handling runs as it would for a real user.
        tags.requestFocus();
        tags.setText("hosting");
        name.requestFocus();
        app.tapIn(app.top(), R.id.btn_save);
        waitDetail("Web sites");
        String shown = app.text(app.top());
        assertTrue(shown, shown.contains("Sites we host.") && shown.contains("hosting"));
        String stored = AppDriver.serviceCall(standIn.service, "GET", "projects/2.json", "user", null, null);
        // The stored tags keep the two earlier ones and append the new one, so typing in the tags
        // field adds a tag rather than replacing the list.
        assertTrue(stored, stored.contains("Web sites") && stored.contains("\"tags\":\"web,clients,hosting\""));

        app.back();
        app.waitFor("password list", new Callable<Boolean>() {
            public Boolean call() {
                return app.topFragment() instanceof Fragment_ActivePassword;
            }
        });
        // The password list shows the renamed project in rows that belong to it, while a row of
        // another project keeps its own name.
        assertTrue(app.text(app.row("CDN account")).contains("Web sites"));
        assertTrue(app.text(app.row("Accounting software")).contains("Finance"));
        app.tap(R.id.btn_activeprojects);
        app.waitCount(12);
        assertTrue(app.text(app.row("Web sites")).contains("hosting"));
    }

    @Test
    public void failedSaveKeepsTheProjectAndAPlainSuccessCloses() {
        app = AppDriver.signedIn(standIn.service, "user", "user123");
        app.tap(R.id.btn_activeprojects);
        app.waitCount(12);
        app.open("Web");
        waitDetail("Web");
        app.tapIn(app.top(), R.id.btn_edit);
        ((EditText) app.top().findViewById(R.id.value_name)).setText("Web sites");
        String host = Constantes.API_BASE_URL;
        // Pointing the API at a dead host makes the save request fail.
        Constantes.API_BASE_URL = AppDriver.DEAD_HOST;
        app.tapIn(app.top(), R.id.btn_save);
        // The hidden spinner is the sign that the failed request has finished.
        app.waitFor("spinner hidden after the failed save", new Callable<Boolean>() {
            public Boolean call() {
                return app.top().findViewById(R.id.avi).getVisibility() != View.VISIBLE;
            }
        });
        // The real host is put back before any other call, since every later request in this test
        // would otherwise fail as well.
        Constantes.API_BASE_URL = host;
        app.tapIn(app.top(), R.id.btn_cancel);
        // After cancelling, the detail still shows "Web", so the failed save changed nothing that
        // is shown.
        waitDetail("Web");

        // With plainNoContent set, the save must count as a success and close the editor.
        standIn.service.plainNoContent = true;
        app.tapIn(app.top(), R.id.btn_edit);
        ((EditText) app.top().findViewById(R.id.value_name)).setText("Web sites");
        app.tapIn(app.top(), R.id.btn_save);
        waitDetail("Web sites");
    }

    @Test
    public void deleteBackToActiveProjects() throws Exception {
        app = AppDriver.signedIn(standIn.service, "manager", "manager123");
        app.tap(R.id.btn_activeprojects);
        app.waitCount(14);
        app.open("Office");
        waitDetail("Office");
        confirm(R.id.btn_eliminar, "Delete Project?");
        app.waitToast("Project Deleted");
        // After the delete the app returns to the active list, which reloads to twelve rows from
        // fourteen.
        app.waitCount(12);
        assertTrue(app.topFragment() instanceof Fragment_ActiveProject);
        assertTrue(app.text(app.top()).contains("Active Projects"));
        // The service's full project list no longer contains Office, so the delete was stored.
        assertFalse(AppDriver.serviceCall(standIn.service, "GET", "projects.json", "manager", null, null).contains("Office"));
    }

    @Test
    public void deleteAnsweredWithAPlainNoContent() throws Exception {
        standIn.service.plainNoContent = true;
        deleteBackToActiveProjects();
    }

    @Test
    public void newRootFromMenuThenSubProjectFromPlus() throws Exception {
        Constantes.items_project = null; // a fresh start: no project list loaded yet
        app = AppDriver.signedIn(standIn.service, "manager", "manager123");
        app.tap(R.id.btn_newProject);
        assertTrue(app.text(app.top()).contains("New Root Project"));
        ((EditText) app.top().findViewById(R.id.value_name)).setText("Vendors");
        app.tapIn(app.top(), R.id.btn_save);
        waitDetail("Vendors");
        // A project made from the menu is a root, so its parent id is 0.
        assertEquals(0, Constantes.item_detall_project.getParent_id());
        app.tapIn(app.top(), R.id.btn_fav);
        app.settle();
        assertTrue(AppDriver.serviceCall(standIn.service, "GET", "projects/favorite.json", "manager", null, null).contains("Vendors"));

        app.tap(R.id.btn_activeprojects);
        // Vendors adds one row to the manager's fourteen active projects.
        app.waitCount(15);
        app.open("Office");
        waitDetail("Office");
        app.tapIn(app.top(), R.id.btn_addnew);
        // The plus button opens a dialog, and its new-sub-project entry is clicked there directly.
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_newsubproject).performClick();
        // Advancing 400 ms lets the dialog close and the new screen open.
        app.advance(400);
        assertTrue(app.text(app.top()).contains("New Project"));
        ((EditText) app.top().findViewById(R.id.value_name)).setText("Hardware");
        app.tapIn(app.top(), R.id.btn_save);
        waitDetail("Hardware");
        // The parent id 3 is Office's, the same id the archive test reads as projects/3.json.
        assertEquals(3, Constantes.item_detall_project.getParent_id());
        app.settle();
        app.tapIn(app.top(), R.id.btn_fav);
        app.back();
        app.back();
        app.back();
        // Sixteen rows: the original fourteen plus Vendors and Hardware.
        app.waitCount(16);
        assertEquals("true", ((Item_Project) app.list().getItemAtPosition(app.list().getPositionForView(app.row("Hardware")))).getFavorite());
        // The first row must not show as starred, so the star reached only the Hardware row.
        assertEquals("false", ((Item_Project) app.list().getItemAtPosition(0)).getFavorite());
    }

    @Test
    public void treeExpandOpenAndRefresh() throws Exception {
        app = AppDriver.signedIn(standIn.service, "manager", "manager123");
        app.tap(R.id.btn_projectstree);
        app.waitText("Infrastructure");
        View infra = node(inflateRoot(), "Infrastructure");
        app.tapIn(infra, R.id.arrow);
        app.waitFor("children of Infrastructure", new Callable<Boolean>() {
            public Boolean call() {
                // The node is looked up again from the tree root on every poll instead of reusing
                // the view found earlier.
                return app.text(node(inflateRoot(), "Infrastructure")).contains("Servers\n");
            }
        });
        node((ViewGroup) infra.findViewById(R.id.inflateSubItems), "Servers").performClick();
        waitDetail("Servers");
        app.back();
        app.waitFor("tree again", new Callable<Boolean>() {
            public Boolean call() {
                // A click listener on the refresh button is the sign that the tree screen has been
                // set up again after returning.
                return app.top().findViewById(R.id.btn_refresh).hasOnClickListeners();
            }
        });
        // The project is added straight through the service, not the UI, so only the refresh can
        // make it appear.
        AppDriver.serviceCall(standIn.service, "POST", "projects.json", "manager", null, "{\"name\":\"Vendors\",\"parent_id\":0}");
        app.tapIn(app.top(), R.id.btn_refresh);
        app.waitText("Vendors");
    }

    // ---- rules ----

    @Test
    public void detailButtonsFollowThePermission() throws Exception {
        app = AppDriver.signedIn(standIn.service, "user", "user123");
        app.tap(R.id.btn_activeprojects);
        app.waitCount(12);
        // The listener count is taken before any detail opens; the check at the end expects the
        // same number after three details and a list change.
        int listeners = app.backStackListeners();
        app.open("Office");
        waitDetail("Office");
        // This user sees no buttons on Office, only add on Staging, and every button on Web.
        assertButtons("");
        app.back();
        app.open("Staging");
        waitDetail("Staging");
        assertButtons("add");
        app.back();
        app.open("Web");
        waitDetail("Web");
        assertButtons("add archive delete edit security");
        app.back();
        app.tap(R.id.btn_favoriteprojects);
        app.waitCount(2);
        assertEquals("closed details and a list left leave no back-stack listener", listeners, app.backStackListeners());
    }

    @Test
    public void unarchivedProjectStaysUnarchivedOnRedrawAndNextTap() {
        app = AppDriver.signedIn(standIn.service, "manager", "manager123");
        app.tap(R.id.btn_archivedprojects);
        app.waitCount(1);
        app.open("Legacy systems");
        waitDetail("Legacy systems");
        assertButtons("archive security");
        confirm(R.id.btn_archived, "Unarchive Project?");
        app.waitToast("Project Unarchived");
        app.tapIn(app.top(), R.id.btn_security);
        // Opening security and coming back redraws the detail from its stored state.
        app.back();
        waitDetail("Legacy systems");
        assertButtons("add archive delete edit security");
        // The next tap must ask to archive, so the unarchived state outlives the redraw.
        confirm(R.id.btn_archived, "Archive Project?");
    }

    @Test
    public void lockedRowAsksForAReasonTitledWithThatRow() {
        app = AppDriver.signedIn(standIn.service, "user", "user123");
        app.tap(R.id.btn_activeprojects);
        app.waitCount(12);
        app.open("Shop");
        waitDetail("Shop");
        // Clicking a locked password row opens a dialog rather than the password detail.
        detailRow("Shop database").performClick();
        app.advance(400);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Shop database", ((TextView) dialog.findViewById(R.id.titulo_password)).getText().toString());
    }

    @Test
    public void treeFetchesChildrenOnceAndGoesDeeper() {
        app = AppDriver.signedIn(standIn.service, "user", "user123");
        app.tap(R.id.btn_projectstree);
        app.waitText("Infrastructure");
        final View infra = node(inflateRoot(), "Infrastructure");
        final ViewGroup children = (ViewGroup) infra.findViewById(R.id.inflateSubItems);
        app.tapIn(infra, R.id.arrow);
        app.waitFor("two children", new Callable<Boolean>() {
            public Boolean call() {
                return children.getChildCount() == 2;
            }
        });
        app.tapIn(infra, R.id.arrow);
        // A second tap on the arrow collapses the node by hiding its child container.
        assertEquals(View.GONE, children.getVisibility());
        app.tapIn(infra, R.id.arrow);
        app.settle();
        assertEquals(View.VISIBLE, children.getVisibility());
        // Re-expanding still shows two children, so the second expand fetched nothing new and
        // added no duplicate rows.
        assertEquals(2, children.getChildCount());

        final View servers = node(children, "Servers");
        // Network has no children, so its arrow is hidden but still takes up space.
        assertEquals(View.INVISIBLE, node(children, "Network").findViewById(R.id.arrow).getVisibility());
        app.tapIn(servers, R.id.arrow);
        app.waitFor("grandchildren", new Callable<Boolean>() {
            public Boolean call() {
                return app.text(servers).contains("Production\n") && app.text(servers).contains("Staging\n");
            }
        });
    }

    @Test
    public void pagingStopsAtTheFirstEmptyPage() throws Exception {
        for (int i = 1; i <= 10; i++) {
            // Ten extra root projects push the admin's list past one page.
            AppDriver.serviceCall(standIn.service, "POST", "projects.json", "admin", null, "{\"name\":\"Extra project " + i + "\",\"parent_id\":0}");
        }
        for (int i = 1; i <= 20; i++) {
            // Twenty extra passwords on project 8 do the same for the Staging detail.
            AppDriver.serviceCall(standIn.service, "POST", "passwords.json", "admin", null, "{\"name\":\"Extra password " + i + "\",\"project_id\":8}");
        }
        app = AppDriver.signedIn(standIn.service, "admin", "admin123");
        app.tap(R.id.btn_activeprojects);
        app.waitCount(20);
        // The first scroll to the end is wrapped in failTwice with a hidden overlay as its check;
        // the plain scroll below then loads the next page.
        app.failTwice("failed page", new Callable<Void>() {
            public Void call() {
                scrollListToEnd();
                return null;
            }
        }, app.overlayHidden());
        scrollListToEnd();
        // The second page adds four rows to the first twenty.
        app.waitCount(24);
        scrollListToEnd();
        final Fragment_ActiveProject projects = (Fragment_ActiveProject) app.topFragment();
        app.waitFor("last project page", new Callable<Boolean>() {
            public Boolean call() {
                return projects.lastPage;
            }
        });
        // A scroll after lastPage is set must not fetch again, so the page counter stays at 3 and
        // the count at 24.
        scrollListToEnd();
        assertEquals(3, projects.page);
        assertEquals(24, app.list().getCount());

        app.open("Staging");
        waitDetail("Staging");
        final ViewGroup rows = (ViewGroup) app.top().findViewById(R.id.linearInflate);
        // The detail starts with the first page of twenty passwords.
        assertEquals(20, Constantes.items_password_project.size());
        app.failTwice("failed page", new Callable<Void>() {
            public Void call() throws Exception {
                scrollDetailToEnd();
                return null;
            }
        }, app.overlayHidden());
        scrollDetailToEnd();
        app.waitFor("22 rows", new Callable<Boolean>() {
            public Boolean call() {
                // Both the list and the drawn rows must show the second page before the test goes
                // on.
                return Constantes.items_password_project.size() == 22 && app.text(rows).contains("Staging web SSH");
            }
        });
        final Fragment_DetallProject detail = (Fragment_DetallProject) app.topFragment();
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

    private void confirm(int button, String message) {
        // Taps the button, checks that the newest dialog shows the expected message, presses the
        // positive button, then advances 400 ms so the dialog result can be handled.
        app.tapIn(app.top(), button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.advance(400);
    }

    private View detailRow(String name) {
        // Walks the password rows of the detail in order and returns the first whose title matches
        // exactly; rows without a title view are skipped, and no match fails with the screen text.
        ViewGroup rows = (ViewGroup) app.top().findViewById(R.id.linearInflate);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = (TextView) rows.getChildAt(i).findViewById(R.id.titulo_password);
            if (title != null && title.getText().toString().equals(name)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no password row " + name + " in\n" + app.text(app.top()));
    }

    private void openPasswordRow(final String name) {
        // Clicks the row, then waits until the password detail is on top and shows that row's
        // name.
        detailRow(name).performClick();
        app.waitFor("password detail", new Callable<Boolean>() {
            public Boolean call() {
                return app.topFragment() instanceof Fragment_DetallPassword && app.text(app.top()).contains(name);
            }
        });
    }

    private ViewGroup inflateRoot() {
        return (ViewGroup) app.top().findViewById(R.id.inflateroot);
    }

    /**
     * Returns the first direct child whose node text equals the name; it assumes every child has a
     * node_value view.
     */
    private View node(ViewGroup parent, String name) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (((TextView) parent.getChildAt(i).findViewById(R.id.node_value)).getText().toString().equals(name)) {
                return parent.getChildAt(i);
            }
        }
        throw new AssertionError("no node " + name + " in\n" + app.text(parent));
    }

    private void assertButtons(String expected) {
        // The names are added in this fixed order, so expected strings must follow it: with only
        // add and security visible the result is "add security", and with none visible it is "".
        int[] ids = {R.id.btn_addnew, R.id.btn_archived, R.id.btn_eliminar, R.id.btn_edit, R.id.btn_security};
        String[] names = {"add", "archive", "delete", "edit", "security"};
        String shown = "";
        for (int i = 0; i < ids.length; i++) {
            if (app.top().findViewById(ids[i]).getVisibility() == View.VISIBLE) {
                shown += (shown.isEmpty() ? "" : " ") + names[i];
            }
        }
        assertEquals(expected, shown);
    }

    private void scrollListToEnd() {
        ListView l = app.list();
        // Selecting the last row moves the list to its end, and the registered scroll listener is
        // then called directly with SCROLL_STATE_IDLE to signal that scrolling has stopped.
        l.setSelection(l.getCount() - 1);
        app.advance(100);
        shadowOf(l).getOnScrollListener().onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        app.advance(400);
    }

    private void scrollDetailToEnd() throws Exception {
        ScrollView scroll = (ScrollView) app.top().findViewById(R.id.scrollpasswords);
        app.advance(100);
        // The offset is the content's bottom minus the viewport height; with content ending at
        // 2000 and a height of 800 it scrolls to 1200, putting the last row at the bottom edge.
        scroll.scrollTo(0, scroll.getChildAt(0).getBottom() - scroll.getHeight());
        // On a device the next draw reports the scroll; Robolectric draws nothing.
        Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        // dispatchOnScrollChanged is not public, so reflection must make it callable before it is
        // invoked.
        dispatch.setAccessible(true);
        dispatch.invoke(scroll.getViewTreeObserver());
        app.advance(400);
    }

    private void waitDetail(final String name) {
        app.waitFor("project " + name, new Callable<Boolean>() {
            public Boolean call() {
                // Requires both the project detail on top and an exact name match, so waiting for
                // "Web sites" does not pass while the old "Web" is still shown.
                return app.topFragment() instanceof Fragment_DetallProject
                        && ((TextView) app.top().findViewById(R.id.value_name)).getText().toString().equals(name);
            }
        });
    }
}

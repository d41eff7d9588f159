package com.brilazo.tpm;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Side menu, log out, back key, privacy page. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Rule
    public final AppDriver.StandIn standIn = new AppDriver.StandIn();

    @Test
    public void menuOpensFromHeaderAndClosesOnOverlay() {
        AppDriver app = AppDriver.signedIn(standIn.service, "user", "user123");
        app.tap(R.id.menuHeader);
        // frontclickable is the overlay shown while the menu is open; tapping it closes the menu
        // and hides it again.
        assertEquals(View.VISIBLE, app.view(R.id.frontclickable).getVisibility());
        assertEquals("Nora User", ((TextView) app.view(R.id.nameuser)).getText().toString());

        app.tap(R.id.frontclickable);
        assertEquals(View.GONE, app.view(R.id.frontclickable).getVisibility());
    }

    @Test
    public void menuEntriesFollowTheRole() {
        // Reader sees none of the project entries, user sees active projects but no new-project
        // entry, and manager gets new project; each account has its own driver.
        AppDriver reader = AppDriver.signedIn(standIn.service, "reader", "reader123");
        assertEquals(View.GONE, reader.view(R.id.btn_activeprojects).getVisibility());
        assertEquals(View.GONE, reader.view(R.id.btn_favoriteprojects).getVisibility());
        assertEquals(View.GONE, reader.view(R.id.btn_archivedprojects).getVisibility());
        assertEquals(View.GONE, reader.view(R.id.btn_newProject).getVisibility());

        AppDriver user = AppDriver.signedIn(standIn.service, "user", "user123");
        assertEquals(View.VISIBLE, user.view(R.id.btn_activeprojects).getVisibility());
        assertEquals(View.GONE, user.view(R.id.btn_newProject).getVisibility());

        AppDriver manager = AppDriver.signedIn(standIn.service, "manager", "manager123");
        assertEquals(View.VISIBLE, manager.view(R.id.btn_newProject).getVisibility());
    }

    @Test
    public void logOutShowsTheLoginScreen() {
        AppDriver app = AppDriver.signedIn(standIn.service, "user", "user123");
        app.tap(R.id.menuHeader);
        app.tap(R.id.btn_logout);
        // Log out starts MainActivity again rather than popping fragments, so the started intent
        // is built into its own activity to find the login button.
        Intent next = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity login = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The 1100 ms advance lets the new login activity's pending work run before its button is
        // checked.
        app.advance(1100);
        assertTrue(login.findViewById(R.id.btn_login).isShown());
    }

    @Test
    public void backPopsAPushedScreenThenAsksBeforeClosing() {
        AppDriver app = AppDriver.launch();
        app.tap(R.id.textPrivacy);
        assertNotNull(app.activity.findViewById(R.id.webview));

        // The first back pops the pushed privacy screen; only with nothing left to pop does the
        // second back ask before closing.
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.advance(100);
        assertTrue(app.activity.findViewById(R.id.webview) == null);
        assertTrue(app.view(R.id.btn_login).isShown());

        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("Are you sure you want to close the app?", message.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.advance(100);
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void privacyPageLoadsItsUrlAndBackReturns() {
        AppDriver app = AppDriver.launch();
        app.tap(R.id.textPrivacy);
        WebView page = app.view(R.id.webview);
        // The page's last loaded URL is read through its shadow, so no network load is involved.
        assertEquals("http://vendor.example/privacy/", shadowOf(page).getLastLoadedUrl());

        app.tap(R.id.btn_back);
        assertTrue(app.activity.findViewById(R.id.webview) == null);
        // btn_back must both remove the web view and leave the back stack empty.
        assertFalse(app.activity.getSupportFragmentManager().getBackStackEntryCount() > 0);
    }
}

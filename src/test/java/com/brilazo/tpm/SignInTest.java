package com.brilazo.tpm;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubservice.StandInService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Sign in against the stand-in service, its error branches and "remember". */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Rule
    public final AppDriver.StandIn standIn = new AppDriver.StandIn();

    /**
     * Polls through app.waitFor until any toast exists, whatever its text, so it only proves
     * something when no earlier toast is still recorded.
     */
    private void waitForToast(final AppDriver app) {
        app.waitFor("a toast", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
    }

    @Test
    public void goodCredentialsShowActivePasswordsAndMenu() {
        AppDriver app = AppDriver.signedIn(standIn.service, "user", "user123");
        assertEquals("Nora User", ((TextView) app.view(R.id.nameuser)).getText().toString());
        assertTrue(app.shows("Accounting software"));
    }

    @Test
    public void wrongPasswordOrEmptyFieldSaysInvalidLogin() {
        AppDriver app = AppDriver.launch();
        app.signIn(standIn.service.baseUrl(), "user", "wrong");
        waitForToast(app);
        assertEquals("Invalid login", ShadowToast.getTextOfLatestToast());
        assertFalse(app.shows("Active Passwords"));

        ShadowToast.reset();
        // Asserted with no wait, so an empty user name is expected to be refused before any
        // request is made; the reset just above keeps the previous toast from passing this check.
        app.signIn(standIn.service.baseUrl(), "", "user123");
        assertEquals("Invalid login", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableHostSaysInvalidLogin() throws Exception {
        // The address is captured while the server still runs; stopping it then leaves that port
        // with nothing answering.
        String host = standIn.service.baseUrl();
        standIn.service.stop();
        AppDriver app = AppDriver.launch();
        app.signIn(host, "user", "user123");
        waitForToast(app);
        assertEquals("Invalid login", ShadowToast.getTextOfLatestToast());
        // Port 0 lets the system pick a free port, and the fresh service replaces the stopped one
        // held by the rule.
        standIn.service = StandInService.start(0);
    }

    @Test
    public void badHostFormatWhenTheFieldLosesFocus() {
        AppDriver app = AppDriver.launch();
        EditText host = app.view(R.id.editHost);
        host.requestFocus();
        host.setText("not a host");
        // Moving focus to the user field is what makes the host field lose focus and validate its
        // text, and the toast is expected at once.
        app.view(R.id.editUser).requestFocus();
        assertEquals("Invalid host format", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rememberedValuesFillTheNextStart() {
        AppDriver app = AppDriver.launch();
        ((CheckBox) app.view(R.id.checkBoxRemember)).setChecked(true);
        app.signIn(standIn.service.baseUrl(), "user", "user123");
        app.waitForPasswords();

        AppDriver next = AppDriver.launch();
        assertEquals(standIn.service.baseUrl(), ((EditText) next.view(R.id.editHost)).getText().toString());
        assertEquals("user", ((EditText) next.view(R.id.editUser)).getText().toString());
        assertEquals("user123", ((EditText) next.view(R.id.editpass)).getText().toString());
        assertTrue(((CheckBox) next.view(R.id.checkBoxRemember)).isChecked());
    }
}

/*
 * Checks start-up in two steps: a freshly set-up MainActivity still shows the splash, while an
 * activity from AppDriver.launch has the splash gone and shows the login fields, the remember
 * checkbox and the login button.
 */
package com.brilazo.tpm;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The splash, then the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashThenLoginScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relSplash).getVisibility());

        AppDriver app = AppDriver.launch();
        assertEquals(View.GONE, app.view(R.id.relSplash).getVisibility());
        assertTrue(app.view(R.id.editHost).isShown());
        assertTrue(app.view(R.id.editUser).isShown());
        assertTrue(app.view(R.id.editpass).isShown());
        assertTrue(app.view(R.id.checkBoxRemember).isShown());
        assertTrue(app.view(R.id.btn_login).isShown());
    }
}

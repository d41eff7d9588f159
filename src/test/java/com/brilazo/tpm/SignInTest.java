package com.brilazo.tpm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubservice.StandInService;

import static org.junit.Assert.assertTrue;

/** J2: sign in against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    StandInService service;

    @Before
    public void startService() throws Exception {
        service = StandInService.start(0);
    }

    @After
    public void stopService() {
        service.stop();
    }

    @Test
    public void goodCredentialsShowActivePasswords() {
        final AppDriver app = AppDriver.launch();
        app.signIn(service.baseUrl(), "user", "user123");
        app.waitFor("active passwords", new Callable<Boolean>() {
            public Boolean call() {
                return app.shows("Active Passwords") && app.activity.findViewById(R.id.nameuser) != null;
            }
        });
        System.out.println(app.screenText());
        assertTrue(app.shows("Nora User"));
    }
}

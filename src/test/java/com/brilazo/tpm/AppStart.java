package com.brilazo.tpm;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubservice.StandInService;

/**
 * The app's start (not a test; surefire runs it only when named): brings up the stand-in service,
 * runs MainActivity, signs in with -Dstart.user / -Dstart.password (default: the sample user) and
 * prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInService service = StandInService.start(Integer.getInteger("stub.port", 0));
        try {
            MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
            if (first.findViewById(R.id.relSplash).getVisibility() == View.VISIBLE) {
                System.out.println("== Splash shown");
            }
            final AppDriver app = AppDriver.launch();
            System.out.println("== Login screen\n" + app.screenText());
            app.signIn(service.baseUrl(), System.getProperty("start.user", "user"),
                    System.getProperty("start.password", "user123"));
            System.out.println("== Typed host " + service.baseUrl() + " and pressed Login");
            // The wait ends on whichever appears first, a toast or the nameuser view, so the run
            // finishes whether sign-in is refused or accepted.
            app.waitFor("the next screen", new Callable<Boolean>() {
                public Boolean call() {
                    return ShadowToast.getTextOfLatestToast() != null
                            || app.activity.findViewById(R.id.nameuser) != null;
                }
            });
            // Pending main-looper work is let run before the toast and screen text are read, so
            // both reflect the finished outcome.
            app.settle();
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("== Toast: " + ShadowToast.getTextOfLatestToast());
            }
            System.out.println("== Screen reached\n" + app.screenText());
        } finally {
            service.stop();
        }
    }
}

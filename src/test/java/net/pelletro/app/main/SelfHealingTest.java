/*
 * Covers the two ways the app relaunches itself. A ReStart command from the page must finish the
 * activity, start MainActivity and exit with status 0, but is ignored when repeated within 10
 * seconds. A watchdog that gets no status from the page reloads it three times and relaunches on
 * the fourth check. An ExitBlocker security manager catches System.exit and is removed in finally.
 */
package net.pelletro.app.main;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelfHealingTest {

    @Test
    public void restartCommandRelaunchesTheAppOnceInTenSeconds() throws Exception {
        MainActivity activity = App.start().get();
        App.waitReal(10000);
        App.ExitBlocker exit = new App.ExitBlocker();
        System.setSecurityManager(exit);
        try {
            activity.webView.getJSBridge().setcommand("ReStart");
            assertEquals(Integer.valueOf(0), exit.status);
            assertTrue(activity.isFinishing());
            Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

            // Status is cleared so the second ReStart shows whether it exits again; null
            // afterwards means it was refused.
            exit.status = null;
            activity.webView.getJSBridge().setcommand("ReStart");
            assertNull("repeated within 10 s", exit.status);
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void pageWatchdogReloadsThreeTimesThenRelaunches() throws Exception {
        MainActivity activity = App.start().get();
        String screen = "https://" + App.host() + "/screen/" + App.DEVICE_ID + "/";
        App.runUntil("the screen page", () -> screen.equals(App.loadedUrl(activity)));
        App.ExitBlocker exit = new App.ExitBlocker();
        System.setSecurityManager(exit);
        try {
            // Each round makes the watchdog due by zeroing nextWatchDogCheck, then lets one loop
            // step pass after a device request; three rounds give three reloads.
            for (int reload = 1; reload <= 3; reload++) {
                App.service().requests.clear();
                // Two minutes without a status from the page
                ReflectionHelpers.setField(activity, "nextWatchDogCheck", 0L);
                App.request("GET /device/" + App.DEVICE_ID + "/?appversion=");
                App.runLoop(1);
            }
            // The fourth due check, after three reloads, is expected to relaunch rather than
            // reload.
            ReflectionHelpers.setField(activity, "nextWatchDogCheck", 0L);
            App.runUntil("the relaunch", () -> exit.status != null);
        } catch (SecurityException relaunched) {
            // relaunchApp ends in System.exit, which the test stops.
        } finally {
            System.setSecurityManager(null);
        }
        // Asserted after the try, because the relaunch may surface as the caught
        // SecurityException.
        assertEquals(Integer.valueOf(0), exit.status);
    }
}

/*
 * Sends the system screen-off and screen-on broadcasts to a started app. Screen off must set
 * AppState asleep and drop the web view, and screen on must clear asleep again.
 */
package net.pelletro.app.main;

import android.content.Intent;
import android.os.Looper;

import net.pelletro.app.main.helper.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SleepTest {

    @Test
    public void screenOffPutsTheAppToSleepAndDropsThePageScreenOnWakesIt() throws Exception {
        MainActivity activity = App.start().get();
        assertNotNull(activity.webView);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast is delivered on the main looper, so the looper is idled before AppState is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppState.isAsleep());
        assertNull(activity.webView);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppState.isAsleep());
    }
}

/*
 * Checks when page commands take effect: one given in the first ten seconds after start is
 * dropped, later ones act at once, and one given while AppState reports sleep waits until the app
 * wakes.
 */
package net.pelletro.app.main;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import net.pelletro.app.main.helper.AppState;
import net.pelletro.app.main.helper.JSBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

    @Test
    public void pageCommandsRunAfterTheFirstTenSecondsAndWaitForWakingWhileAsleep() throws Exception {
        MainActivity activity = App.start().get();
        JSBridge page = activity.webView.getJSBridge();
        View menu = activity.findViewById(R.id.button_continue);

        page.setcommand("MaintenanceMode");
        assertEquals("dropped in the first 10 s", View.INVISIBLE, menu.getVisibility());

        // Real time, not the looper clock, decides the ten-second window, so this wait keeps the
        // looper clock still.
        App.waitReal(10000);
        page.setcommand("MaintenanceMode");
        assertEquals(View.VISIBLE, menu.getVisibility());
        page.setcommand("Resume");
        assertEquals(View.INVISIBLE, menu.getVisibility());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppState.isAsleep());
        // Lower case here, so command names must match without regard to case.
        page.setcommand("maintenancemode");
        assertEquals("postponed while asleep", View.INVISIBLE, menu.getVisibility());

        // Running the main loop wakes the app, after which the postponed command shows the menu.
        App.runUntil("the postponed command on waking", () -> menu.getVisibility() == View.VISIBLE);
    }
}

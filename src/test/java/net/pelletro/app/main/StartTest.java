/*
 * Checks a plain first start. The web view sits in MainLayout, shows the bundled splash page and
 * never allows mixed content. Every menu control is invisible, one receiver handles both screen on
 * and screen off, and a wakeup alarm aimed at WakeupReceiver is set. APP.START.TIME is stored no
 * earlier than the start.
 */
package net.pelletro.app.main;

import android.content.Intent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import net.pelletro.app.main.helper.ScreenStateBroadcastReceiver;
import net.pelletro.app.main.helper.WakeupReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheSplashPageWithTheMenuHiddenAndPersistsTheStartTime() throws Exception {
        // Taken before the start, so the stored start time must be at least this value.
        long before = System.currentTimeMillis();
        MainActivity activity = App.start().get();

        WebView webView = (WebView) activity.webView.getWebView();
        assertSame(activity.findViewById(R.id.MainLayout), webView.getParent());
        assertEquals("file:///android_asset/splashscreen.htm", shadowOf(webView).getLastLoadedUrl());
        assertEquals("no plain HTTP inside an HTTPS page", WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // Each of these nine menu views must be INVISIBLE, not GONE and not VISIBLE.
        for (int id : new int[]{R.id.button_exit, R.id.button_continue, R.id.buttonshowdeviceid, R.id.button_update,
                R.id.button_test_rfid, R.id.button_toggle_home_app, R.id.button_relaunch, R.id.swtAutoUpgrade, R.id.textView1}) {
            assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
        }

        boolean screenReceiver = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Both actions must sit in one receiver's filter; two receivers with one action each
            // would not pass.
            screenReceiver |= wrapper.broadcastReceiver instanceof ScreenStateBroadcastReceiver
                    && wrapper.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF) && wrapper.intentFilter.hasAction(Intent.ACTION_SCREEN_ON);
        }
        assertTrue("screen on/off receiver registered", screenReceiver);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(activity.getSystemService(android.app.AlarmManager.class)).peekNextScheduledAlarm();
        assertNotNull("wakeup alarm, as the app is not the home app", alarm);
        assertEquals(WakeupReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // The start time is stored as a string of epoch milliseconds, hence parseLong, with 0 as
        // the default when it is absent.
        assertTrue(Long.parseLong(App.preferences().getString("APP.START.TIME", "0")) >= before);
    }
}

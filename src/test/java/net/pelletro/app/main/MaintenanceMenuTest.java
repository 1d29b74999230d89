/*
 * Checks the maintenance menu. Two volume-down presses followed by five volume-up presses open it.
 * Its buttons refresh the device-owner line, set a test RFID and resume. On an older SDK, the
 * home-app toggle reports failure when the app stays the home app.
 */
package net.pelletro.app.main;

import android.app.admin.DevicePolicyManager;
import android.app.role.RoleManager;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import net.pelletro.app.main.helper.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceMenuTest {

    @Test
    public void volumeKeysShowTheMenuWhoseButtonsAct() throws Exception {
        MainActivity activity = App.start().get();
        View menu = activity.findViewById(R.id.button_continue);

        // Three downs then five ups is not the opening sequence, so the menu stays hidden.
        App.pressVolumeKeys(activity, 3, 5);
        assertEquals("one press too many", View.INVISIBLE, menu.getVisibility());

        // Real time and one turn of the main loop pass first, so the wrong presses no longer count
        // toward the sequence that follows.
        App.waitReal(3100);
        App.runLoop(1);
        App.pressVolumeKeys(activity, 2, 5);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertTrue(AppState.isInMaintenanceMode());

        TextView info = activity.findViewById(R.id.textView1);
        assertTrue(info.getText().toString().contains("Device Owner Mode: No"));
        // Device owner is set only in the shadow DevicePolicyManager; the info text changes only
        // once the button below refreshes it.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(DevAdminReceiver.getComponentName(activity));
        activity.findViewById(R.id.buttonshowdeviceid).performClick();
        assertTrue(info.getText().toString().contains("Device Owner Mode: Yes"));

        activity.findViewById(R.id.button_test_rfid).performClick();
        assertEquals("0xC20FB9D6", AppState.getRFID());

        // The continue button is the menu's visible part; clicking it resumes and hides it.
        menu.performClick();
        assertEquals(View.INVISIBLE, menu.getVisibility());
        assertEquals("Resuming operations..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeAppToggleUpToAndroid11SaysWhetherTheAppIsStillTheHomeApp() throws Exception {
        // The app holds the home role before it starts.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_HOME);
        MainActivity activity = App.start().get();
        App.pressVolumeKeys(activity, 2, 5);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to Android 9, so the toggle takes its path for Android 11 and below;
        // the finally restores it for other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            activity.findViewById(R.id.button_toggle_home_app).performClick();
            // The only home activity here is the app's own, so it stays the home app.
            App.waitUntil("the toast", () -> "Failed to remove Display Client from being default-launcher!".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}

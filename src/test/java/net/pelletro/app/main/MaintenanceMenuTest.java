package net.pelletro.app.main;

import android.app.admin.DevicePolicyManager;
import android.view.View;
import android.widget.TextView;

import net.pelletro.app.main.helper.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceMenuTest {

    @Test
    public void volumeKeysShowTheMenuWhoseButtonsAct() throws Exception {
        MainActivity activity = App.start().get();
        View menu = activity.findViewById(R.id.button_continue);

        App.pressVolumeKeys(activity, 3, 5);
        assertEquals("one press too many", View.INVISIBLE, menu.getVisibility());

        App.waitReal(3100);
        App.runLoop(1);
        App.pressVolumeKeys(activity, 2, 5);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertTrue(AppState.isInMaintenanceMode());

        TextView info = activity.findViewById(R.id.textView1);
        assertTrue(info.getText().toString().contains("Device Owner Mode: No"));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(DevAdminReceiver.getComponentName(activity));
        activity.findViewById(R.id.buttonshowdeviceid).performClick();
        assertTrue(info.getText().toString().contains("Device Owner Mode: Yes"));

        activity.findViewById(R.id.button_test_rfid).performClick();
        assertEquals("0xC20FB9D6", AppState.getRFID());

        menu.performClick();
        assertEquals(View.INVISIBLE, menu.getVisibility());
        assertEquals("Resuming operations..", ShadowToast.getTextOfLatestToast());
    }
}

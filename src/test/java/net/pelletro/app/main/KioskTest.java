/*
 * Checks the SetKioskMode command on two device types. On a plain device it asks for the home role
 * through RoleManager. Once the server's reply makes the device QBic, the same command writes two
 * system properties through the QBic API and reboots once.
 */
package net.pelletro.app.main;

import android.app.role.RoleManager;
import android.content.Intent;

import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.QbicApi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KioskTest {

    @Test
    public void setKioskModeAsksForTheHomeRoleOnAPlainDeviceAndSetsProductionModeAndRebootsOnQbic() throws Exception {
        MainActivity activity = App.start().get();
        // Waits out the ten seconds in which commands are dropped.
        App.waitReal(10000);
        activity.webView.getJSBridge().setcommand("SetKioskMode");

        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.getAction());
        assertEquals(RoleManager.ROLE_HOME, request.getStringExtra(Intent.EXTRA_ROLE_NAME));

        QbicApi qbic = new QbicApi();
        try {
            // The next state exchange answers with this body, setting the device type and the
            // command together.
            App.reply("{\"DeviceType\": \"QBic\", \"Command\": \"SetKioskMode\"}");
            App.exchange(10000, "DEVICE-TYPE", "QBic");
            App.runUntil("the reboot", () -> qbic.reboots == 1);

            assertEquals(new JsonPrimitive(5), qbic.properties.get("persist.sys.qbic-boot-cnt-sec"));
            assertEquals(new JsonPrimitive(true), qbic.properties.get("persist.sys.qbic-hide-nav"));
        } finally {
            qbic.stop();
        }
    }
}

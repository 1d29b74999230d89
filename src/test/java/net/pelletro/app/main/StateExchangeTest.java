/*
 * Feeds server replies in JSON, XML and broken JSON to the state exchange and checks what lands in
 * preferences and AppState. A JSON reply sets screen, workgroup, power mode, schedule, time zone,
 * RFID and a command. An XML reply gives the command and device type. A reply that does not parse
 * is applied as an empty state, so earlier values are dropped.
 */
package net.pelletro.app.main;

import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.pelletro.app.main.helper.AppState;
import net.pelletro.app.main.helper.DeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StateExchangeTest {
    /**
     * Open from minute 0 to 1440, the whole day, on all seven days; HashCode 99 is read back from
     * the stored schedule.
     */
    private static final String OPEN_ALL_WEEK = "{\"HashCode\": 99, \"WeekSchedule\": {\"Sunday\": {\"From\": 0, \"To\": 1440},"
            + " \"Monday\": {\"From\": 0, \"To\": 1440}, \"Tuesday\": {\"From\": 0, \"To\": 1440}, \"Wednesday\": {\"From\": 0, \"To\": 1440},"
            + " \"Thursday\": {\"From\": 0, \"To\": 1440}, \"Friday\": {\"From\": 0, \"To\": 1440}, \"Saturday\": {\"From\": 0, \"To\": 1440}}}";

    @Test
    public void jsonReplyIsAppliedAndPersisted() throws Exception {
        App.reply("{\"Screen\": {\"ID\": \"S-7\", \"Name\": \"Lobby\"}, \"WorkgroupID\": 42, \"PowerMode\": \"1\","
                + " \"Schedule\": " + OPEN_ALL_WEEK + ", \"DeviceType\": \"AndroidSDK\", \"Rfid\": true,"
                + " \"TZI\": \"Europe/Amsterdam\", \"Command\": \"MaintenanceMode\"}");
        MainActivity activity = App.exchange(10000, "DEVICE-TYPE", "AndroidSDK");

        assertEquals("S-7", App.preferences().getString("SCREEN-ID", null));
        assertEquals("Lobby", App.preferences().getString("SCREEN-NAME", null));
        // WorkgroupID arrives as the number 42 and is stored as the string "42".
        assertEquals("42", App.preferences().getString("WORKGROUP-ID", null));
        // PowerMode "1" is stored as OpeningHours.
        assertEquals("OpeningHours", App.preferences().getString("POWER-SAVING-MODE", null));
        assertEquals("Europe/Amsterdam", App.preferences().getString("TIME-ZONE", null));
        JsonObject hours = JsonParser.parseString(App.preferences().getString("OPENING-HOURS", "{}")).getAsJsonObject();
        assertEquals(99, hours.get("HashCode").getAsInt());
        assertTrue(AppState.getRfidEnabled());
        // The MaintenanceMode command is expected to leave button_continue visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_continue).getVisibility());

        App.reply("{\"WorkgroupID\": 43, \"TZI\": \"Mars/Olympus\"}");
        App.exchange(0, "WORKGROUP-ID", "43");
        // Mars/Olympus is not a known zone id, so Europe/Amsterdam must stay while the workgroup
        // still changes to 43.
        assertEquals("an unknown zone is not applied", "Europe/Amsterdam", App.preferences().getString("TIME-ZONE", null));
    }

    @Test
    public void xmlReplyGivesTheCommandAndDeviceType() throws Exception {
        // The tags and device type are lower case here; appc_r25 must still map to
        // DeviceType.APPC_R25 and be stored as APPC_R25.
        App.reply("<state><remotecommand>Resume</remotecommand><devicetype>appc_r25</devicetype></state>");
        App.exchange(10000, "DEVICE-TYPE", "APPC_R25");

        assertEquals(DeviceType.APPC_R25, AppState.getDeviceType());
        // The Resume command shows this toast.
        assertEquals("Resuming operations..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replyThatIsNotJsonIsAppliedAsTheEmptyState() throws Exception {
        App.reply("{\"Screen\": {\"ID\": \"S-8\", \"Name\": \"Hall\"}, \"WorkgroupID\": 7, \"Rfid\": true}");
        App.exchange(0, "SCREEN-ID", "S-8");

        // The cut-off JSON does not parse. The exchange then stores an empty SCREEN-ID, workgroup
        // "0" and RFID off instead of keeping S-8, 7 and true.
        App.reply("{\"Screen\": ");
        App.exchange(0, "SCREEN-ID", "");
        assertEquals("0", App.preferences().getString("WORKGROUP-ID", null));
        assertFalse(AppState.getRfidEnabled());
    }
}

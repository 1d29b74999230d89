package net.pelletro.app.main;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.pelletro.app.main.helper.JSBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubs.QbicApi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LedTest {

    private static JSBridge page(String deviceType) throws Exception {
        App.reply("{\"DeviceType\": \"" + deviceType + "\"}");
        return App.exchange(0, "DEVICE-TYPE", deviceType).webView.getJSBridge();
    }

    private static int lastColourBroadcast() {
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals("action.CHANGE_LED_COLOR", last.getAction());
        return last.getIntExtra("color", -1);
    }

    @Test
    public void qbicColoursReachItsApiAndAsleepWithBlueSaverShowsBlue() throws Exception {
        QbicApi qbic = new QbicApi();
        try {
            JSBridge page = page("QBic");
            page.setresourcestatus("0");
            App.runUntil("green on the QBic LEDs", () -> JsonParser.parseString("{\"red\": 0, \"green\": 255, \"blue\": 0}")
                    .equals(qbic.colours.get(QbicApi.LEDS[1])));

            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            shadowOf(Looper.getMainLooper()).idle();
            // Asleep only until the main loop's next run, which wakes the app while the power mode is AlwaysOn.
            App.waitUntil("blue on the QBic LEDs", () -> {
                JsonObject colour = qbic.colours.get(QbicApi.LEDS[0]);
                return colour != null && colour.get("blue").getAsInt() == 180 && colour.get("green").getAsInt() == 0;
            });
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            qbic.stop();
        }
    }

    @Test
    public void appcColoursGoOutAsBroadcastsAndUartFrames() throws Exception {
        page("APPC_R23").setresourcestatus("1");
        assertEquals(0x7FFF0000, lastColourBroadcast());

        page("APPC_R25").setresourcestatus("0");
        assertEquals(0x0100FF00, lastColourBroadcast());

        File root = Files.createTempDirectory("serial").toFile();
        File port = new File(root, "dev/ttyS1");
        port.getParentFile().mkdirs();
        port.createNewFile();
        System.setProperty("serialport.root", root.getPath());
        page("APPC_NEW").setresourcestatus("1");

        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(new byte[]{0x55, (byte) 0xAA});
        for (int i = 0; i < 52; i++) {
            frame.write(new byte[]{(byte) 0xF4, 0x00, 0x66, 0x00});
        }
        frame.write(0x88);
        assertArrayEquals(frame.toByteArray(), Files.readAllBytes(port.toPath()));
    }
}

/*
 * Checks how a resource status set by the page reaches the LEDs on each device type. The server's
 * reply sets DEVICE-TYPE, and the status then goes to the QBic API, out as a CHANGE_LED_COLOR
 * broadcast, as bytes written to a serial port file, or as text lines to a display port. It also
 * checks that the QBic LED list is asked for again after an empty or failed answer without any
 * thread crashing.
 */
package net.pelletro.app.main;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import net.pelletro.app.main.helper.JSBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import stubs.QbicApi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LedTest {

    /**
     * Each call starts a fresh activity, so the bridge returned belongs to the app as set up for
     * that device type.
     */
    private static JSBridge page(String deviceType) throws Exception {
        App.reply("{\"DeviceType\": \"" + deviceType + "\"}");
        return App.exchange(0, "DEVICE-TYPE", deviceType).webView.getJSBridge();
    }

    private static int lastColourBroadcast() {
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the latest broadcast is read, so each check must follow the status that sent it; -1
        // marks a missing colour extra.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals("action.CHANGE_LED_COLOR", last.getAction());
        return last.getIntExtra("color", -1);
    }

    /** How many of this process's file descriptors are open on the file. */
    private static long openDescriptors(File file) throws IOException {
        Path target = file.toPath().toRealPath();
        // /proc/self/fd exists on Linux; each entry is a symbolic link to what that descriptor has
        // open.
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.filter(descriptor -> {
                try {
                    return Files.readSymbolicLink(descriptor).equals(target);
                } catch (IOException gone) {
                    // A descriptor closed during the listing makes readSymbolicLink fail and is
                    // simply not counted.
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void qbicColoursReachItsApiAndAsleepWithBlueSaverShowsBlue() throws Exception {
        QbicApi qbic = new QbicApi();
        try {
            JSBridge page = page("QBic");
            page.setresourcestatus("0");
            // runUntil is needed because the colour reaches the QBic API asynchronously, not
            // within setresourcestatus.
            App.runUntil("green on the QBic LEDs", () -> JsonParser.parseString("{\"red\": 0, \"green\": 255, \"blue\": 0}")
                    .equals(qbic.colours.get(QbicApi.LEDS[1])));

            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            shadowOf(Looper.getMainLooper()).idle();
            // Asleep only until the main loop's next run, which wakes the app while the power mode is AlwaysOn.
            App.waitUntil("blue on the QBic LEDs", () -> {
                JsonObject colour = qbic.colours.get(QbicApi.LEDS[0]);
                // The LED must show blue at 180 with no green, the colour this test expects while
                // asleep.
                return colour != null && colour.get("blue").getAsInt() == 180 && colour.get("green").getAsInt() == 0;
            });
            // Waking again leaves the app awake for the other tests in this class's JVM.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            qbic.stop();
        }
    }

    @Test
    public void appcColoursGoOutAsBroadcastsAndUartFrames() throws Exception {
        page("APPC_R23").setresourcestatus("1");
        // Each device type encodes a status its own way, so the expected ints differ between
        // APPC_R23 and APPC_R25.
        assertEquals(0x7FFF0000, lastColourBroadcast());

        JSBridge appcR25 = page("APPC_R25");
        appcR25.setresourcestatus("0");
        assertEquals(0x0100FF00, lastColourBroadcast());
        appcR25.setresourcestatus("2");
        // Status 2 sends colour 0.
        assertEquals("off", 0, lastColourBroadcast());

        File root = Files.createTempDirectory("serial").toFile();
        File port = new File(root, "dev/ttyS1");
        port.getParentFile().mkdirs();
        port.createNewFile();
        // serialport.root places the device paths the app opens under the temporary folder, so
        // each port is a plain file the test can read.
        System.setProperty("serialport.root", root.getPath());
        page("APPC_NEW").setresourcestatus("1");

        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(new byte[]{0x55, (byte) 0xAA});
        // The frame holds the same four bytes 52 times between its opening and closing bytes.
        for (int i = 0; i < 52; i++) {
            frame.write(new byte[]{(byte) 0xF4, 0x00, 0x66, 0x00});
        }
        frame.write(0x88);
        // The port file must hold exactly this one frame, so the app writes it once and nothing
        // more.
        assertArrayEquals(frame.toByteArray(), Files.readAllBytes(port.toPath()));

        File display = new File(root, "dev/ttyS3");
        // ADisplay writes to ttyS3, a second port file under the same root.
        display.createNewFile();
        page("ADisplay").setresourcestatus("0");
        assertEquals("CLOSE:RED, GREEN, BLUE;\nKEEP:GREEN:00:255;\n", new String(Files.readAllBytes(display.toPath()), StandardCharsets.UTF_8));
        // After the write the port must be closed again, or its descriptor would still show in
        // /proc/self/fd.
        assertEquals("ports left open", 0, openDescriptors(display));
    }

    @Test
    public void qbicLedListIsAskedForAgainAfterAnEmptyOrFailedAnswer() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // An exception on a background thread would not fail the test by itself, so each is
        // collected and asserted empty at the end.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        try {
            AtomicInteger listRequests = new AtomicInteger();
            HttpServer empty = App.emptyQbicApi(listRequests);
            JSBridge page;
            try {
                page = page("QBic");
                // Waits with the main loop stopped until the empty answer has been given.
                App.waitUntil("the LED list asked for", () -> listRequests.get() > 0);
                App.waitReal(500);
            } finally {
                // Zero delay frees the port at once.
                empty.stop(0);
            }
            // Nothing answers on the port now.
            page.setresourcestatus("1");
            // Gives the request to the now silent port a second of real time to fail while the
            // main loop does not run.
            App.waitReal(1000);

            QbicApi qbic = new QbicApi();
            try {
                page.setresourcestatus("0");
                // Green on LEDS[0] shows the list was fetched again from the API that answers now.
                App.runUntil("green on the QBic LEDs", () -> JsonParser.parseString("{\"red\": 0, \"green\": 255, \"blue\": 0}")
                        .equals(qbic.colours.get(QbicApi.LEDS[0])));
            } finally {
                qbic.stop();
            }
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            // Restores the default handler so later tests in this JVM are not affected.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }
}

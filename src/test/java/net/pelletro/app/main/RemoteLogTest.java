/*
 * Checks two uploads to the screen service. Log entries are posted to the device URL with the app
 * version until a reply sets Logging false. A ScreenCapture command from the page must leave a PNG
 * capture in the service folder.
 */
package net.pelletro.app.main;

import net.pelletro.app.main.helper.AppLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RemoteLogTest {
    private static final String DEVICE = "/device/" + App.DEVICE_ID + "/";

    @Test
    public void logEntriesReachTheServiceUntilItTurnsLoggingOff() throws Exception {
        App.start();
        // The start posts a log entry whose JSON carries the message State: Active.
        assertTrue(App.request("POST " + DEVICE + "?appversion=2.2.0").body.contains("{\"Msg\":\"State: Active\""));

        App.reply("{\"Logging\": false}");
        App.exchange(0, "LOGGIN-ENABLED", "0");
        // Requests are cleared once logging is off, so any later device POST could only come from
        // the entry logged below.
        App.service().requests.clear();
        AppLog.Log("not sent");
        App.runLoop(3);
        // The real wait gives any upload time to arrive before the recorded requests are scanned.
        App.waitReal(500);
        for (stubs.ScreenService.Request request : App.service().requests) {
            assertFalse(request.toString(), request.uri.startsWith(DEVICE + "?appversion"));
        }
    }

    @Test
    public void screenCaptureReachesTheService() throws Exception {
        MainActivity activity = App.start().get();
        App.waitReal(10000);
        activity.webView.getJSBridge().setcommand("ScreenCapture");

        File capture = new File(App.folder(), "capture-1.png");
        App.runUntil("the saved capture", capture::exists);
        // 0x89 followed by PNG are the first four bytes of the PNG file signature.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        assertArrayEquals(png, Arrays.copyOf(Files.readAllBytes(capture.toPath()), 4));
    }
}

package net.pelletro.app.main;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;

import stubs.QbicApi;
import stubs.ScreenService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not part of the test run: runs the app for a person to watch (see the README). Starts the stand-ins, points the
 * app at the screen service and runs MainActivity for run.seconds (default 60), a looper second each real second,
 * printing the app's log. The server's replies come from the file "reply" in run.folder (default
 * target/screen-service), which may be edited while it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        App.folder = new File(System.getProperty("run.folder", "target/screen-service")).getAbsoluteFile();
        App.service = new ScreenService(Integer.getInteger("run.port", 8443), App.folder);
        QbicApi qbic = new QbicApi();
        System.out.println("[run] replies: " + new File(App.folder, "reply") + ", device id " + App.DEVICE_ID);
        ShadowLog.stream = System.out;

        App.start();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("run.seconds", 60);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(1000);
        }
        ShadowLog.stream = null;
        App.service.stop();
        qbic.stop();
    }
}

/*
 * Runs a QBic upgrade twice from one activity. The first run is against an API that answers with
 * an empty body, where pressing Upgrade must abort with FAILED_ACCESSING_QBIC_API. The second is
 * against QbicApi, where the APK must end up in the public Downloads folder and the app must exit
 * with status 0 to relaunch.
 */
package net.pelletro.app.main;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import net.pelletro.app.main.helper.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.QbicApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QbicUpgradeTest {

    @Test
    public void qbicInstallsTheDownloadFromThePublicDownloadFolderAndRelaunchesAndAnEmptyAnswerAborts() throws Exception {
        HttpServer empty = App.emptyQbicApi(new AtomicInteger());
        MainActivity activity;
        try {
            // The service folder holds the APK that the recommendation names, so the download step
            // has a file to fetch.
            Files.write(new File(App.folder(), "app-3.0.0.apk").toPath(), new byte[]{1, 2, 3});
            App.reply("{\"DeviceType\": \"QBic\", \"UpgradeRecommendation\": {\"VersionName\": \"3.0.0\", \"Filename\": \"app-3.0.0.apk\"}}");
            activity = App.exchange(0, "DEVICE-TYPE", "QBic");
            App.runUntil("the recommendation", () -> AppState.getUpgradeRecommendation() != null);
            App.pressVolumeKeys(activity, 2, 5);

            activity.findViewById(R.id.button_update).performClick();
            assertEquals("Aborting upgrade - Upgrade failed: FAILED_ACCESSING_QBIC_API", ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopped in finally, so the empty API is gone even when an assertion above fails.
            empty.stop(0);
        }

        QbicApi qbic = new QbicApi();
        App.ExitBlocker exit = new App.ExitBlocker();
        try {
            // The ExitBlocker turns System.exit into a SecurityException and records the status it
            // was given.
            System.setSecurityManager(exit);
            try {
                activity.findViewById(R.id.button_update).performClick();
            } catch (SecurityException relaunched) {
                // relaunchApp ends in System.exit, which the test stops.
            }
            assertEquals(Integer.valueOf(0), exit.status);
            File published = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "app-3.0.0.apk");
            // QbicApi's update_app reports success only where the given file exists, and the
            // published copy is what the test checks.
            assertTrue(published.exists());
        } finally {
            // The security manager is removed in finally, so a failed assertion still leaves
            // System.exit working for later tests.
            System.setSecurityManager(null);
            qbic.stop();
        }
    }
}

/*
 * Exercises the device-owner upgrade flow from the Upgrade button. The server recommends an APK,
 * which the app downloads into its external Downloads folder before opening a PackageInstaller
 * session. A success status sent to that session's receiver shows a toast and deletes the
 * download. A file already in that folder leads to a dialog whose OK moves it to the public
 * Downloads folder, and a file the server lacks aborts. After each outcome the pending upgrade
 * version is null.
 */
package net.pelletro.app.main;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import net.pelletro.app.main.helper.AppState;
import net.pelletro.app.main.helper.net.UpgradeRecommendation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * The content is only ever compared byte for byte after it is copied or moved.
     */
    private static final byte[] APK = "not really an APK".getBytes();

    /**
     * The app's own external Downloads folder, distinct from the public one that the manual path
     * moves files to.
     */
    private static File downloads() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    /** Starts the app as device owner, with the server recommending the given file, and presses Upgrade. */
    private static MainActivity upgrade(String filename) throws Exception {
        // Type IsUpgrade is read back as ChangeInfo.IsUpgrade in the first test.
        App.reply("{\"UpgradeRecommendation\": {\"VersionName\": \"2.3.0\", \"Filename\": \"" + filename + "\", \"Type\": \"IsUpgrade\"}}");
        MainActivity activity = App.start().get();
        // The app is made device owner through the shadow DevicePolicyManager, using its admin
        // receiver's component.
        shadowOf(activity.getSystemService(DevicePolicyManager.class)).setDeviceOwner(DevAdminReceiver.getComponentName(activity));
        // Matching the filename ensures the recommendation held is the one from this reply.
        App.runUntil("the recommendation", () -> AppState.getUpgradeRecommendation() != null
                && filename.equals(AppState.getUpgradeRecommendation().Filename));

        App.pressVolumeKeys(activity, 2, 5);
        activity.findViewById(R.id.button_update).performClick();
        // Idling runs the work posted by the click, such as toasts and dialogs, before the callers
        // check them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void upgradeButtonDownloadsAndInstallsAndSuccessRemovesTheDownload() throws Exception {
        Files.write(new File(App.folder(), "app-2.3.0.apk").toPath(), APK);
        MainActivity activity = upgrade("app-2.3.0.apk");

        // After the device GET with the upgrade query, the downloaded copy must match APK byte for
        // byte.
        App.request("GET /device/" + App.DEVICE_ID + "/?upgrade=app-2.3.0.apk");
        File downloaded = new File(downloads(), "app-2.3.0.apk");
        assertArrayEquals(APK, Files.readAllBytes(downloaded.toPath()));
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        // Exactly one session means the install was begun once.
        assertEquals(1, sessions.size());
        // The version stays pending at 2.3.0 during the install; the same call must return null
        // after success.
        assertEquals("2.3.0", AppState.getUpgradeVersion(true));
        assertEquals(UpgradeRecommendation.ChangeInfo.IsUpgrade, AppState.getUpgradeRecommendation().Type);

        // The installer's answer to the session's status receiver, as the system sends it.
        int sessionId = sessions.get(0).getSessionId();
        // FLAG_NO_CREATE returns only an already registered PendingIntent, so this finds the app's
        // receiver only if it used the session id as request code with this action and package.
        // FLAG_MUTABLE lets send add the status extra.
        PendingIntent statusReceiver = PendingIntent.getBroadcast(activity, sessionId,
                new Intent("net.pelletro.app.main.SESSION_API_PACKAGE_INSTALLED").setPackage(activity.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        statusReceiver.send(activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Install succeeded!", ShadowToast.getTextOfLatestToast());
        // Success must delete the downloaded APK and clear the pending version.
        assertFalse(downloaded.exists());
        assertNull(AppState.getUpgradeVersion(true));
    }

    @Test
    public void fileAlreadyDownloadedTakesTheManualPathAndOkMovesItToDownload() throws Exception {
        downloads().mkdirs();
        Files.write(new File(downloads(), "app-2.3.1.apk").toPath(), APK);
        upgrade("app-2.3.1.apk");

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's message is matched on a fragment of its text.
        assertTrue(((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("already been downloaded"));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // OK moves the file: it must be in the public Downloads folder and gone from the app's own
        // folder.
        File moved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "app-2.3.1.apk");
        assertArrayEquals(APK, Files.readAllBytes(moved.toPath()));
        assertFalse(new File(downloads(), "app-2.3.1.apk").exists());
        assertNull(AppState.getUpgradeVersion(true));
    }

    @Test
    public void failedDownloadAbortsTheUpgrade() throws Exception {
        upgrade("missing.apk");

        // missing.apk is not in the service folder, so the download fails and the upgrade aborts
        // with this toast, leaving no partial file.
        assertEquals("Aborting upgrade - Upgrade was in an invalid state or interrupted!", ShadowToast.getTextOfLatestToast());
        assertNull(AppState.getUpgradeVersion(true));
        assertFalse(new File(downloads(), "missing.apk").exists());
    }
}

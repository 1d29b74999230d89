/*
 * Fetches an upgrade package over HTTP and hands it to the installer in two calls. StartUpgrade
 * downloads the file named by AppState's recommendation into the app-specific Downloads folder and
 * keeps it in upgradeFile. ProcessUpdate then installs that file, so it needs a successful
 * StartUpgrade first. The download runs on a worker thread, but the caller still blocks until it
 * ends. The static helpers empty that folder or move a downloaded file to the shared public
 * Downloads folder.
 */
package net.pelletro.app.main.helper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import net.pelletro.app.main.MainActivity;
import net.pelletro.app.main.helper.net.QbicHandler;
import net.pelletro.app.main.helper.net.UpgradeRecommendation;

/**
 * Downloads the recommended upgrade into the app's own download folder and installs it: on QBic through its API,
 * elsewhere through a PackageInstaller session whose result MainActivity receives.
 */
public class UpgradeTool {
    private static final String LOG_TAG = UpgradeTool.class.getCanonicalName();
    /**
     * Action of the broadcast the installer session reports back with; setPackage in
     * installPackage limits it to this package.
     */
    private static final String ACTION_PACKAGE_INSTALLED = "net.pelletro.app.main.SESSION_API_PACKAGE_INSTALLED";

    /**
     * The app's own folder for downloaded upgrade files, ending in a separator.
     */
    public final String downloadPath = getDownloadFolder(MainActivity.getContext()).getAbsolutePath() + File.separator;

    /**
     * Set only by a successful StartUpgrade and read by ProcessUpdate, so it stays null until
     * then.
     */
    private File upgradeFile = null;

    /**
     * Downloads the pending recommendation's file on a thread that this call joins. False when no upgrade is
     * pending, or when the download failed or was interrupted.
     */
    public boolean StartUpgrade() {
        final UpgradeRecommendation recommendation = AppState.getUpgradeRecommendation();
        // getUpgradeVersion(true) must also be non-null, so a recommendation alone does not start
        // a download.
        if (recommendation == null || AppState.getUpgradeVersion(true) == null) return false;

        final File file = new File(downloadPath + recommendation.Filename);
        // One-element array lets the anonymous Runnable write its result back; join() makes that
        // write visible to this thread.
        final boolean[] downloaded = {false};
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                downloaded[0] = download(AppState.GET_UPGRADE_URL(recommendation.Filename), file);
            }
        });
        try {
            // Running the download on another thread keeps network I/O off the calling thread,
            // which Android rejects on the main thread; join still makes this call block.
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            // An interrupt while waiting returns false without stopping the worker, which may
            // still go on writing the file.
            return false;
        }
        if (downloaded[0]) upgradeFile = file;
        return downloaded[0];
    }

    /**
     * Installs the file that StartUpgrade downloaded. Null when the install goes on, else the failure message.
     */
    public String ProcessUpdate() {
        try {
            if (AppState.getDeviceType() == DeviceType.QBic) {
                // Needs upgradeFile from a successful StartUpgrade.
                QbicHandler.initiateApkUpgrade(upgradeFile.getAbsolutePath());
            } else {
                installPackage(MainActivity.getContext(), upgradeFile);
            }
            // Null means the install was handed off, not that it finished; on the PackageInstaller
            // path the result arrives later as a broadcast.
            return null;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Upgrade failed", e);
            return e.getMessage();
        }
    }

    public static void RemoveUpdates(Context context) {
        File[] files = getDownloadFolder(context).listFiles();
        // listFiles returns null when the folder cannot be listed; nothing is removed then.
        if (files == null) return;

        for (File file : files) {
            // A failed delete is logged and the loop goes on with the next file.
            if (!file.delete()) Log.e(LOG_TAG, "Unable to remove downloaded upgrade " + file);
        }
    }

    public static void MoveUpgradeToPublic() {
        UpgradeRecommendation recommendation = AppState.getUpgradeRecommendation();
        if (recommendation == null) return;

        // Builds an instance only to reach downloadPath, which is resolved through MainActivity's
        // context.
        MoveUpgradeToPublic(new File(new UpgradeTool().downloadPath + recommendation.Filename));
    }

    /**
     * Returns the file in the public Download folder, or null where it does not exist or cannot be moved.
     */
    public static File MoveUpgradeToPublic(File file) {
        if (!file.exists()) return null;

        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The mkdirs result is ignored; a missing folder shows up as a failed rename below.
        folder.mkdirs();
        File publicFile = new File(folder, file.getName());
        // renameTo can fail, for example across file systems; the download then stays in the app
        // folder and null is returned.
        if (!file.renameTo(publicFile)) {
            Log.e(LOG_TAG, "Unable to move " + file + " to " + publicFile);
            return null;
        }
        return publicFile;
    }

    private static File getDownloadFolder(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    private static boolean download(String url, File file) {
        try {
            HttpResponse response = Utils.ByGetMethod(url);
            // Any status but 200 counts as failure, including other 2xx codes; no file is opened
            // then.
            if (response.HttpResponseCode != HttpURLConnection.HTTP_OK) {
                Log.e(LOG_TAG, "Unable to download " + url + ", server returned: " + response.HttpResponseCode);
                return false;
            }
            // copy closes both streams; if it throws, the partly written file is deleted below.
            copy(response.ResponseStream, new FileOutputStream(file));
            return true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Unable to download " + url, e);
            file.delete();
            return false;
        }
    }

    private static void installPackage(Context context, File apk) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // MODE_FULL_INSTALL installs a complete APK rather than a split on top of the installed
        // one.
        int sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));

        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            // Streams the whole APK into the session under its own file name, from offset 0 with
            // its full length declared.
            copy(new FileInputStream(apk), session.openWrite(apk.getName(), 0, apk.length()));

            Intent intent = new Intent(ACTION_PACKAGE_INSTALLED).setPackage(context.getPackageName());
            // sessionId as request code gives each session its own PendingIntent; FLAG_MUTABLE
            // lets the installer add its status extras to the intent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(pendingIntent.getIntentSender());
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at end of stream; read(byte[]) gives 0 only for an empty buffer, so
            // the loop ends on either.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Both streams are closed whether the copy succeeds or throws.
            in.close();
            out.close();
        }
    }
}

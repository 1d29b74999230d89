/*
 * Runs a kiosk-style activity that asks a REST endpoint which screen to show and displays it
 * full-screen in a web view. A self-rescheduling main loop on the UI handler drives the rest, and
 * lifecycle callbacks start and stop it depending on whether the app is the default launcher. Each
 * pass switches the screen on or off by schedule, checks the network, greets the server when no
 * page is loaded, and sends state updates. It also resets the volume-key combination, runs a
 * web-view watchdog, replays commands postponed during sleep and toggles NFC. Commands from the
 * page, the volume-key combination and NFC tags feed into AppState, and a hidden maintenance panel
 * offers upgrade, launcher and relaunch controls. Several timers are static, so they persist
 * across activity instances in the same process.
 */
package net.pelletro.app.main;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.role.RoleManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pelletro.app.main.helper.AppExperienceMode;
import net.pelletro.app.main.helper.AppLog;
import net.pelletro.app.main.helper.AppState;
import net.pelletro.app.main.helper.AppVersion;
import net.pelletro.app.main.helper.DeviceType;
import net.pelletro.app.main.helper.HttpResponse;
import net.pelletro.app.main.helper.JSBridge;
import net.pelletro.app.main.helper.OperatingState;
import net.pelletro.app.main.helper.QcalException;
import net.pelletro.app.main.helper.RemoteCommand;
import net.pelletro.app.main.helper.ScreenCaptureHandler;
import net.pelletro.app.main.helper.ScreenStateBroadcastReceiver;
import net.pelletro.app.main.helper.ScreenStateHandler;
import net.pelletro.app.main.helper.UpgradeTool;
import net.pelletro.app.main.helper.Utils;
import net.pelletro.app.main.helper.led.LedController;
import net.pelletro.app.main.helper.net.Screen;
import net.pelletro.app.main.helper.net.UpgradeRecommendation;
import net.pelletro.app.main.helper.schedule.TimeProximityStatus;
import net.pelletro.app.main.webviews.ChromeWebView;
import net.pelletro.app.main.webviews.IWebView;

/**
 * The static instance is set in onCreate, so getInstance and getContext return the most recently
 * created activity, and dialogs and helpers reach it that way.
 */
public class MainActivity extends AppCompatActivity {

    // State-logic
    private static final int TIME_BETWEEN_NETWORK_STATE_CHECK = 10000;
    /**
     * When no connection is found, the next network check comes after these 5 s instead of the
     * regular 10 s.
     */
    private static final int TIME_BETWEEN_NETWORK_STATE_NO_CONN = 5000;
    /**
     * At most once every 300 s, one of the regular network checks is passed to AppState as a deep
     * check.
     */
    private static final int TIME_BETWEEN_NETWORK_STATE_DEEP = 300000;
    /**
     * State updates go out every 5 minutes while awake; the asleep interval below is 15 s.
     */
    private static final int STATE_UPDATE_INTERVAL_AWAKE = 300000;
    private static final int STATE_UPDATE_INTERVAL_ASLEEP = 15000;

    private static final String LOG_TAG = MainActivity.class.getName();

    /**
     * Fetches in the background the screen this device should show, then loads the returned screen
     * URL. Each call creates a new instance. A non-200 response or an IOException yields null;
     * then nothing is loaded and the main loop greets again.
     */
    private class AsyncInitDeviceGreeting extends AsyncTask<String, Void, String>
    {
        private final String LOG_TAG = AsyncInitDeviceGreeting.class.getCanonicalName();
        private boolean _running = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... sUrl) {
            if (_running) return null;
            _running = true;

            try {
                // Calling online REST API to receive information on which screen this device must display.
                String endPoint = AppState.GET_DEVICE_URL_END_POINT();
                // The version is appended with ? or &. For example, ".../device" becomes
                // ".../device?appversion=2.2.0", and ".../device?id=7" becomes
                // ".../device?id=7&appversion=2.2.0".
                String finalUrl = endPoint + (endPoint.indexOf('?') > -1 ? "&" : "?") + "appversion=" + BuildConfig.VERSION_NAME;
                Log.d(LOG_TAG, "URL: " + finalUrl);
                HttpResponse httpResponse = Utils.ByGetMethod(finalUrl);
                // Only an exact 200 counts. Any other status yields null, so onPostExecute marks
                // the page uninitialized and the main loop greets again after
                // MIN_TIME_BETWEEN_DEVICE_GREETINGS.
                if (httpResponse.HttpResponseCode != 200) return null;
                // The response body is taken as the screen URL and passed through
                // AppState.updateScreenUrl before it is loaded.
                return Utils.ConvertStreamToString(httpResponse.ResponseStream);
            } catch (IOException e) {
                return null;
            } finally {
                _running = false;
            }
        }

        @Override
        protected void onPostExecute(String screenUrl) {
            _running = false;
            // Clearing the flag lets the main loop retry. loadWebView("") had already set it true
            // through the splash screen, so this undoes that.
            if (screenUrl == null) { webViewIsInitialized = false; return; }
            loadWebView(AppState.updateScreenUrl(screenUrl));
            webViewIsInitialized = true;
            // Pulls the next awake state update forward to 5 s from now, so the server hears about
            // the new screen soon rather than up to 5 minutes later.
            nextStateUpdateAwake = System.currentTimeMillis() + 5000;

        }
    }

    /**
     * optimize() runs from the main loop at most this often; destroyWebView also calls it
     * directly.
     */
    private static final int MAX_TIME_BETWEEN_GARBAGE_COLLECTION = 5 * 60 * 1000;
    /**
     * Each watchdog check and each status report from the page moves the deadline this far ahead.
     */
    private static final int ANR_CHECK_FREQUENCY = 2 * 60 * 1000;
    /**
     * Consecutive missed deadlines beyond this count relaunch the app instead of reloading; with
     * 3, the fourth miss in a row relaunches.
     */
    private static final int MAXIMUM_ANR_FAILURES_BEFORE_RELOAD = 3;
    /**
     * Minimum gap between device greeting attempts, enforced through nextDevicegreetingAttempt.
     */
    private static final int MIN_TIME_BETWEEN_DEVICE_GREETINGS = 10000;
    /**
     * Only used multiplied by 6, giving the 30 s window after a resume in which the main loop
     * keeps polling every second.
     */
    private static final int MINIMUM_TIME_BETWEEN_STARTUP = 5000;
    /**
     * Also used as the 10 s start-up block and the 10 s repeat window for remote commands in
     * ExecuteRemoteCommands.
     */
    private static final int TIME_FOR_SHOWING_WELCOME_DIALOG = 10000;

    /**
     * SharedPreferences key holding the previous start time as a decimal string of epoch
     * milliseconds.
     */
    private static final String APP_START_TIME_KEY = "APP.START.TIME";

    /**
     * Start time of the previous launch read back from preferences, or 0 on first launch.
     */
    private long lastAppStartTime = 0;
    private long appStartTime = 0;
    private long nextGcTime = 0;
    /**
     * Time of the last executed remote command. Together with LastRemoteCommand, it drops a
     * repeated restart command within 10 s.
     */
    private long lastCommandTime = 0;
    /**
     * Set only when resuming as default launcher; for 30 s afterwards the main loop polls every
     * second even while asleep.
     */
    private long lastResumed = 0;
    /**
     * Deadline and consecutive-miss counter for the web-view watchdog; a status report from the
     * page resets both.
     */
    private long nextWatchDogCheck = 0;
    private long watchDogErrorsInARow = 0;
    /**
     * Set true by doCreate; onPause and onDestroy skip their work while it is still false.
     */
    public boolean activityCreated;

    /**
     * The connection type last announced by toast, so a connected toast appears only when the type
     * changes.
     */
    private Utils.ConnectionType lastActiveNetworkConnectionStatus = Utils.ConnectionType.Unknown;
    private Utils.ConnectionType connectionState = Utils.ConnectionType.Unknown;
    private boolean isConnected = false;
    /**
     * Per-instance guard so the welcome dialog appears at most once per activity instance.
     */
    private boolean isWelcomeDlgShown = false;

    //region <= Touchbutton menu settings =>
    private static final int TIMEOUT_KEY_INVOKED_MAINTENANCE_MODE = 3000;
    /**
     * The combination needs exactly 2 volume-down and 5 volume-up presses, in any order, before 3
     * s pass without a volume press.
     */
    private static final int VOLUME_DOWN_COUNT = 2;
    private static final int VOLUME_UP_COUNT = 5;
    //endregion <= End touchbutton menu variables =>

    //region <= NFC settings =>
    private NfcAdapter adapter = null;
    //endregion <= End NFC settings =>

    //region <= Layout variables =>
    public IWebView webView = null;
    /**
     * True once a splash or screen page is loaded. Clearing it makes the main loop run a new
     * device greeting.
     */
    private Boolean webViewIsInitialized = false;
    private JSBridge jsBridge = null;
    //endregion <= End layout variables =>

    //region <= Header variables =>
    private static MainActivity instance;
    public static MainActivity getInstance() {
        return instance;
    }
    public static Context getContext() {
        return instance;
    }
    //endregion <= End Header variables =>

    //region <= Permission variables
    private final static NumberFormat DECIMAL_FORMAT = new DecimalFormat("#0.00");
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult recognises the
     * result by the permission names instead.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    //endregion <= End Permission variables =>

    //region <= loop delegate related variables >
    private PendingIntent pendingRfidIntent = null;
    /**
     * Created on the thread that constructs the activity, so the main loop and everything posted
     * to it run on the UI thread.
     */
    private Handler mainTaskHandler = new Handler();
    /**
     * Keeps mainTaskFunction from running nested inside itself.
     */
    private boolean mainTaskHandlerBusy = false;
    /**
     * Tells doResume whether the loop is already scheduled; it is cleared everywhere its callbacks
     * are removed.
     */
    private boolean mainTaskHandlerStarted = false;
    private long nextDevicegreetingAttempt = 0;
    /**
     * A command received while asleep is kept here and replayed by the main loop once awake; a
     * newer postponed command overwrites it.
     */
    private RemoteCommand wakeupCommand = null;
    //endregion <= End Loop delegate settings>

    //region <= Screen settings =>
    private static int SecretVolDownKeyCount = 0;
    private static int SecretVolUpKeyCount = 0;

    private static Object _lastBtnLock = new Object();
    private static long lastBtnClick = 0;
    /**
     * The last remote command run; EnterMaintenanceMode and DoContinue also set it.
     */
    private static RemoteCommand LastRemoteCommand = RemoteCommand.Noop;

    /**
     * Static schedule times in epoch milliseconds for state updates and network checks; 0 means
     * due on the first loop pass.
     */
    private static long nextStateUpdateAwake = 0;
    private static long nextStateUpdateAsleep = 0;
    private static long nextNetworkConnectionStatus = 0;
    private static long nextNetworkConnectionDeepStatus = 0;

    /**
     * 1 means the loop turned the screen on, 0 means off, and -1 means not yet decided, so the
     * first pass always acts.
     */
    private Integer screenState = -1;
    //endregion <= End Screen settings>

    private ScreenStateBroadcastReceiver _screenStateBroadcastReceiver;
    /**
     * Started in doCreate and interrupted in onDestroy.
     */
    private ANRWatchDog anrWatchDog;

    //region <= Fullscreen options
    private void hideSystemUI() {
        // Enables sticky immersive mode.
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide the nav bar and status bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
        // Hiding the bars and ending maintenance mode go together. Every regain of window focus
        // calls this, so it also ends maintenance mode.
        AppState.setMaintenanceMode(false);
    }
    private void showSystemUI() {
        // Shows the system bars by removing all the flags
        // except for the ones that make the content appear under the system bars.
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        // Showing the bars marks maintenance mode, which checkTrustedSettingOn reads to stop
        // polling.
        AppState.setMaintenanceMode(true);
    }
    //endregion <= End Fullscreen options >

    //region <= App Lifecycle methods

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "onCreate()");

        // System info is collected first because doCreate uses AndroidDeviceID as the crash-report
        // user id.
        AppVersion.CollectSystemInfo(getApplicationContext());

        instance = this;
        appStartTime = System.currentTimeMillis();
        nextGcTime = appStartTime + MAX_TIME_BETWEEN_GARBAGE_COLLECTION;
        // Read before the new start time is written below, so the log shows the gap since the
        // previous launch. On first launch the default "0" makes the gap equal to the current
        // epoch time.
        lastAppStartTime = Long.parseLong(getPersistentValue(APP_START_TIME_KEY, "0"));
        activityCreated = false;

        setPersistentValue(APP_START_TIME_KEY, appStartTime + "");
        Log.i(LOG_TAG, "Welcome back, " + (appStartTime - lastAppStartTime) + " msecs since last.");

        // false means doCreate does not call doResume, because the system calls onResume itself
        // afterwards.
        doCreate(false);
    }

    /**
     * isResuming is true only when run through pendingCreateFunction, which then also performs
     * doResume.
     */
    private void doCreate(boolean isResuming)
    {
        activityCreated = true;
        AppState.setOperatingState(OperatingState.Active);
        AppState.RestoreState();

        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Reports saved by a previous run are uploaded at start.
        crashlytics.sendUnsentReports();

        // ANRWatchDog watches the main thread. On a stall the listener records a non-fatal error,
        // schedules a relaunch and closes all activities of the task.
        anrWatchDog = new ANRWatchDog();
        anrWatchDog.setANRListener(new ANRWatchDog.ANRListener(){
            @Override
            public void onAppNotResponding(ANRError error){
                crashlytics.recordException(new QcalException("App has not been responding for 30 secs, in attempts to restart the app.", error));

                AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // An RTC alarm 1 s ahead starts a copy of the current launch intent after
                // finishAffinity has closed the task.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, PendingIntent.getActivity(MainActivity.this, 0, new Intent(getIntent()), PendingIntent.FLAG_IMMUTABLE));
                finishAffinity();

                crashlytics.sendUnsentReports();
            }
        });
        // Only the main thread's stack is included in the reported error.
        anrWatchDog.setReportMainThreadOnly().start();

        setContentView(R.layout.activity_main);

        crashlytics.setUserId(AppVersion.SysState.AndroidDeviceID);

        // An empty string makes loadWebView show the splash screen and start the first watchdog
        // deadline.
        if (webView == null) {
            loadWebView("");
        }
        // The listeners need the views inflated by setContentView, so this runs after it.
        ConfigureButtons();

        // Register broadcaster for when the screen is turned on / off
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        _screenStateBroadcastReceiver = new ScreenStateBroadcastReceiver();
        // This receiver stays registered across onStop; onDestroy unregisters it.
        registerReceiver(_screenStateBroadcastReceiver, filter);

        // When not the default launcher, ScreenStateHandler schedules a wakeup intent with 1000 as
        // its argument.
        if (!AppState.checkAppIsDefaultLauncher(true)) {
            ScreenStateHandler.createWakeupIntent(this, 1000);
        }

        // Ask for external storage permissions
        CheckPermissions(false);

        if (isResuming) doResume();
    }

    /**
     * Writes a string into this activity's private preferences. apply() saves asynchronously, and
     * any exception is only logged, so the caller is not told about a failure.
     */
    public void setPersistentValue(String key, String value) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        try {
            Log.d(LOG_TAG, "Writing '" + key + "' = '" + value + "'");
            settings = getPreferences(MODE_PRIVATE);
            editor = settings.edit();

            synchronized (editor) {
                editor.putString(key, value);
                editor.apply();
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to persist data!", e);
        }
    }

    /**
     * Reads from the same activity-scoped preferences file and returns the default on any
     * exception.
     */
    public final String getPersistentValue(String key, String defaultValue) {
        SharedPreferences settings;
        try {
            Log.d(LOG_TAG, "Getting '" + key + "'..");
            settings = getPreferences(MODE_PRIVATE);
            return settings.getString(key, defaultValue);

        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to read persisted data!", e);
            return defaultValue;
        }
    }

    //endregion <= End App lifecycle methods >

    //region <= Menu methods

    private void ConfigureButtons() {
        Button btn;

        // Every maintenance-panel button is wired once per doCreate; the panel stays invisible
        // until EnterMaintenanceMode shows it.
        btn = findViewById(R.id.button_exit);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoExit();
            }
        });

        btn = findViewById(R.id.button_continue);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoContinue("Resuming operations..");
            }
        });

        // Fills the info text once, so it is ready when the panel opens.
        updateDeviceInfo();

        btn = findViewById(R.id.buttonshowdeviceid);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateDeviceInfo();

                TextView textView = findViewById(R.id.textView1);
                textView.bringToFront();
            }
        });

        btn = findViewById(R.id.button_update);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppState.setUpgradeMode(true);
                DoUpgrade();
            }
        });

        btn = this.findViewById(R.id.button_test_rfid);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Feeds a fixed test tag value into AppState, just as onNewIntent does with a
                // scanned tag.
                AppState.setRFID("0xC20FB9D6");
            }
        });

        btn = this.findViewById(R.id.button_toggle_home_app);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // setKioskMode runs off the UI thread here. Its branch that shows toasts posts
                // itself back to the UI thread.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Works as a toggle: it enables kiosk mode when the app is not the default
                        // launcher and disables it when it is.
                        setKioskMode(!AppState.isDefaultLauncher());
                    }
                });
            }
        });

        btn = this.findViewById(R.id.button_relaunch);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(LOG_TAG, "Button click: reinit");
                relaunchApp("From maintenance screen");
            }
        });

        final Switch swtAutoUpgrade = this.findViewById(R.id.swtAutoUpgrade);
        // The switch starts from the stored auto-upgrade setting.
        swtAutoUpgrade.setChecked(AppState.getAutoUpgrade());
        swtAutoUpgrade.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The setting is stored before the check. On failure, both the switch and the
                // stored value are reverted.
                AppState.setAutoUpgrade(isChecked);
                String resultText = "Full-automatic app upgrade is " + (isChecked ? "enabled" : "disabled");
                if (isChecked) {
                    // CheckPermissions returns null when allowed, otherwise a reason text.
                    String checkMsg = CheckPermissions(true);
                    if (checkMsg != null) {
                        resultText = "Unable to set Auto-Upgrade: " + checkMsg;
                        // Unchecking here fires this listener again with false, which stores false
                        // and shows the disabled toast.
                        swtAutoUpgrade.setChecked(false);
                        AppState.setAutoUpgrade(false);
                    }
                }
                Toast.makeText(MainActivity.this.getApplicationContext(), resultText, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Tries the privileged route first. Only when AppState.setPrivilegedKioskMode returns false is
     * the user sent to a system settings screen.
     */
    private void setKioskMode(boolean enable) {
        if (AppState.setPrivilegedKioskMode(enable)) return;

        // If we could not set kiosk mode automatically, send the user to the settings screen.
        if (enable) {
            sendUsToDefaultAppSettings();
        } else {
            // Above Android 11 (R) the default apps settings screen opens. On R and older,
            // disableHomeAppMode clears the home preference directly.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                startActivity(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));
            } else {
                // It shows toasts, so it runs on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        disableHomeAppMode();
                    }
                });
            }
        }
    }

    /**
     * Picks the settings route by API level. Q and later request the home role through
     * RoleManager, N to P open the default apps settings, and older versions open the home
     * settings.
     */
    private void sendUsToDefaultAppSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = (RoleManager) getSystemService(ROLE_SERVICE);
            Intent roleManagerIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME);
            startActivityForResult(roleManagerIntent, 1234);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                startActivity(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));
            } else {
                Intent defaultLauncherIntent = new Intent(Settings.ACTION_HOME_SETTINGS);
                startActivity(defaultLauncherIntent);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog or settings screen closes, re-enters
        // immersive mode and so ends maintenance mode.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void updateDeviceInfo()
    {
        // Builds the info text for the maintenance panel; the tenant and screen lines are appended
        // only when known.
        String deviceText = "Device-ID:" + AppVersion.SysState.AndroidDeviceID +
                "\nDevice Type: " + AppState.getDeviceType() +
                "\nApp Version: " + BuildConfig.VERSION_NAME +
                "\nDevice Owner Mode: " + (AppState.getIsDeviceOwnerMode() ? "Yes": "No");

        long tenantId = AppState.getWorkgroupID();
        // A tenant ID of 0 or below counts as unknown and is left out.
        if (tenantId > 0) deviceText += "\nTenant ID: " + Long.toString(tenantId);

        Screen screenInfo = AppState.getScreenInfo();
        // The screen line appears only when screen info exists and has an ID.
        if (screenInfo != null && screenInfo.ID != null) deviceText += "\nScreen ID: " + screenInfo.ID + "\nName: " + screenInfo.Name;

        TextView textView = findViewById(R.id.textView1);
        textView.setText(deviceText);
    }

    //endregion <= End Menu methods >

    //region <= Tech support methods =>

    private void optimize() {
        // Logs three memory figures after forcing a GC. The divisions by 1048576 are long
        // divisions, so the MB values are whole numbers before formatting.
        nextGcTime = System.currentTimeMillis() + MAX_TIME_BETWEEN_GARBAGE_COLLECTION;

        Log.d(LOG_TAG, "Running garbage collection..");
        System.gc();

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        double percentAvail = 0;
        double availableMegs = 0;

        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        Runtime runtime = Runtime.getRuntime();

        activityManager.getMemoryInfo(mi);

        // Example: availMem of 1,600,000,000 bytes gives 1525 MB (1525.88 truncated), printed as
        // 1525.00. A totalMem of 0 prints 0% instead of dividing.
        availableMegs = mi.availMem / 1048576L;
        percentAvail = mi.totalMem > 0 ? (double) mi.availMem / (double) mi.totalMem * 100.0 : 0.0;
        Log.d(LOG_TAG, ":GC: Sys memory - Avail mem  : " + DECIMAL_FORMAT.format(availableMegs) + "MB (" + DECIMAL_FORMAT.format(percentAvail) + "%)");

        double heapUsedMegs = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
        // This figure is used heap over the current heap size: 40 MB used of a 64 MB heap logs
        // 62.50.
        percentAvail = (double) (runtime.totalMemory() - runtime.freeMemory()) / (double) runtime.totalMemory() * 100.0;
        Log.d(LOG_TAG, ":GC: App memory - Used Heap  : " + DECIMAL_FORMAT.format(heapUsedMegs) + "MB (" + DECIMAL_FORMAT.format(percentAvail) + "%)");

        // Headroom is measured against maxMemory, the largest size the heap may grow to.
        double heapmaxMegs = runtime.maxMemory() / 1048576L;
        double heapLeftMegs = heapmaxMegs - heapUsedMegs;
        percentAvail = heapmaxMegs > 0 ? (heapLeftMegs / heapmaxMegs) * 100.0 : 0.0;
        Log.d(LOG_TAG, ":GC: App memory - Avail Heap : " + DECIMAL_FORMAT.format(heapLeftMegs) + "MB (" + DECIMAL_FORMAT.format(percentAvail) + "%)");

    }
    //endregion <= End Technical support methods>

    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles only the install-status action registered in onStart.
            if ("net.pelletro.app.main.SESSION_API_PACKAGE_INSTALLED".equals(intent.getAction())) {
                // Status defaults to STATUS_FAILURE when absent. The extras values below only
                // refine the logged code and message; the switch still uses status.
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                int statusCode = status;
                String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                Bundle extras = intent.getExtras();

                if (extras != null) {
                    statusCode = extras.getInt(PackageInstaller.EXTRA_STATUS);
                    message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
                    Log.d(LOG_TAG, "Install Intent: Status " + statusCode + ": " + message);
                } else {
                    Log.d(LOG_TAG, "Install Intent: Status ");
                }
                String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);

                switch (status) {
                    case PackageInstaller.STATUS_SUCCESS:
                        Toast.makeText(context, "Install succeeded!", Toast.LENGTH_SHORT).show();
                        // After a successful install, downloaded update files are removed and
                        // upgrade mode ends.
                        UpgradeTool.RemoveUpdates(context);
                        AppState.setUpgradeMode(false);
                        break;
                    case PackageInstaller.STATUS_PENDING_USER_ACTION:
                        // The confirmation activity is launched only when it resolves to the
                        // package installer's InstallStart or PackageInstallerActivity; any other
                        // target is ignored.
                        Intent confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                        ComponentName componentName = confirmIntent.resolveActivity(getPackageManager());

                        switch (componentName.getPackageName()) {
                            case "com.google.android.packageinstaller":
                            case "com.android.packageinstaller":
                                switch (componentName.getClassName()) {
                                    case "com.android.packageinstaller.InstallStart":
                                    case "com.android.packageinstaller.PackageInstallerActivity":
                                        // The app isn't privileged, so the user has to confirm the install.
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                startActivity(confirmIntent);
                                                Log.d(LOG_TAG, "Displaying installation dialog..");
                                            }
                                        });
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        // Every other status shows its code and message in a long toast.
                        Toast.makeText(MainActivity.this, "Upgrade failed: (" + statusCode + ") " + message, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    };
    @Override
    public void onStart()
    {
        // Registered here and unregistered in onStop, so install results are received only while
        // the activity is started.
        IntentFilter filter = new IntentFilter();
        filter.addAction("net.pelletro.app.main.SESSION_API_PACKAGE_INSTALLED");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 (TIRAMISU) the receiver is registered as not exported, through
            // ReceiverRegistration.
            ReceiverRegistration.registerReceiver(this, mIntentReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mIntentReceiver, filter);
        }

        super.onStart();
        Log.d(LOG_TAG, "onStart() state called");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume() state called");
        // The work lives in doResume, so doCreate(true) can share it.
        doResume();
    }

    private void doResume()
    {
        AppState.setOperatingState(OperatingState.Active);

        // Outside launcher mode the screen is switched on. As default launcher, the loop is
        // cancelled and marked stopped so it is re-posted fresh below, and lastResumed opens the
        // 30 s window of 1 s polling.
        if (!AppState.isDefaultLauncher()) {
            ScreenStateHandler.turnScreenOn();
        } else {
            lastResumed = System.currentTimeMillis();
            mainTaskHandler.removeCallbacks(mainTaskFunction);
            mainTaskHandlerStarted = false;
        }
        // The maintenance panel always closes on resume.
        hideButtons();
        restoreUpgradeState();
        // Forces a fresh device greeting on the next loop pass that finds the device connected and
        // awake.
        webViewIsInitialized = false;

        // In non-launcher mode onPause or onStop cleared the flag, so the loop restarts here;
        // otherwise it is already running.
        if (!mainTaskHandlerStarted) {
            mainTaskHandler.postDelayed(mainTaskFunction, 1000);
            mainTaskHandlerStarted = true;
        }
        if (adapter != null) {
            // NFC foreground dispatch is on only while resumed; onPause turns it off.
            adapter.enableForegroundDispatch(this, pendingRfidIntent, null, null);
        }
        hideSystemUI();
        if (webView != null)
            webView.setVisibility(View.VISIBLE);

        // Runs logcat -P with this process's uid and blocks until it exits; failures are printed
        // and ignored.
        final String cmd = "logcat -P \"" + android.os.Process.myUid() + "\"";
        try {
            Runtime.getRuntime().exec(cmd).waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The pause work is skipped until doCreate has run.
        if (activityCreated) {
            Log.d(LOG_TAG, "onPause() state called");
            AppState.setOperatingState(OperatingState.Paused);

            // As default launcher the main loop keeps running while paused; otherwise it stops
            // here and doResume restarts it.
            if (!AppState.isDefaultLauncher()) {
                Log.d(LOG_TAG, "-- STOPPING MAIN LOOP --");
                mainTaskHandler.removeCallbacks(mainTaskFunction);
                mainTaskHandlerStarted = false;
            }

            if (adapter != null) {
                adapter.disableForegroundDispatch(this);
            }

        } else {
            Log.d(LOG_TAG, "onPause() - state ignored!");
        }
    }

    @Override
    public void onStop()
    {
        Log.d(LOG_TAG, "onStop() state called");

        // Pairs with the registration in onStart.
        unregisterReceiver(mIntentReceiver);

        if (activityCreated) {
            AppState.setOperatingState(OperatingState.Stopped);
        }
        // Same launcher rule as onPause. A pending pendingCreateFunction is cancelled in either
        // case.
        if (!AppState.isDefaultLauncher()) {
            Log.d(LOG_TAG, "-- STOPPING MAIN LOOP --");
            mainTaskHandler.removeCallbacks(mainTaskFunction);
            mainTaskHandlerStarted = false;
        }
        mainTaskHandler.removeCallbacks(pendingCreateFunction);

        // As default launcher, doFinish only moves the task to the back and sends the log; the
        // activity is not finished.
        if (AppState.isDefaultLauncher()) doFinish();
        super.onStop();
    }

    //endregion <= End App lifecycle methods >

    @Override
    public void onDestroy()
    {
        // Clean-up runs only after doCreate. The screen receiver may already be unregistered,
        // hence the caught IllegalArgumentException.
        if (activityCreated) {
            Log.d(LOG_TAG, "onDestroy() state called");
            AppLog.Log("onDestroy() called");
            AppLog.SendLog(true);
            destroyWebView();
            // Interrupting stops the watchdog's thread.
            if (anrWatchDog != null) anrWatchDog.interrupt();
            try {

                if (_screenStateBroadcastReceiver != null) unregisterReceiver(_screenStateBroadcastReceiver);
                _screenStateBroadcastReceiver = null;
            } catch (IllegalArgumentException e) {
                _screenStateBroadcastReceiver = null;
            }
        } else {
            Log.d(LOG_TAG, "onDestroy() - State ignored!");
        }
        super.onDestroy();
    }

    /**
     * Returns null when the check passes, otherwise a reason text. On QBic devices, a missing
     * write permission also opens the permission dialog.
     */
    public String CheckPermissions(boolean requireOwner) {

        // Check permission only on QBic
        if (AppState.getDeviceType() == DeviceType.QBic)
        {
            if (ActivityCompat.checkSelfPermission(getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(getInstance(), PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                return "External Storage permissions required.";
            }
        }

        // With auto-upgrade already on, the owner check is skipped.
        if (AppState.getAutoUpgrade()) {
            return null;
        } else if (!AppState.getIsDeviceOwnerMode() && requireOwner && AppState.getDeviceType() != DeviceType.QBic)
        {
            // Owner mode is demanded only when requireOwner is true and the device is not a QBic.
            // Failing it also turns auto-upgrade off.
            AppState.setAutoUpgrade(false);
            return "Device needs to be owner!";
        }
        return null;
    }

    //region <= Device state methods =>

    public void onEnterSleepState() {
        // Entering sleep releases the web view. webViewIsInitialized becomes false, so the loop
        // greets again once awake.
        destroyWebView();
    }

    public void onExitSleepState() {

    }

    @Override
    public void onLowMemory() {
        // Records a non-fatal error, rebuilds the web view on the same URL, and then relaunches
        // the whole process anyway.
        FirebaseCrashlytics.getInstance().recordException(new QcalException("Running extremely low on memory. This is at the risk om being killed by Android."));
        Log.e(LOG_TAG,"Running extremely low on memory. This is at the risk om being killed by Android.");
        if (webView != null) {
            String url = webView.getActiveUrl();
            // Both calls run at once rather than being queued, because onLowMemory is called on
            // the UI thread.
            destroyWebView();
            loadWebView(url);
        }
        relaunchApp("Low memory!");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(LOG_TAG, "New Intent: " + intent);
        // Tags are processed only while an NFC adapter exists, which is only while RFID is
        // enabled.
        if (adapter != null) {
            try {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                if (tag != null) {
                    // The tag ID bytes are hex-encoded by Utils.bytesToHex and prefixed with 0x
                    // before being shown and stored.
                    String rfid = "0x" + Utils.bytesToHex(tag.getId());
                    Log.d(LOG_TAG, "NFC TAG: " + rfid);
                    if (rfid.length() > 0) {
                        TextView textView = findViewById(R.id.textView1);
                        textView.bringToFront();
                        String deviceText = "NFC-tagId: " + rfid;
                        textView.setText(deviceText);
                        AppState.setRFID(rfid);
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error in onNewIntent() NFC call", e);
            }
        }
    }

    private void InitSplashScreen() {
        // Shows the splash page and counts the web view as initialized, which also sets the first
        // watchdog deadline 2 minutes ahead.
        webView.loadSplashScreen(IWebView.ReleaseType.Production);

        nextWatchDogCheck = System.currentTimeMillis() + ANR_CHECK_FREQUENCY;
        webViewIsInitialized = true;

        // The hardware model and user agent go into the crash log for later reports.
        LogRemote(LOG_TAG, "HW:" + AppVersion.SysState.TagModel);
        LogRemote(LOG_TAG, "Init webview. Browser version:" + webView.getUserAgent());
    }

    private void InitDeviceGreeting() {
        Log.e(LOG_TAG, "Called InitDeviceGreeting()");
        // Runs a new task on each call; its result is loaded on the UI thread.
        new AsyncInitDeviceGreeting().execute();
    }

    //endregion <= End Device state methods =>

    //region <= Maintenance mode screen =>
    private void EnterMaintenanceMode() {

        // Showing the bars sets maintenance mode in AppState.
        showSystemUI();

        LastRemoteCommand = RemoteCommand.MaintenanceMode;

        if (webView != null) {
            // The web view is hidden, not destroyed, so hideButtons can reveal it again.
            webView.setVisibility(View.GONE);
        }

        Button toggleHomeApp = findViewById(R.id.button_toggle_home_app);
        // The label reflects which way the toggle will switch.
        toggleHomeApp.setText(AppState.isDefaultLauncher() ? "Disable Home-App mode" : "Home-App settings");

        findViewById(R.id.buttonshowdeviceid).setVisibility(View.VISIBLE);
        // The upgrade button shows only when AppState reports a pending version.
        String pendingUpgradeTo = AppState.getUpgradeVersion(false);

        Button btnUpdate = findViewById(R.id.button_update);
        if (pendingUpgradeTo != null) {
            btnUpdate.setVisibility(View.VISIBLE);
            btnUpdate.bringToFront();

            btnUpdate.setText("Upgrade to " + pendingUpgradeTo);
        } else {
            btnUpdate.setVisibility(View.INVISIBLE);
        }

        updateDeviceInfo();
        findViewById(R.id.button_continue).setVisibility(View.VISIBLE);
        findViewById(R.id.button_exit).setVisibility(View.VISIBLE);
        findViewById(R.id.button_test_rfid).setVisibility(View.VISIBLE);
        findViewById(R.id.textView1).setVisibility(View.VISIBLE);
        findViewById(R.id.button_toggle_home_app).setVisibility(View.VISIBLE);
        findViewById(R.id.button_relaunch).setVisibility(View.VISIBLE);
        findViewById(R.id.swtAutoUpgrade).setVisibility(View.VISIBLE);
    }

    /**
     * Shows a status text in the info view and brings it to front without changing its visibility.
     */
    public void DisplayMessage(String msg)
    {
        TextView textView = findViewById(R.id.textView1);
        textView.bringToFront();
        textView.setText(msg);
    }

    /**
     * Runs on every resume. It either acts on a pending upgrade and returns, or may show the
     * one-time welcome dialog during the first 10 s after start.
     */
    private void restoreUpgradeState() {
        // If app is just installed, use the sharedpreferences to check whether its needed.
        UpgradeRecommendation upgradeRecommendation = AppState.getUpgradeRecommendation();
        if (upgradeRecommendation != null) {
            // A recommendation object alone is not enough; getUpgradeVersion(true) must also
            // return a version.
            String upgradeRecommended = AppState.getUpgradeVersion(true);
            boolean upgradeRecommendationPending = (upgradeRecommended != null);

            Log.d(LOG_TAG, "Pending upgrade recommendation: " + upgradeRecommendation.Filename + " (File downloaded: " + upgradeRecommendation.FileIsDownloaded + ", State active: " + upgradeRecommendationPending + ")");

            if (upgradeRecommendationPending) {
                // A match with the running version means the upgrade already happened, so only
                // upgrade mode is reset and the welcome check still runs.
                boolean isSameVersion = upgradeRecommended.equals(BuildConfig.VERSION_NAME);
                Log.d(LOG_TAG, "Current version: " + BuildConfig.VERSION_NAME + ", Recommended version: " + upgradeRecommended + ", Identical: " + isSameVersion + ")");

                if (!isSameVersion) {
                    String buttonText;
                    boolean autoUpgrade = AppState.getAutoUpgrade();

                    // An already downloaded file forces the manual route and disables auto-upgrade
                    // for this pass.
                    if (upgradeRecommendation.FileIsDownloaded) {
                        Log.d(LOG_TAG, "File was downloaded, but not installed!");

                        buttonText = "- Manual -\nUpgrade to\r\nV" + upgradeRecommendation.VersionName + "\r\nCopy the downloaded file from Download folder, because uninstalling this app will delete it!";
                        autoUpgrade = false;
                    } else {
                        buttonText = "Upgrade to\r\nV" + upgradeRecommendation.VersionName;
                    }
                    // Auto-upgrade starts DoUpgrade directly; otherwise the update button shows
                    // the text built above.
                    if (autoUpgrade) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                AppState.setUpgradeMode(true);
                                DoUpgrade();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                            Button btn = findViewById(R.id.button_update);
                            btn.setVisibility(View.VISIBLE);
                            btn.setText(buttonText);
                            btn.bringToFront();
                            }
                        });
                    }
                    // A pending upgrade skips the welcome dialog entirely.
                    return;

                } else {
                    // We just successfully upgraded to this version
                    AppState.setUpgradeMode(false);	// Reset UI mode to non upgrade mode.
                }
            }
        } else {
            Log.d(LOG_TAG, "No pending upgrade recommendations.");
        }
        // Example: with appStartTime 1,000,000 and now 1,008,000 the test passes, because
        // 1,000,000 >= 998,000. At 1,011,000 it fails and no dialog is shown.
        if (appStartTime >= System.currentTimeMillis() - TIME_FOR_SHOWING_WELCOME_DIALOG && !isWelcomeDlgShown) {
            isWelcomeDlgShown = true;
            AppExperienceMode mode = AppState.getNewbieMode();
            // If AppState already reports default launcher, the user is marked as experienced and
            // nothing is shown.
            if (AppState.isDefaultLauncher()) {
                AppState.setNoMoreNewbie();
                return;
            }
            // Otherwise the package manager's preferred HOME activities are checked too. If ours
            // is among them, the mode is read again after marking.
            if (isMyLauncherDefault()) {
                AppState.setNoMoreNewbie();
                mode = AppState.getNewbieMode();
            }

            Log.d(LOG_TAG, "Experience: " + mode);

            // The dialogs use the static instance as context.
            Context ctx = getContext();
            switch (mode) {
                // Not now leaves the mode unchanged, so the dialog can return on a later start
                // within its 10 s window.
                case JustUpgraded:
                    new AlertDialog.Builder(ctx)
                            .setTitle("Thank you for upgrading " + AppState.getAppLabel())
                            .setMessage("Hi, you are upgraded to version " + BuildConfig.VERSION_NAME + ", please do the following:\r\n1. Restore the app to home app-mode.\r\n2. Restart the device.\r\n\nYes please: Direct me to where this is done.\r\nNot now: Ignore and ask me later.\r\nNo thanks: Continue as usual.")
                            .setPositiveButton("Yes please", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    AsyncTask.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                setKioskMode(true);
                                            }
                                    });
                                }
                            })
                            .setNeutralButton("Not now", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    AppState.setNoMoreNewbie();
                                    // No thanks also removes downloaded update files.
                                    UpgradeTool.RemoveUpdates(MainActivity.getContext());
                                }
                            })
                            .setCancelable(true)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    break;
                case FirstTime:
                    new AlertDialog.Builder(ctx)
                            .setTitle("Welcome to " + AppState.getAppLabel())
                            .setMessage("This appears to be the first time you are opening this app.\n\nThis app is best run as Home-app/Default-launcher.\n\nYes please: Direct me to where this is done. (Afterwards we urge you to restart the device)\n\nNot now: Ignore and ask me later.\r\nNo thanks: Continue as usual.")
                            .setPositiveButton("Yes please", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    AsyncTask.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            setKioskMode(true);
                                        }
                                    });
                                }
                            })
                            .setNeutralButton("Not now", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    AppState.setNoMoreNewbie();
                                }
                            })
                            .setCancelable(true)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    break;
                // Any other mode shows no dialog.
                default:
                    break;
            }
        }
    }

    /**
     * True when any preferred activity for MAIN/HOME belongs to this package;
     * getPreferredActivities fills the list from the given filters.
     */
    boolean isMyLauncherDefault() {
        final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);

        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        filters.add(filter);

        final String myPackageName = getPackageName();
        List<ComponentName> activities = new ArrayList<ComponentName>();
        final PackageManager packageManager = getPackageManager();
        packageManager.getPreferredActivities(filters, activities, null);

        for (ComponentName activity : activities) {
            if (myPackageName.equals(activity.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called from the page through onSetCommand and from the main loop for postponed commands;
     * null is ignored.
     */
    public void ExecuteRemoteCommands(RemoteCommand command) {

        if (command == null) return;
        long now = System.currentTimeMillis();
        boolean willRestartApp;

        // Only ReInit and ReStart count as restarting, for the repeat guard below.
        switch (command) {
            case ReInit:
            case ReStart:
                willRestartApp = true;
                break;
            default:
                willRestartApp = false;
                break;
        }

        // During the first 10 s after onCreate, every command is dropped, not queued.
        if (now < (appStartTime + 10000)) {
            if (command != RemoteCommand.Noop)
                Log.d(LOG_TAG, "RemoteCommand " + command + " received: WILL NOT RESPOND UNTIL 10 seconds after app start.");
            return;
        }
        // The same restart command again within 10 s of the last one is dropped; other commands
        // may repeat freely.
        if (LastRemoteCommand == command && (lastCommandTime + TIME_FOR_SHOWING_WELCOME_DIALOG) > now &&
                willRestartApp)
        {
            Log.d(LOG_TAG, command + " received: Safety-stop - command called repeatedly.");
            return;
        }
        // While asleep, five UI-related commands are parked in wakeupCommand and run by the main
        // loop once awake and initialized; all others run right away.
        if (AppState.isAsleep()) {
            switch (command) {
                case UpgradeEnable:
                case MaintenanceMode:
                case SetKioskMode:
                case UnsetKioskMode:
                case ScreenCapture:
                    this.wakeupCommand = command;
                    AppState.prepareRemoteCommand(true);
                    return;	// Postpone commands
                case Noop:
                default:
                    break;
            }
        } else {
            AppState.prepareRemoteCommand(false);
        }
        // Recorded only for commands that actually get past the guards above.
        LastRemoteCommand = command;
        lastCommandTime = now;

        if (command != RemoteCommand.Noop)
            Log.d(LOG_TAG, "Executing RemoteCommand: " + command);

        switch (command) {
            // ReInit only restarts the main loop with a fresh greeting. ReStart tries a privileged
            // reboot and falls back to relaunching the process.
            case ReInit:
                reloadApp();
                break;
            case ReStart:
                if (!AppState.privilegedReboot()) relaunchApp("By remote command");
                break;
            case UpgradeEnable:
                runOnUiThread(new Runnable() {
                    public void run() {
                        // setUpgradeMode returns the recommended version, or null when there is
                        // none; null hides the upgrade button.
                        String upgradeRecommended = AppState.setUpgradeMode(true);
                        Button btnUpdate = findViewById(R.id.button_update);
                        if (upgradeRecommended != null) {
                            boolean autoUpgrade = AppState.getAutoUpgrade();
                            if (autoUpgrade) {
                                AppState.setUpgradeMode(true);
                                DoUpgrade();
                                Log.i(LOG_TAG, "Auto Upgrade initiated: " + upgradeRecommended);
                                return;
                            }

                            btnUpdate.setVisibility(View.VISIBLE);
                            btnUpdate.bringToFront();
                            btnUpdate.setText("Upgrade to\r\nV" + upgradeRecommended);
                        } else {
                            btnUpdate.setVisibility(View.INVISIBLE);
                        }
                    }
                });
                return;
            case MaintenanceMode:
                runOnUiThread(new Runnable() {
                    public void run() {
                        EnterMaintenanceMode();
                    }
                });
                break;
            case SetKioskMode:
                // Runs on the calling thread; setKioskMode posts its toast branch to the UI thread
                // itself.
                setKioskMode(true);
                break;
            case UnsetKioskMode:
                setKioskMode(false);
                break;
            case Resume:
                runOnUiThread(new Runnable() {
                    public void run() {
                        DoContinue("Resuming operations..");
                    }
                });
                break;
            case Exit:
                runOnUiThread(new Runnable() {
                    public void run() {
                        DoExit();
                    }
                });
                break;
            case ScreenCapture:
                // Captures from the root view of the whole window.
                View rootView = findViewById(android.R.id.content).getRootView();

                ScreenCaptureHandler screenCaptureHandler = new ScreenCaptureHandler(rootView);
                // Get Screen-capture.
                screenCaptureHandler.DoScreenCapture();
                break;
        }
    }

    //endregion <= End Maintenance mode screen >

    //region <= System screen settings =>
    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    }

    /**
     * Every key press is consumed by returning true, so no key reaches the default handling; only
     * the volume keys are counted.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean performMaintenanceMode = false;
        
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                synchronized (_lastBtnLock) {
                    SecretVolDownKeyCount++;
                    Log.d(LOG_TAG, "VOLUME DOWN (" + SecretVolDownKeyCount + "/" + VOLUME_DOWN_COUNT + ")");
                    lastBtnClick = System.currentTimeMillis();

                    // Both counts must be exact at the same moment. Five ups then two downs match
                    // on the second down. A sixth up overshoots, and nothing matches until the
                    // loop resets both counts after 3 s without a press.
                    if (SecretVolDownKeyCount == VOLUME_DOWN_COUNT && SecretVolUpKeyCount == VOLUME_UP_COUNT) {
                        SecretVolDownKeyCount = 0;
                        SecretVolUpKeyCount = 0;
                        performMaintenanceMode = true;
                    }
                }
                break;

            case KeyEvent.KEYCODE_VOLUME_UP:
                synchronized (_lastBtnLock) {
                    SecretVolUpKeyCount++;
                    Log.d(LOG_TAG, "VOLUME UP (" + SecretVolUpKeyCount + "/" + VOLUME_UP_COUNT + ")");
                    lastBtnClick = System.currentTimeMillis();

                    if (SecretVolDownKeyCount == VOLUME_DOWN_COUNT && SecretVolUpKeyCount == VOLUME_UP_COUNT) {
                        SecretVolDownKeyCount = 0;
                        SecretVolUpKeyCount = 0;
                        performMaintenanceMode = true;
                    }
                }
                break;

            default:
                return true;
        }
        // The panel is opened after the lock is released.
        if (performMaintenanceMode) EnterMaintenanceMode();
        return true;
    }

    /**
     * Shows the bars, which sets maintenance mode, drops the web view and leaves through doFinish.
     */
    public void DoExit() {
        showSystemUI();
        destroyWebView();
        doFinish();
    }

    /**
     * The task always moves to the back. As default launcher only the log is sent and the activity
     * stays alive; otherwise all activities of the task finish.
     */
    private void doFinish() {
        moveTaskToBack(true);
        if (AppState.isDefaultLauncher()) {
            Log.d(LOG_TAG, "Stop: Bypassing finishAffinity, app is default launcher!");
            AppLog.SendLog(true);
            return;
        } else {
            finishAffinity();
        }
    }

    /**
     * Removes downloaded update files and ends upgrade mode. It then closes the panel and returns
     * to immersive mode, which also clears maintenance mode.
     */
    public void DoContinue(String msg) {
        UpgradeTool.RemoveUpdates(getContext());
        AppState.setUpgradeMode(false);
        LastRemoteCommand = RemoteCommand.Resume;
        hideButtons();
        hideSystemUI();

        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Also reveals the web view that EnterMaintenanceMode hid.
     */
    private void hideButtons() {
        if (webView != null)
            webView.setVisibility(View.VISIBLE);
        findViewById(R.id.buttonshowdeviceid).setVisibility(View.INVISIBLE);
        findViewById(R.id.button_update).setVisibility(View.INVISIBLE);
        findViewById(R.id.button_continue).setVisibility(View.INVISIBLE);
        findViewById(R.id.button_exit).setVisibility(View.INVISIBLE);
        findViewById(R.id.textView1).setVisibility(View.INVISIBLE);
        findViewById(R.id.button_test_rfid).setVisibility(View.INVISIBLE);
        findViewById(R.id.button_toggle_home_app).setVisibility(View.INVISIBLE);
        findViewById(R.id.button_relaunch).setVisibility(View.INVISIBLE);
        findViewById(R.id.swtAutoUpgrade).setVisibility(View.INVISIBLE);
    }

    /**
     * Clears this package's preferred activities, then checks again. If it is still the default,
     * settings open on Q and later, and a toast reports the failure on older versions.
     */
    private void disableHomeAppMode() {
        if (!AppState.checkAppIsDefaultLauncher(true)) return;

        getPackageManager().clearPackagePreferredActivities(this.getPackageName());

        // Show warning message if the system default is not blank.
        if (AppState.checkAppIsDefaultLauncher(true)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                startActivity(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));
            } else {
                Toast.makeText(this, "Failed to remove " + AppState.getAppLabel() + " from being default-launcher!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, AppState.getAppLabel() + " was succesfully removed as default-launcher!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Polls every 200 ms after the unknown-sources settings screen opens. Once installs are
     * allowed, the activity restarts in a cleared task, and its resume runs restoreUpgradeState
     * again.
     */
    Runnable checkTrustedSettingOn = new Runnable() {

        @Override
        public void run() {
            Log.d(LOG_TAG, "Upgrade run: 1");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().canRequestPackageInstalls()) {
                Log.d(LOG_TAG, "Upgrade run: 3");
                Intent i = new Intent(MainActivity.this, MainActivity.class);
                Log.d(LOG_TAG, "Upgrade run: 4");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                MainActivity.this.startActivity(i);
            } else {

                // Keep checking while not in maintenance mode and an upgrade is still pending.
                if (AppState.isInMaintenanceMode() == false) {

                    // Polling stops if maintenance mode is entered or the pending upgrade version
                    // disappears.
                    String pendingUpgradeTo = AppState.getUpgradeVersion(true);

                    if (pendingUpgradeTo != null) {
                        mainTaskHandler.postDelayed(this, 200);
                        return;
                    }
                }
            }
        }
    };

    /**
     * The steps run in order. First the home preference may be dropped, then a downloaded file
     * goes to the manual dialog, then install permission is obtained, and only then UpgradeTool
     * runs.
     */
    private void DoUpgrade() {
        Log.e(LOG_TAG,"Starting upgrade..");
        // Disable homeapp
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && AppState.getDeviceType() != DeviceType.QBic && AppState.isDefaultLauncher())
        {
            // Before Android 11, on non-QBic devices in launcher mode, the preferred home activity
            // is cleared before installing; the toasts report whether that took effect.
            getPackageManager().clearPackagePreferredActivities(this.getPackageName());

            if (AppState.checkAppIsDefaultLauncher(true)) {
                Toast.makeText(this, "Failed to remove" + AppState.getAppLabel() + " from being default-launcher, continuing anyway.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Remember to add " + AppState.getAppLabel() + "as default-launcher after install!", Toast.LENGTH_SHORT).show();
            }
        }

        UpgradeRecommendation upgradeRecommendation = AppState.getUpgradeRecommendation();

        // A file that is already downloaded takes the manual route and switches auto-upgrade off.
        if (upgradeRecommendation != null && upgradeRecommendation.FileIsDownloaded)
        {
            showUpgradePlanB(upgradeRecommendation);
            AppState.setAutoUpgrade(false);
        } else {
            // The settings screen opens only when neither auto-upgrade nor device-owner mode
            // applies, the device is not a QBic, and unknown-source installs are not yet allowed.
            // checkTrustedSettingOn then polls from 1 s later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !AppState.getAutoUpgrade() && !AppState.getIsDeviceOwnerMode() && AppState.getDeviceType() != DeviceType.QBic && !getPackageManager().canRequestPackageInstalls()) {// Ensure "Allow installing apps from unknown sources is on"
                Intent trustedAppsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));

                startActivity(trustedAppsIntent);
                mainTaskHandler.postDelayed(checkTrustedSettingOn, 1000);    // Start polling for the setting after 1 second.

                return;
            }

            findViewById(R.id.button_update).setVisibility(View.INVISIBLE);
            UpgradeTool upgrade = new UpgradeTool();
            // A false StartUpgrade or a non-null message from ProcessUpdate aborts through
            // DoContinue, which also removes update files and ends upgrade mode.
            if (upgrade.StartUpgrade()) {
                String msg = upgrade.ProcessUpdate();
                if (msg != null)
                    DoContinue("Aborting upgrade - " + msg);
            } else {
                DoContinue("Aborting upgrade - Upgrade was in an invalid state or interrupted!");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Reacts only when both storage permissions were requested together, as
        // PERMISSIONS_STORAGE does; only the first grant result is checked.
        int hits = 0;
        for (String perm : permissions) {
            switch (perm) {
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    hits++;
                    break;
            }
        }

        if (hits == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The external storage permission has been granted
                Toast.makeText(this, "Storage permissions granted", Toast.LENGTH_SHORT).show();

                // Trigger install if needed
                if (AppState.getUpgradeVersion(true) != null) {
                    // With a pending upgrade, the file is moved to public storage and the home
                    // screen opens.
                    UpgradeTool.MoveUpgradeToPublic();

                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getInstance().startActivity(intent);
                }

            } else {
                Toast.makeText(this, "Aborting: Storage permission not granted", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * OK moves the file to public storage, ends upgrade mode and opens the home screen for a
     * manual install. Abort removes the file and ends upgrade mode.
     */
    private void showUpgradePlanB(UpgradeRecommendation upgradeRecommendation) {

        Context ctx = getContext();
        new AlertDialog.Builder(ctx)
                .setTitle("Manual Upgrade Option")
                .setMessage("An upgrade has already been downloaded and is ready to be installed.\n\nOK: Move file to Download folder and name it \"" + upgradeRecommendation.Filename + "\"\n\nUse the ApkInstaller to install it.\n\nAbort: The file will be removed and Q-Cal returns to normal operation.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        findViewById(R.id.button_update).setVisibility(View.INVISIBLE);
                        AppState.setUpgradeMode(false);
                        UpgradeTool.MoveUpgradeToPublic();

                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getInstance().startActivity(intent);
                    }})
                .setNegativeButton("Abort", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        findViewById(R.id.button_update).setVisibility(View.INVISIBLE);
                        UpgradeTool.RemoveUpdates(getContext());
                        AppState.setUpgradeMode(false);
                        Toast.makeText(MainActivity.this, "Upgrade mode abortet", Toast.LENGTH_SHORT).show();
                    }})
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * True when the task is pinned or in lock task mode; relaunchApp stops lock task first in that
     * case.
     */
    public boolean isTaskLocked() {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);

        return manager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    //endregion <= End screen-settings =>

    //region <= Main service methods =>

    private Runnable pendingCreateFunction = new Runnable() {
        @Override
        public void run() {
            // Runs doCreate(true), which ends with doResume; onStop removes it if it is still
            // pending.
            doCreate(true);
        }
    };

    /**
     * One pass of the main loop. It reschedules itself early, so a failure or early return later
     * in the pass still leaves the next pass queued.
     */
    private Runnable mainTaskFunction = new Runnable() {
        @Override
        public void run() {
            // A nested call returns at once without rescheduling; the post made by the outer pass
            // keeps the loop going.
            if (mainTaskHandlerBusy) {
                return;
            }
            mainTaskHandlerBusy = true;
            TimeProximityStatus scheduledTimeProximityStatus = AppState.getScheduledTimeProximityStatus();
            long now = System.currentTimeMillis();
            boolean allowedToSleep = scheduledTimeProximityStatus.allowedToSleep();

            try {
                // Turn on or off screen
                if (!allowedToSleep && !AppState.isDefaultLauncher()) {
                    // Outside launcher mode, sleep mode is cleared whenever the schedule forbids
                    // sleep.
                    AppState.setSleepMode(false);
                }
                // The screen is switched only when its state changes, tracked in screenState; the
                // off call gets the schedule's recommended delay.
                if ((!allowedToSleep) && screenState != 1) {
                    ScreenStateHandler.turnScreenOn();
                    screenState = 1;

                } else if (allowedToSleep && screenState != 0) {

                    ScreenStateHandler.turnScreenOff(scheduledTimeProximityStatus.getRecommendedDelayMSecs());
                    screenState = 0;
                }
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Error turning on/off screen!", ex);
            }
            try {

                // True during the first 30 s after lastResumed (5000 × 6).
                boolean notResumedForAWhile = (now - MainActivity.this.lastResumed) < (MINIMUM_TIME_BETWEEN_STARTUP * 6); // 30 seconds
                // If we are asleep, check status less frequently.
                long delayMillis = screenState != 1 && AppState.isAsleep() && !notResumedForAWhile ? scheduledTimeProximityStatus.getRecommendedDelayMSecs() : 1000;
                // Example: with the screen off, the device asleep and the last resume 40 s ago,
                // the schedule's recommended delay is used; every other case polls after 1000 ms.
                // Removing first avoids two queued passes.
                mainTaskHandler.removeCallbacks(mainTaskFunction);
                mainTaskHandler.postDelayed(mainTaskFunction, delayMillis);

                // The network is checked every 10 s; at most every 5 minutes, the check is passed
                // to UpdateNetWorkState as a deep one.
                if (nextNetworkConnectionStatus < now) {

                    nextNetworkConnectionStatus = now + TIME_BETWEEN_NETWORK_STATE_CHECK;
                    Log.d(LOG_TAG, "Power Status: " + scheduledTimeProximityStatus.toString());

                    boolean performDeepStatusCheck = nextNetworkConnectionDeepStatus < now;
                    if (performDeepStatusCheck) {
                        nextNetworkConnectionDeepStatus = now + TIME_BETWEEN_NETWORK_STATE_DEEP;
                    }
                    AppState.UpdateNetWorkState(performDeepStatusCheck, getApplicationContext());

                    try {
                        // If ConnectedState throws, connectionState keeps its previous value.
                        connectionState = AppState.ConnectedState();
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "MainTaskFunctionError", e);
                    }
                    isConnected = (connectionState != Utils.ConnectionType.None);

                    // When connected, a toast shows only when the connection type changes, and a
                    // long one when not default launcher. When disconnected, a long toast shows on
                    // every check and the retry comes after 5 s.
                    if (isConnected) {
                        if (connectionState != lastActiveNetworkConnectionStatus) {
                            boolean isDefaultlauncher = AppState.checkAppIsDefaultLauncher(true);

                            Toast.makeText(getApplicationContext(), "APP version: " + BuildConfig.VERSION_NAME + "\r\nNetwork: " + connectionState + "\r\nHome app mode: " + (isDefaultlauncher ? "Yes" : "OFF! (Warning)"), isDefaultlauncher ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
                            Log.d(LOG_TAG, "Network status: Connected through " + connectionState);
                            lastActiveNetworkConnectionStatus = connectionState;
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), "APP version: " + BuildConfig.VERSION_NAME + "\r\nNetwork: " + "No connection? Check network or WiFi" + "\r\nHome app mode: " + (AppState.isDefaultLauncher() ? "Yes" : "OFF! (Warning)") , Toast.LENGTH_LONG).show();
                        Log.d(LOG_TAG, "Network status: Not connected!!! Check network or WiFi");
                        nextNetworkConnectionStatus = now + TIME_BETWEEN_NETWORK_STATE_NO_CONN;
                    }
                }

                boolean tmpIsAsleep = AppState.isAsleep();

                // Greets only when no page is initialized, the device is connected and awake, and
                // the 10 s gap has passed. loadWebView("") first shows the splash, which marks the
                // view initialized until the greeting fails.
                if (!webViewIsInitialized && isConnected && !tmpIsAsleep && nextDevicegreetingAttempt < now) {

                    try {
                        nextDevicegreetingAttempt = now + MIN_TIME_BETWEEN_DEVICE_GREETINGS;
                        loadWebView("");
                        InitDeviceGreeting();
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Error in MakeNetworkCallDeviceCallout", e);
                    }
                }


                if (nextGcTime < now)  {
                    optimize();
                }

                // State updates are sent only while connected; asleep and awake states keep
                // separate schedules.
                if (isConnected) {
                    // Only send state update if connected to the network
                    long nextExecTime = tmpIsAsleep ? nextStateUpdateAsleep : nextStateUpdateAwake;
                    if (nextExecTime <= now) {
                        if (tmpIsAsleep) {
                            nextStateUpdateAsleep = now + STATE_UPDATE_INTERVAL_ASLEEP;
                        } else {
                            nextStateUpdateAwake = now + STATE_UPDATE_INTERVAL_AWAKE;
                        }
                        Log.d(LOG_TAG, "Sending state updates.. ");
                        AppState.sendStateUpdates();
                    }
                }
                // The volume counts reset 3 s after the last volume press.
                synchronized (MainActivity._lastBtnLock) {
                    if (MainActivity.lastBtnClick < (now - TIMEOUT_KEY_INVOKED_MAINTENANCE_MODE) && (MainActivity.SecretVolDownKeyCount > 0 || MainActivity.SecretVolUpKeyCount > 0)) {
                        MainActivity.SecretVolDownKeyCount = 0;
                        MainActivity.SecretVolUpKeyCount = 0;
                        Log.d(LOG_TAG, "Resetting Vol keys combination.. ");
                    }
                }

                // Watchdog. splashscreen setup and every onSetResourceStatus from the page move
                // nextWatchDogCheck 2 minutes ahead. When that deadline passes, the page is
                // reloaded; once watchDogErrorsInARow exceeds MAXIMUM_ANR_FAILURES_BEFORE_RELOAD
                // the app is relaunched instead. Each status report from the page sets the counter
                // back to 0.
                if (isConnected && webViewIsInitialized) {
                    // A reload request from AppState relaunches the whole process.
                    if (AppState.getShouldReload()) {
                        Log.e(LOG_TAG,"-- SCREEN TEMP -> PRODUCTION CHANGE: Reloading is necessary!");
                        relaunchApp("SCREEN TEMP -> PRODUCTION CHANGE");
                        return;
                    } else if (nextWatchDogCheck < now) {
                        nextWatchDogCheck = now + ANR_CHECK_FREQUENCY;

                        String screenUrl = AppState.getScreenUrl();
                        // Without a screen URL the deadline still advances, but the counter does
                        // not.
                        if (screenUrl != null) {
                            try {
                                watchDogErrorsInARow++;

                                // Example: deadlines missed at 2, 4 and 6 minutes give counts 1 to
                                // 3 and each reloads. The fourth miss in a row gives 4 > 3 and
                                // relaunches.
                                if (watchDogErrorsInARow > MAXIMUM_ANR_FAILURES_BEFORE_RELOAD) {
                                    // Too many inactive intervals in a row: restart the app.
                                    Log.d(LOG_TAG, "Watchdog: No front-end activity for 6 minutes. Might be frozen? Attempting app restart!");
                                    AppLog.Log("Watchdog: WebView inactive for 6 minutes. Attempting App Restart!");
                                    relaunchApp("Watchdog");
                                    return;
                                } else {
                                    Log.d(LOG_TAG, "Watchdog: No front-end activity for 2 minutes. Might be frozen? Attempting reload (" + watchDogErrorsInARow + "/" + MAXIMUM_ANR_FAILURES_BEFORE_RELOAD + ")");
                                    AppLog.Log("Watchdog: WebView inactive for 2 minutes. Attempting reload (" + watchDogErrorsInARow + "/" + MAXIMUM_ANR_FAILURES_BEFORE_RELOAD + ")");
                                    reloadApp();
                                }
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "Error in WatchDOG reload", e);
                            }
                        }
                    }
                }



                // A command postponed while asleep runs once awake with a page initialized. It is
                // cleared first, so a new postponement during the call is kept.
                if (!tmpIsAsleep && webViewIsInitialized && wakeupCommand != null) {
                    RemoteCommand cmd = wakeupCommand;
                    wakeupCommand = null;
                    ExecuteRemoteCommands(cmd);
                }

                // Check if we have NFC available and running, if we should
                if (AppState.getRfidEnabled()) {
                    // The adapter is created on the UI thread; doResume enables foreground
                    // dispatch with it and pendingRfidIntent.
                    if (adapter == null) {
                        Log.d(LOG_TAG, "-- NFC: Enabling adapter! -- ");
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    adapter = NfcAdapter.getDefaultAdapter(MainActivity.this);
                                    if (pendingRfidIntent == null) {
                                        // The PendingIntent is mutable so NFC dispatch can add the
                                        // tag extra; SINGLE_TOP delivers it to onNewIntent of this
                                        // running activity.
                                        pendingRfidIntent = PendingIntent.getActivity(
                                                MainActivity.this, 0, new Intent(MainActivity.this, MainActivity.this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
                                    }
                                } catch (Exception e) {
                                    Log.e(LOG_TAG, "Error in InitNFC() getDefaultAdapter", e);
                                }
                            }
                        });
                    }

                } else {
                    // Disabling RFID turns off dispatch and drops the adapter; failures are only
                    // logged.
                    if (adapter != null) {
                        try {
                            Log.d(LOG_TAG, "-- NFC: Disabling adapter! -- ");
                            adapter.disableForegroundDispatch(MainActivity.this);
                        } catch (Exception ex) {
                            Log.e(LOG_TAG, "Failed attempt to disableForegroundDispatch. Ignoring. ", ex);
                        }
                        adapter = null;
                    }
                }
            } finally {
                // Clearing the busy flag in finally keeps the loop usable after exceptions; logs
                // are sent only while connected.
                mainTaskHandlerBusy = false;

                // Ensure device is online before sending log.
                if (isConnected && AppLog.SendLog()) Log.d(LOG_TAG, "Logs sent..");
            }
        }
    };

    /**
     * On the UI thread, removes the view from MainLayout and destroys it. The reference is nulled
     * and the initialized flag cleared even if destroy fails, and a GC runs in every case.
     */
    public void destroyWebView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    try {
                        RelativeLayout vLayout = findViewById(R.id.MainLayout);
                        vLayout.removeView(webView.getWebView());
                        webView.destroy();
                    } catch (Exception e) {
                        Log.i(LOG_TAG, "Failed to destroy webview", e);
                    } finally {
                        webView = null;
                        webViewIsInitialized = false;
                    }
                }
                optimize();
            }
        });
    }

    /**
     * html is a URL to load. An empty string also shows the splash screen, while null skips it.
     */
    public void loadWebView(String html) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (webView == null) {
                    // The web view is created once and reused. Its callbacks send page commands to
                    // ExecuteRemoteCommands and status reports to the LED state and the watchdog.
                    webView = new ChromeWebView() {
                        @Override
                        public void onSetCommand(RemoteCommand result) {
                            ExecuteRemoteCommands(result);
                        }

                        @Override
                        public void onSetResourceStatus(LedController.State state) {
                            AppState.setLedState(state);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // Each status report from the page pushes the watchdog
                                    // deadline 2 minutes ahead and clears the miss counter.
                                    nextWatchDogCheck = System.currentTimeMillis() + ANR_CHECK_FREQUENCY;
                                    watchDogErrorsInARow = 0;
                                }
                            });
                        }
                    };
                }
                webView.loadUrl(html);

                View wv = webView.getWebView();

                // The view is attached only while it has no parent, so repeated loads do not add
                // it twice.
                if (wv.getParent() == null) {
                    // Example: a user agent containing "Chrome/120.0.6099.43 Mobile" yields
                    // version 120.0.6099.43 for the log.
                    Pattern pattern = Pattern.compile("^.*Chrome\\/([0-9.]*)");
                    String orgUa = webView.getUserAgent();
                    Matcher matcher = pattern.matcher(orgUa);

                    if (matcher.find()) {
                        String chromeVersion = matcher.group(1);
                        Log.i(LOG_TAG, "WebView: Chrome Version: " + chromeVersion + ", UserAgent: " + orgUa);
                    }

                    RelativeLayout vLayout = findViewById(R.id.MainLayout);
                    if (vLayout != null) {
                        vLayout.addView(wv);
                    } else {
                        Log.e(LOG_TAG, "Unable to attach main layout!");
                    }
                }

                if (html != null && html.isEmpty()) {
                    InitSplashScreen();
                }
            }
        });
    }

    /**
     * Adds a line to the Crashlytics log sent with later reports, formatted as tag, tab, "::",
     * tab, message.
     */
    public static void LogRemote(String tag, String msg)
    {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(tag + "\t::\t" + msg);
    }

    @Override
    public void onTrimMemory(int level) {
        // Every trim request is recorded as a non-fatal error before the default handling.
        FirebaseCrashlytics.getInstance().recordException((new QcalException("Memory trim requested with level: " + level)));
        Log.i(LOG_TAG, "Memory trim requested with level: " + level);
        super.onTrimMemory(level);
    }

    /**
     * Does not reload the page itself. Clearing the initialized flag and restarting the loop makes
     * its next pass greet the server and load the screen anew.
     */
    public void reloadApp()
    {
        runOnUiThread(new Runnable() {
            public void run() {
                webViewIsInitialized = false;
                mainTaskHandler.removeCallbacks(mainTaskFunction);
                mainTaskHandler.postDelayed(mainTaskFunction, 1000);
                mainTaskHandlerStarted = true;
            }
        });
    }

    /**
     * If the task is locked, lock task is stopped first and nothing is logged; otherwise the
     * reason is logged and sent. The restart follows in every case, even after an exception.
     */
    public void relaunchApp(String context) {
        runOnUiThread(new Runnable() {
            public void run() {
                try
                {
                    if (MainActivity.this.isTaskLocked()) {
                        MainActivity.this.stopLockTask();
                    } else {
                        Log.e(LOG_TAG, "Relaunch: " + context);
                        AppLog.Log("Relaunch: " + context);
                        AppLog.SendLog(true);
                    }
                }
                catch (Exception e)
                {
                    Log.e(LOG_TAG, "Problem relaunch app because of task lock", e);
                    FirebaseCrashlytics.getInstance().recordException(new QcalException("Problem relaunch app because of task lock", e));
                }

                restartApplication(MainActivity.this);
            }
        });
    }

    /**
     * Finishes all activities of the task, starts the package's launch intent, and ends this
     * process with System.exit(0), so the new start comes up in a fresh process.
     */
    public void restartApplication(Activity activity) {

        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        activity.finishAffinity();
        activity.startActivity(intent);
        System.exit(0);
    }

    //endregion <= End main service methods =>
}

/*
 * Holds the app's process-wide device state in static fields and keeps it in step with persisted
 * values and the device service. RestoreState loads saved settings once. sendStateUpdates turns
 * the current state into JSON through getDeviceStateGSON and posts it in an AsyncTask to the
 * screen URL. setInternalStateUpdates parses and applies the reply, persists each changed value
 * and may run a remote command. updateLedState recomputes the LED output from the sleep,
 * blue-saver and requested states whenever one of them changes. Separate lock objects guard the
 * LED, RFID, hash, app and general state groups, and the DEFAULT_HOST constant is the lock for the
 * host and screen-path fields.
 */
package net.pelletro.app.main.helper;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import net.pelletro.app.main.BuildConfig;
import net.pelletro.app.main.DevAdminReceiver;
import net.pelletro.app.main.MainActivity;
import net.pelletro.app.main.helper.led.LedController;
import net.pelletro.app.main.helper.net.Network;
import net.pelletro.app.main.helper.net.NetworkState;
import net.pelletro.app.main.helper.net.PowerSavingMode;
import net.pelletro.app.main.helper.net.QbicHandler;
import net.pelletro.app.main.helper.net.Screen;
import net.pelletro.app.main.helper.net.ServerState;
import net.pelletro.app.main.helper.net.SysResources;
import net.pelletro.app.main.helper.net.UpgradeRecommendation;
import net.pelletro.app.main.helper.schedule.OpeningHours;
import net.pelletro.app.main.helper.schedule.SleepPreventionStates;
import net.pelletro.app.main.helper.schedule.TimeProximityStatus;

public class AppState {
    //region Const's
    private static final String LOG_TAG = AppState.class.getCanonicalName();
    private static final String KEY_BLUE_SAVER = "BLUE-SAVER";
    private static final String KEY_AUTO_UPGRADE = "AUTO-UPGRADE";
    private static final String KEY_OPENING_HOURS = "OPENING-HOURS";
    private static final String KEY_SCREEN_ID = "SCREEN-ID";
    private static final String KEY_SCREEN_NAME = "SCREEN-NAME";
    private static final String KEY_WORKGROUP_ID = "WORKGROUP-ID";
    private static final String KEY_DEV_HOSTS = "DEV-HOSTS";
    private static final String KEY_SCREEN_PATH = "SCREEN-PATH";
    private static final String KEY_TIME_ZONE = "TIME-ZONE";
    private static final String KEY_POWER_SAVING_MODE = "POWER-SAVING-MODE";
    private static final String KEY_LAST_VERSION_CODE = "LAST-VERSION-CODE";
    private static final String KEY_UPGRADE_UNTIL = "UPGRADE-UNTIL";
    private static final String KEY_UPGRADE_PACKAGE = "UPGRADE-PACKAGE";
    private static final String KEY_LOGGING = "LOGGIN-ENABLED";
    private static final String KEY_DEVICE_TYPE = "DEVICE-TYPE";

    /**
     * Fallback host used when setHosts gets no usable list; _devHosts starts out as this single
     * entry.
     */
    private static final String DEFAULT_HOST = "app.screen-service.example";
    /**
     * Path segment placed between the first host and the device ID in the device and upgrade URLs.
     */
    private static final String DEV_PATH = "/device/";
    /**
     * How long a requested upgrade state lasts: 60 * 60 * 1000 = 3,600,000 ms, one hour from
     * setUpgradeMode(true).
     */
    private static final long UPGRADE_STATE_LASTING_FOR = 60 * 60 * 1000;
    /**
     * Window opened by prepareRemoteCommand(true): 30 * 60 * 1000 = 1,800,000 ms, during which
     * getStatesPreventingSleep reports a pending remote command.
     */
    private static final long PREPARE_REMOTE_COMMAND_TIMEOUT = 30 * 60 * 1000;
    /**
     * Computed once when the class loads, from Build fields; getDeviceType falls back to it while
     * the stored type is still None.
     */
    public static final DeviceType PRELIM_DEVICE_TYPE = getPrelimDeviceType();

    //endregion

    //region Queries/Helpers
    private static boolean _autoUpgrade = false;
    /**
     * _usingTmpScreen is true while the last screen URL was the device's temporary one; leaving
     * that mode sets _shouldReload, which getShouldReload hands out once.
     */
    private static boolean _usingTmpScreen;
    private static boolean _shouldReload;
    private static boolean _loggingEnabled = true;

    private static String _appLabel = "Display Client";
    private static long _workgroupID = 0;
    private static Screen _screen = null;
    private static TimeZone _timeZone = TimeZone.getDefault();
    private static DeviceType _deviceType = DeviceType.None;
    private static UpgradeRecommendation upgradeRecommendation;
    private static OpeningHours _openingHours = new OpeningHours();
    private static PowerSavingMode _powerSavingMode = PowerSavingMode.AlwaysOn;
    /**
     * Path and query of the screen URL, empty until one is known; getScreenUrl and updateScreenUrl
     * join it to the first host.
     */
    private static String _screenPath = "";
    /**
     * Hosts in order; the URL builders use index 0, and setHosts replaces an empty input with
     * DEFAULT_HOST.
     */
    private static String[] _devHosts = {DEFAULT_HOST};
    /**
     * Milliseconds added to System.currentTimeMillis() to get the server's clock; taken from the
     * HTTP reply in setInternalStateUpdates and used when matching opening hours.
     */
    private static long _timeDifference = 0;
    private static OperatingState operatingState;
    /**
     * Tracks whether the one-off system info has reached the server: getDeviceStateGSON moves
     * NotSent to InProgress, and the send task's finally block settles it to Sent or back to
     * NotSent.
     */
    private static BootState bootState = BootState.NotSent;

    /**
     * Hash of the last persisted upgrade JSON, 0 when none, so the upgrade package is rewritten
     * only when its JSON text changes.
     */
    private static int upgradeRecommendationHash = 0;
    /**
     * Epoch milliseconds until which upgrade mode is active; 0 or any time already passed means
     * not in upgrade state.
     */
    private static long upgradeStateUntil = 0;
    private static long prepareRemoteCommandUntil = 0;


    private enum BootState {NotSent, InProgress, Sent}
    //endregion

    //region LEDs
    private static boolean _blueSaver = true;
    private static boolean _isInMaintenanceMode = false;
    private static boolean _isAsleep = false;
    /**
     * The LED state requested by callers for when the device is awake; while asleep updateLedState
     * shows blue or off instead.
     */
    private static LedController.State _ledState = LedController.State.Off;
    //endregion

    //region RFID State
    private static boolean _useRfid = false;
    /**
     * Latest snapshot from UpdateNetWorkState, replaced as a whole under _stateLock.
     */
    private static NetworkState networkState;
    //endregion

    // Lock Objects
    private static final Object _stateLock = new Object();
    private static final Object _webHashLock = new Object();
    private static final Object _ledStateLock = new Object();
    private static final Object _rfidLock = new Object();
    private static final Object _appStateLock = new Object();

    //region Accessors
    private static String _webHash = "";
    public static String getHash() { synchronized (_webHashLock) { return _webHash; } }

    private static AppExperienceMode _appExperienceMode = AppExperienceMode.RecurringUser;
    public static AppExperienceMode getNewbieMode() { synchronized (_appStateLock) { return _appExperienceMode; }}
    /**
     * Stores the current version code as the last seen version, so the next RestoreState
     * classifies the run as RecurringUser; nothing is written when the mode is already
     * RecurringUser.
     */
    public static void setNoMoreNewbie() { synchronized (_appStateLock) {
        if (_appExperienceMode == AppExperienceMode.RecurringUser) { return; }

        MainActivity.getInstance().setPersistentValue(KEY_LAST_VERSION_CODE, Integer.toString(BuildConfig.VERSION_CODE));
        _appExperienceMode = AppExperienceMode.RecurringUser;
    }}

    /**
     * A null hash is stored as the empty string, and an unchanged hash returns before logging.
     */
    public static void setHash(String hash) {
        synchronized (_webHashLock) {
            if (hash == null) hash = "";
            if (_webHash.equals(hash)) return;
            _webHash = hash;
            Log.d(LOG_TAG, "New Hash:" + _webHash);
        }
    }

    public static void setMaintenanceMode(boolean mode) { synchronized (_stateLock) { _isInMaintenanceMode = mode; } }
    public static boolean isInMaintenanceMode() { synchronized (_stateLock) { return _isInMaintenanceMode; } }

    /**
     * Persists "1" when enabled and null when disabled; RestoreState treats anything other than
     * "1" as off. The LEDs are recomputed only on a real change.
     */
    public static void setBlueSaver(boolean blueSaver) {
        synchronized (_ledStateLock) {
            if (_blueSaver != blueSaver) {
                _blueSaver = blueSaver;
                String value = _blueSaver ? "1" : null;
                MainActivity.getInstance().setPersistentValue(KEY_BLUE_SAVER, value);
                updateLedState();
            }
        }
    }

    public static boolean isAsleep() {  synchronized (_ledStateLock) { return _isAsleep; } }
    /**
     * The LEDs are recomputed on a change because sleep decides whether the requested state or the
     * blue-saver colour is shown.
     */
    public static void setSleepMode(boolean sleep) {
        RestoreState(); // Just to make sure we loaded saved settings first.

        synchronized (_ledStateLock) {
            if (_isAsleep != sleep) {
                _isAsleep = sleep;
                Log.d(LOG_TAG, "SLEEP STATE: " + (_isAsleep ? "ON" : "OFF"));
                updateLedState();
            }
        }
    }

    /**
     * Duplicate requests return early; otherwise the new state is stored and pushed to the
     * hardware through updateLedState while the LED lock is still held.
     */
    public static void setLedState(LedController.State state) {
        synchronized (_ledStateLock) {
            if (_ledState == state) return;
            Log.d(LOG_TAG, "--  LED State: " + state + "  --");
            _ledState = state;
            updateLedState();
        }
    }

    /**
     * The anonymous Runnable is run directly, so this executes on the calling thread. The target
     * is chosen under the LED lock: asleep with blue saver gives Blue, asleep without it gives
     * Off, and awake gives the last requested state. The hardware call sits outside this method's
     * synchronized block, and a NullPointerException from it is logged instead of propagated.
     */
    public static void updateLedState() {
        new Runnable() {
            public void run() {
                LedController.State newState = null;
                synchronized (_ledStateLock) {
                    if (AppState._isAsleep) {
                        if (AppState._blueSaver) {
                            newState = LedController.State.Blue;
                        } else {
                            newState = LedController.State.Off;
                        }
                    } else {
                        newState = AppState._ledState;
                    }
                }

                if (newState != null)
                    try {
                        LedController.SetState(newState);
                    } catch(NullPointerException ex) {
                        Log.e(LOG_TAG, "Failed to invoke LED state to " + newState, ex);
                    }
            }
        }.run();
    }

    /**
     * Records the requested RFID reading state and logs transitions; repeating the current value
     * does nothing.
     */
    public static void enableRfid(boolean enable) {
        synchronized (_rfidLock) {
            if (_useRfid == enable) return;
            _useRfid = enable;
            Log.d(LOG_TAG, "-- REQUEST TO " + (enable ? "ENABLE" : "DISABLE") + " RFID ADAPTER READING --");
        }
    }
    private static String _rfid = "";
    public static boolean getRfidEnabled() {  synchronized (_rfidLock) { return _useRfid; } }
    public static String getRFID() {  synchronized (_rfidLock) { return _rfid; } }

    /**
     * The stored RFID is replaced and logged only when Utils.stringEquals reports a difference.
     */
    public static void setRFID(String rfid) {
        synchronized (_rfidLock) {
            if (Utils.stringEquals(_rfid, rfid, true)) return;

            _rfid = rfid;
            Log.d(LOG_TAG, "New RFID:" + _rfid);
        }
    }
    // ===========================================================

    public static TimeProximityStatus getScheduledTimeProximityStatus() {
        // AlwaysOn and AlwaysSave give fixed awake or asleep answers, and Testing derives one from
        // the time difference. Any other mode matches the opening hours against server time in the
        // configured zone. Without a week schedule the device stays awake and reports the states
        // that prevent sleep.
        synchronized (_stateLock) {
            switch (_powerSavingMode) {
                case AlwaysOn:  return new TimeProximityStatus(true, null, 0);
                case AlwaysSave: return new TimeProximityStatus(false, null, 0);
                case Testing: return TimeProximityStatus.getTest(_timeDifference);
                default:
                    if (_openingHours != null && _openingHours.WeekSchedule != null) {
                        Calendar nowToSchedule = Calendar.getInstance(_timeZone);

                        // Shifting local time by _timeDifference makes the schedule follow the
                        // server's clock; with a difference of 120000 ms the schedule is evaluated
                        // two minutes ahead of the local clock.
                        nowToSchedule.setTimeInMillis(System.currentTimeMillis() + _timeDifference);

                        return _openingHours.getTimeProximityStatus(nowToSchedule);
                    } else {
                        return new TimeProximityStatus(true, getStatesPreventingSleep(), 0);
                    }
            }
        }
    }

    public static long getTimeDifference() { synchronized (_stateLock) { return _timeDifference; } }

    /**
     * The change flag compares the upgrade state before the window is touched with the requested
     * mode; when they differ, the state is sent to the server and the window is persisted. A
     * window opens only when a recommendation exists; otherwise upgrade mode is cleared. Returns
     * the recommended version name, or null without a recommendation.
     */
    public static String setUpgradeMode(boolean newMode) {
        boolean changed;
        String version = null;
        synchronized (_stateLock) {
            changed = isInUpgradeState() != newMode;

            if (upgradeRecommendation != null) {
                upgradeStateUntil = newMode ? System.currentTimeMillis() + UPGRADE_STATE_LASTING_FOR : 0;
                version = upgradeRecommendation.VersionName;
            } else {
                upgradeStateUntil = 0;
            }
        }

        if (changed) {
            sendStateUpdates();
            persistUpgradeState();
        }

        return version;
    }

    /**
     * Asks DevicePolicyManager whether this app's package, taken from the admin receiver's
     * component, is the device owner.
     */
    public static boolean getIsDeviceOwnerMode() {
        DevicePolicyManager mgr = (DevicePolicyManager)
                MainActivity.getInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);
        return mgr.isDeviceOwnerApp(DevAdminReceiver.getComponentName(MainActivity.getContext()).getPackageName());
    }

    /**
     * Auto-upgrade needs both the stored flag and kiosk mode. Kiosk mode comes from the privileged
     * vendor mode when the device type supports it, otherwise from device-owner status.
     */
    public static boolean getAutoUpgrade() {
        Boolean isKiosk = getPrivilegedKioskMode();
        if (isKiosk == null) isKiosk = getIsDeviceOwnerMode();

        synchronized (_stateLock) {  return _autoUpgrade && isKiosk; }
    }
    /**
     * Writes "1" or "0" every time, even when the value is unchanged; RestoreState handles a
     * missing value separately by choosing a default from the device type.
     */
    public static void setAutoUpgrade(boolean enabled) {
        synchronized (_stateLock) {
            _autoUpgrade = enabled;
            String value = _autoUpgrade ? "1" : "0";
            MainActivity.getInstance().setPersistentValue(KEY_AUTO_UPGRADE, value);
        }
    }


    public static String getAppLabel() {
        synchronized (_appStateLock) { return _appLabel; }
    }

    /**
     * Until a device type is stored or received from the server, the type guessed from the
     * hardware at class load is returned.
     */
    public static DeviceType getDeviceType() {
        synchronized (_stateLock) { return _deviceType == DeviceType.None ? PRELIM_DEVICE_TYPE : _deviceType; }
    }
    /**
     * Tries the manufacturer first, then Build.MODEL, then Build.DEVICE; the first match wins, and
     * an unrecognised model is logged and yields None. Several model strings share one type; for
     * example both rk3399 strings map to the same type whether they appear as model or as device
     * name.
     */
    private static DeviceType getPrelimDeviceType() {
        if (Build.MANUFACTURER.equals("qbic")) { return DeviceType.QBic; }

        switch (Build.MODEL) {
            case "rk3566_r":
            case "AD-RM101T": return DeviceType.ADisplay;
            case "APPC-10N-S-series.R25":
            case "APPC-10-S-series.R25": return DeviceType.APPC_R25;
            case "APPC-10N-XP-SLB-R23-series":
            case "APPC-10-XP-SLB-R23-series": return DeviceType.APPC_R23;
            case "APPC-10XN-Series":
            case "APPC-10-XN-SLB-Series":
            case "APPC-10-SLB-Series":
            case "APPC-10SLB":
            case "APPC-10X-Series":
            case "APPC-10-X-SLB-Series": return DeviceType.APPC_NEW;
            case "APPC-10DSQ": return DeviceType.APPC_OLD;

            case "rk3399_Android13":
            case "rk3399_Android12": return DeviceType.Iiyama;

            case "rk3566": return DeviceType.Iiyama;

            case "rk3126c":
            case "rk312x": return DeviceType.FenraVio;

            case "Android SDK built": return DeviceType.AndroidSDK;
        }

        switch (Build.DEVICE) {
            case "rk3399_Android13":
            case "rk3399_Android12": return DeviceType.Iiyama;
        }

        Log.e(LOG_TAG, "LedController: Unrecognized hardware model " + Build.MODEL);

        return DeviceType.None;
    }

    public static OperatingState getOperatingState() { synchronized (_stateLock) { return operatingState; } }
    /**
     * Repeats are ignored; a new state is written to the Android log and to the app's own AppLog.
     */
    public static void setOperatingState(OperatingState state) {
        synchronized (_stateLock) {
            if (operatingState == state) return;
            operatingState = state;
            Log.d(LOG_TAG, "New State: " + operatingState);
            AppLog.Log("State: " + operatingState);
        }
    }

    public static long getWorkgroupID() { synchronized (_appStateLock) { return _workgroupID; } }
    /**
     * Returns a fresh Screen with only ID and Name copied, so callers can't change the shared
     * instance; null when no screen is assigned.
     */
    public static Screen getScreenInfo() {
        synchronized (_appStateLock) {
            if (_screen == null) return null;

            Screen copy = new Screen();
            copy.ID = _screen.ID;
            copy.Name = _screen.Name;

            return copy;
        }
    }

    /**
     * Copies the four recommendation fields into a new object under the state lock, so the caller
     * gets a snapshot that later server updates won't alter.
     */
    public static UpgradeRecommendation getUpgradeRecommendation() {
        synchronized (_stateLock) {
            if (upgradeRecommendation == null) return null;

            UpgradeRecommendation up = new UpgradeRecommendation();
            up.VersionName = upgradeRecommendation.VersionName;
            up.Filename = upgradeRecommendation.Filename;
            up.Type = upgradeRecommendation.Type;
            up.FileIsDownloaded = upgradeRecommendation.FileIsDownloaded;

            return up;
        }
    }
    /**
     * Normalises the given hosts and stores them only if they differ from the current list. A null
     * or empty array, or an empty first entry, resets the list to DEFAULT_HOST.
     */
    public static void setHosts(String... hosts) {

        if (hosts == null || hosts.length == 0 || hosts[0].isEmpty())
            hosts = new String[]{DEFAULT_HOST};

        // Host and screen-path fields share the DEFAULT_HOST string constant as their lock.
        synchronized (DEFAULT_HOST) {
            boolean isChanged = hosts.length != _devHosts.length;
            // try to pass the whole URLs here as well.
            for (int i = 0; i < hosts.length; i++) {
                // Entries are compared in lower case. An entry beginning with http is reduced to
                // its host, and one malformed URL aborts the whole update without storing
                // anything.
                String hostname = hosts[i].toLowerCase();

                // A full URL was declared instead of just the host? parse it!
                if (hostname.startsWith("http")) {
                    try {
                        URL url = new URL(hostname);
                        hostname = url.getHost();
                        hosts[i] = hostname;
                    } catch (MalformedURLException e) {
                        Log.e(LOG_TAG, "SetHosts: Invalid URL '" + hostname + "' declared!", e);
                        return;
                    }
                }

                // Once a length difference or an earlier mismatch is found, the loop continues
                // only to reduce the remaining URLs to hosts.
                if (isChanged) continue;
                isChanged = !hostname.equals(_devHosts[i]);
            }
            if (!isChanged) { return; } // No change needed.

            // Joined with commas because RestoreState splits the persisted value on commas; for
            // example hosts a and b persist as "a,b".
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < hosts.length; i++) {
                if (i > 0) sb.append(",");
                sb.append(hosts[i]);
            }

            String hostStr = sb.toString();
            MainActivity.getInstance().setPersistentValue(KEY_DEV_HOSTS, hostStr);
            _devHosts = hosts;
            AppLog.Log("New Hosts: " + hostStr);

            // A host change also leaves temporary-screen mode, which flags a reload if that mode
            // was active.
            switchTempProductionState(false);
        }
    }

    /**
     * Builds a new NetworkState snapshot and swaps it in under the state lock. With checkWifi
     * true, the Wi-Fi details and the interface list are refreshed. With it false, only the
     * connection type is new: the Wi-Fi data and networks of the previous snapshot are carried
     * over, and the interface scan done here is discarded.
     */
    public static void UpdateNetWorkState(boolean checkWifi, Context context) {
        if (checkWifi) { Log.d(LOG_TAG, "Updating all network states"); }

        NetworkState ns = new NetworkState();

        try {
            ns.ConnectionType = Utils.getConnectionType(context);
            // If the connection type can't be read, the snapshot keeps its default values and the
            // scan continues.
            ns.IsConnected = ns.ConnectionType != Utils.ConnectionType.None;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "UpdateNetWorkState", ex);
        }

        ArrayList<Network> networks = new ArrayList<Network>();
        QbicHandler.QbicInfo qbicInfo = GetQbicInfo();
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        try {

            // Each interface becomes a Network with a hex MAC, name, up flag, non-loopback
            // addresses and prefix lengths; names starting with dummy are skipped.
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = intf.getHardwareAddress();

                Network nw = new Network();
                nw.MAC = mac != null ? Utils.bytesToHex(mac) : "";
                nw.Name = intf.getName();
                nw.Up = intf.isUp();

                if (nw.Name.startsWith("dummy")) continue;

                // When the vendor handler supplies info, the MACs come from it instead, with
                // colons removed to match the hex format; lo is given the Ethernet MAC.
                if (qbicInfo != null) {
                    switch (nw.Name) {
                        case "eth0":
                            nw.MAC = qbicInfo.ethMac.replace(":", "");
                            break;
                        case "lo":
                            nw.MAC = qbicInfo.ethMac.replace(":", "");
                            break;
                        case "wlan0":
                            nw.MAC = qbicInfo.wifiMac.replace(":", "");
                            break;
                    }
                } else {
                    // On API level S_V2 and later, a wlan0 interface without a hardware address
                    // takes the MAC string reported by WifiManager instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
                        if (nw.Name.equals("wlan0") && (mac == null || mac.length == 0)) {
                            mac = wifiManager.getConnectionInfo().getMacAddress().getBytes();
                            nw.MAC =  mac != null ? Utils.bytesToHex(mac) : "";
                        }
                    }
                }


                ArrayList<InetAddress> addrs = Collections.list(intf.getInetAddresses());

                ArrayList<String> addresses = new ArrayList<String>();
                for (InetAddress addr : addrs) {
                    if (addr.isLoopbackAddress()) { continue;  }

                    // Strip the IPv6 scope suffix
                    String ip = addr.getHostAddress();
                    // For example, fe80::1%wlan0 becomes FE80::1 once the scope is cut and the
                    // text is upper-cased.
                    int indexOfScopeSep = ip.indexOf('%');
                    if (indexOfScopeSep >= 0) { ip = ip.substring(0, indexOfScopeSep); }

                    addresses.add(ip.toUpperCase());
                }

                nw.IPs = new String[addresses.size()];
                addresses.toArray(nw.IPs);

                if (intf.getInterfaceAddresses() != null) {
                    // Defaults of 32 and 64 hold when an address family is absent; otherwise the
                    // last address of each family sets that family's prefix length.
                    nw.IPv4Mask = 32; nw.IPv6Mask = 64;
                    for (InterfaceAddress iaddr: intf.getInterfaceAddresses()) {
                        if (iaddr.getAddress() instanceof Inet4Address)
                            nw.IPv4Mask = iaddr.getNetworkPrefixLength();
                        else nw.IPv6Mask = iaddr.getNetworkPrefixLength();
                    }
                }

                networks.add(nw);
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to enumerate network interfaces.", e);
        }

        if (checkWifi) {
            try {
                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wm.getConnectionInfo();
                if (wifiInfo != null) {
                    ns.Wifi.SSID = wifiInfo.getSSID();
                    ns.Wifi.LinkSpeed = wifiInfo.getLinkSpeed();
                    ns.Wifi.RSSI = wifiInfo.getRssi();
                    // calculateSignalLevel with 100 levels maps the RSSI to a strength from 0 to
                    // 99.
                    ns.Wifi.Strength = WifiManager.calculateSignalLevel(ns.Wifi.RSSI, 100);
                    ns.Wifi.Frequency = wifiInfo.getFrequency();
                }
            } catch (Exception ex) {  Log.e(LOG_TAG, "Error getting Wifi Info", ex); }

            ns.Networks = new Network[networks.size()];
            networks.toArray(ns.Networks);

            synchronized (_stateLock) { networkState = ns; }
        } else {
            synchronized (_stateLock) {
                ns.Wifi = networkState.Wifi;
                ns.Networks = networkState.Networks;
                networkState = ns;
            }
        }
    }

    /**
     * Reads the connection type of the latest snapshot, so UpdateNetWorkState must have run at
     * least once before this is called.
     */
    public static Utils.ConnectionType ConnectedState() {
        synchronized (_stateLock) { return networkState.ConnectionType; }
    }

    /**
     * Loads persisted settings into the static fields once per process; later calls return at the
     * first check. LED, app and general state are each restored under their own lock. The upgrade
     * recommendation and the host and path values are applied after the restored flag is set.
     */
    public static void RestoreState() {
        synchronized (_stateLock) { if (_appStateRestored) { return; } }

        MainActivity app = MainActivity.getInstance();

        synchronized (_ledStateLock) {
            _blueSaver = "1".equals(app.getPersistentValue(KEY_BLUE_SAVER, null));
        }

        synchronized (_appStateLock) {
            PackageManager pm = app.getPackageManager();
            ApplicationInfo appInfo;
            try {
                appInfo = pm.getApplicationInfo(BuildConfig.APPLICATION_ID, 0);
            } catch (final PackageManager.NameNotFoundException e) {
                appInfo = null;
            }
            // The label falls back to Unknown when the package manager doesn't know this
            // application ID.
            _appLabel = (String)(appInfo != null ? pm.getApplicationLabel(appInfo) : "Unknown");

            String prevVer = app.getPersistentValue(KEY_LAST_VERSION_CODE, null);
            // No stored version means FirstTime, the current version code means RecurringUser, and
            // any other value means JustUpgraded; for example, stored 41 with VERSION_CODE 42
            // gives JustUpgraded.
            _appExperienceMode = prevVer == null ? AppExperienceMode.FirstTime :
                    Utils.stringEquals(Integer.toString(BuildConfig.VERSION_CODE), prevVer) ?
                            AppExperienceMode.RecurringUser :
                            AppExperienceMode.JustUpgraded;
        }

        // Makes sure the "isDefaultLauncher" is accurate.
        checkAppIsDefaultLauncher(true);


        String upgradeJson;
        synchronized (_stateLock) {

            String upgStateUntil = app.getPersistentValue(KEY_UPGRADE_UNTIL, "0");
            // A missing value reads as "0", so the window stays closed; a stored time that has
            // already passed also counts as closed in isInUpgradeState.
            upgradeStateUntil = upgStateUntil != null ? Long.parseLong(upgStateUntil) : 0;
            upgradeJson = app.getPersistentValue(KEY_UPGRADE_PACKAGE, null);
            // Hashing the stored JSON lets setInternalStateUpdates skip rewriting an unchanged
            // package.
            upgradeRecommendationHash = upgradeJson != null ? upgradeJson.hashCode() : 0;

            String tmpStr = app.getPersistentValue(KEY_POWER_SAVING_MODE, PowerSavingMode.AlwaysOn.toString());
            _powerSavingMode = PowerSavingMode.valueOf(tmpStr);

            tmpStr = app.getPersistentValue(KEY_TIME_ZONE, "UTC");
            _timeZone = TimeZone.getTimeZone(tmpStr);

            _loggingEnabled = "1".equals(app.getPersistentValue(KEY_LOGGING, "1"));
            // The device type is restored before the auto-upgrade default below, because that
            // default depends on it.
            _deviceType = DeviceType.valueOf(app.getPersistentValue(KEY_DEVICE_TYPE, _deviceType.toString()));
            AppLog.setEnabled(_loggingEnabled);


            tmpStr = app.getPersistentValue(KEY_OPENING_HOURS, null);
            _openingHours = tmpStr != null
                    ? new Gson().fromJson(tmpStr, OpeningHours.class) // Deserialize.
                    : new OpeningHours();

            _screen = new Screen();
            _screen.ID = app.getPersistentValue(KEY_SCREEN_ID, "");
            _screen.Name = app.getPersistentValue(KEY_SCREEN_NAME, "");
            _workgroupID = Long.parseLong(app.getPersistentValue(KEY_WORKGROUP_ID, "0"));

            if (_screen.ID.isEmpty() && _screen.Name.isEmpty())
                _screen = null;


            // An unset flag enables auto-upgrade only for the device type served by the vendor
            // handler.
            switch (app.getPersistentValue(KEY_AUTO_UPGRADE, "")) {
                case "1": _autoUpgrade = true; break;
                case "0": _autoUpgrade = false; break;
                default:
                    _autoUpgrade = _deviceType == DeviceType.QBic;
                    break;
            }

            // Set inside the state lock, which the early-return check at the top also takes.
            _appStateRestored = true;
        }

        if (upgradeJson != null) {
            upgradeRecommendation = new Gson().fromJson(upgradeJson, UpgradeRecommendation.class);
        }

        // Check URL restore call
        String devHosts = app.getPersistentValue(KEY_DEV_HOSTS, null);
        String screenPath = app.getPersistentValue(KEY_SCREEN_PATH, null);

        // Hosts are restored only when a non-empty list was saved; otherwise the default list
        // stays.
        if (devHosts != null && !devHosts.isEmpty()) {
            Log.d(LOG_TAG, "Restoring hosts: " + devHosts);
            synchronized (DEFAULT_HOST) { _devHosts = devHosts.split(","); }
        }

        if (screenPath != null && !screenPath.isEmpty()) {
            Log.d(LOG_TAG, "Restoring screen path: " + screenPath);

            synchronized (DEFAULT_HOST) { _screenPath = screenPath; }
        }

    }

    /**
     * When privileged kiosk mode is known, it decides the result and refreshes the cache.
     * Otherwise the cached answer is reused, unless none exists yet or newCheck forces a new
     * lookup.
     */
    public static boolean checkAppIsDefaultLauncher(boolean newCheck) {
        Boolean privileged = AppState.getPrivilegedKioskMode();
        if (privileged != null) {
            synchronized (_appStateLock) {
                if (_appIsDefaultLauncher != privileged) {
                    _appIsDefaultLauncher = privileged;
                    Log.i(LOG_TAG, privileged
                            ? "== APP IS PRIV. DEFAULT LAUNCHER =="
                            : "== APP IS - NOT - PRIV. DEFAULT LAUNCHER ==");
                }
                return _appIsDefaultLauncher;
            }
        }

        synchronized (_appStateLock) {
            if (_appIsDefaultLauncher == null || newCheck) {
                MainActivity activity = MainActivity.getInstance();
                // API 29 and later ask RoleManager for the home role; older versions resolve the
                // HOME intent and compare the chosen package with this application ID.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    // New way from APILevel 29 and up
                    RoleManager rMan = (RoleManager) activity.getSystemService(Context.ROLE_SERVICE);
                    _appIsDefaultLauncher = rMan.isRoleHeld(RoleManager.ROLE_HOME);
                } else {
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_HOME);
                    final ResolveInfo res = activity.getPackageManager().resolveActivity(i, 0);
                    String currentLauncherPackage = res.activityInfo.packageName;
                    _appIsDefaultLauncher = Utils.stringEquals(currentLauncherPackage, BuildConfig.APPLICATION_ID);
                }

                Log.i(LOG_TAG, _appIsDefaultLauncher
                        ? "== APP IS DEFAULT LAUNCHER =="
                        : "== APP IS - NOT - DEFAULT LAUNCHER ==");
            }
        }

        return _appIsDefaultLauncher;
    }

    /**
     * Memory figures stay 0 when no activity is available, since MemoryInfo is then never filled.
     * Sizes are in MiB: dividing by 0x100000 and shifting right by 20 both divide by 1,048,576, so
     * 2,147,483,648 free bytes are reported as 2048.
     */
    public static SysResources GetSysResources() {
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        MainActivity activity = MainActivity.getInstance();
        ActivityManager actManager = activity != null
                ? (ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE)
                : null;
        if (actManager != null) actManager.getMemoryInfo(memInfo);

        SysResources res = new SysResources();
        res.TotalAvailableMem = memInfo.availMem / 0x100000L;
        res.TotalUsedMem = (memInfo.totalMem - memInfo.availMem) / 0x100000L;

        // Disk figures describe the filesystem holding the Android root directory; block counts
        // are cast to long before multiplying, so large disks don't overflow int.
        StatFs statFs = new StatFs(Environment.getRootDirectory().getAbsolutePath());
        res.Disk0SizeTotal = ((long)statFs.getBlockCount() * statFs.getBlockSize()) >> 20;
        res.Disk0SizeFree = ((long)statFs.getAvailableBlocks() * statFs.getBlockSize()) >> 20;

        return res;
    }

    /**
     * Uses the cached launcher answer unless none has been computed yet.
     */
    public static boolean isDefaultLauncher() {
        return checkAppIsDefaultLauncher(false);
    }

    // Intent Requst ID:
    private static int _alarmIntentRequestID = 0;
    /**
     * The ID is derived from the wall-clock boot time, so it stays the same across calls within
     * one boot. For example, a boot time of 1,000,000,000,000 ms gives 1,000,000,000,000 mod
     * 134217727 = 77,933,850. Zero marks the ID as not yet computed, so a zero remainder is
     * recomputed on every call.
     */
    public static int getAlarmIntentRequestID() {
        synchronized (_appStateLock) {
            if (_alarmIntentRequestID == 0) {
                long boot = System.currentTimeMillis() - SystemClock.elapsedRealtime();
                long time = boot % 134217727;
                _alarmIntentRequestID = (int) time;
            }

            return _alarmIntentRequestID;
        }
    }

    /**
     * With checkState true, the version is returned only while the upgrade window is open; the
     * result is null whenever there is no recommendation.
     */
    public static String getUpgradeVersion(boolean checkState) {
        synchronized (_stateLock) {
            if (upgradeRecommendation == null) { return null; }

            return checkState && !isInUpgradeState() ? null  : upgradeRecommendation.VersionName;
        }
    }

    /**
     * Looks for the file under the upgrade tool's download path, joined by plain concatenation.
     */
    private static boolean checkFileIsDownloaded(String filename) {
        UpgradeTool tool = new UpgradeTool();
        File file = new File(tool.downloadPath + filename);
        return file.exists();
    }

    /**
     * Built from the first host, DEV_PATH and the device ID, followed by the upgrade file as a
     * query parameter.
     */
    public static String GET_UPGRADE_URL(String upgradeFile) {
        synchronized (AppState.DEFAULT_HOST) {
            return "https://" + _devHosts[0] + DEV_PATH + AppVersion.SysState.AndroidDeviceID + "/?upgrade=" + upgradeFile;
        }
    }

    public static String GET_DEVICE_URL_END_POINT() {
        synchronized (AppState.DEFAULT_HOST) {
            return "https://" + _devHosts[0] + DEV_PATH + AppVersion.SysState.AndroidDeviceID + "/";
        }
    }

    /**
     * Records whether the server's URL is the device's temporary one, stores its path and query
     * when they changed, and returns that path on the first configured host instead of the
     * server's host. A malformed URL returns null after the temporary-mode switch has already
     * happened.
     */
    public static String updateScreenUrl(String screenUrl) {
        String result = null;
        synchronized (AppState.DEFAULT_HOST) {

            Log.d(LOG_TAG, "Screen URL: " + screenUrl);
            switchTempProductionState(isUsingTempDeviceUrl(screenUrl));

            try {
                URL url = new URL(screenUrl);
                String path = url.getFile();
                if (!Utils.stringEquals(path, _screenPath, true)) {
                    _screenPath = path;
                    Log.d(LOG_TAG, "Updating Screen Path: " + _screenPath);
                    MainActivity.getInstance().setPersistentValue(KEY_SCREEN_PATH, _screenPath);
                }

                if (_devHosts.length > 0) {
                    result = "https://" + _devHosts[0] + _screenPath;
                }
            } catch (MalformedURLException ex) {
                Log.e(LOG_TAG, "Malformed URL: " + screenUrl);
                return null;
            }
        }

        return result;
    }

    /**
     * Case-insensitive check for a /TMP-<device ID>/ segment anywhere in the URL.
     */
    private static boolean isUsingTempDeviceUrl(String screenUrl) {
        if (screenUrl == null) return false;
        return screenUrl.toUpperCase().contains("/TMP-" + AppVersion.SysState.AndroidDeviceID.toUpperCase() + "/");
    }

    /**
     * Returns true only when the mode flips; switching back to production flags one reload.
     */
    private static boolean switchTempProductionState(boolean tmpMode) {
        if (tmpMode == _usingTmpScreen)
            return false;

        Log.d(LOG_TAG, "Switching from using " +
                (tmpMode ? "Production screen URL" : "Temporary screen URL") +
                " --> " +
                (tmpMode ? "Temporary screen URL" : "Production screen URL") + ".");

        _usingTmpScreen = tmpMode;
        if (!_usingTmpScreen)
            _shouldReload = true; // Reload when returning to the production screen.

        return true;
    }

    /**
     * Null until a screen path is known, so state sending is aborted until the first screen URL
     * arrives.
     */
    public static String getScreenUrl() {
        synchronized (AppState.DEFAULT_HOST) {
            return _screenPath.isEmpty() ? null : ("https://" + _devHosts[0] + _screenPath);
        }
    }

    /**
     * Reads and clears the reload flag in one step, so only one caller sees each reload.
     */
    public static boolean getShouldReload() {
        synchronized (AppState.DEFAULT_HOST) {
            if (!_shouldReload) return false;
            _shouldReload = false;
            return true;
        }
    }

    /**
     * Posts the JSON state to the screen URL in the background and applies the parsed reply on the
     * main thread in onPostExecute. The result is null when there is no screen URL, the POST fails
     * or the server answers with anything other than 200.
     */
    private static class AsyncStateSendNotification extends AsyncTask<String, Void, ServerState> {
        private static final String LOG_TAG = AppState.LOG_TAG +".AsyncStateSendNotification";

        @Override
        protected ServerState doInBackground(String... strings) {
            String url = AppState.getScreenUrl();
            String data = strings[0];
            ServerState result = null;

            try {
                if (url == null) {
                    Log.e(LOG_TAG, "Aborting states: Screen URL not ready!");
                    return null;
                }

                // Adds appversion with & if the URL already has a query, otherwise with ?.
                url += (url.indexOf('?') > -1 ? "&" : "?") + "appversion=" + AppVersion.SysState.AppVersionName;

                Log.d(LOG_TAG, "State ==>: " + data);

                try {
                    HttpResponse httpResp = Utils.PostJSON(url, data );
                    if (httpResp.HttpResponseCode == 200) {
                        String str = Utils.ConvertStreamToString(httpResp.ResponseStream);
                        Log.d(LOG_TAG, "State <==: " + str);

                        ServerState res = getServerState(str);
                        // The server clock offset measured on the HTTP response is attached, so
                        // setInternalStateUpdates can adopt it.
                        res.HasTimeDifference = httpResp.HasTimeDifference;
                        res.TimeDifference = httpResp.TimeDifference;

                        result = res;
                        return res;
                    } else {
                        Log.e(LOG_TAG, "Unable to fetch device service data from " + url + ", server returned: " + httpResp.HttpResponseCode);
                    }
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "Unable to deliver state.", ex);
                }

            } finally {
                // Boot info only counts as sent after a successful delivery.
                synchronized (_stateLock) {
                    // The early return for a missing URL also passes through here, so boot info is
                    // included again in the next report.
                    if (bootState == BootState.InProgress) {
                        bootState = result != null ? BootState.Sent : BootState.NotSent;
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(ServerState serverState) {
            super.onPostExecute(serverState);

            // Null replies change nothing, so a failed send leaves all state as it was.
            if (serverState != null) setInternalStateUpdates(serverState);
        }

        /**
         * Text wrapped in angle brackets is read as XML by searching for three tags after
         * lower-casing the whole reply; anything else is parsed as ServerState JSON. Empty input
         * and invalid JSON both yield a default ServerState.
         */
        private ServerState getServerState(String str) {

            ServerState ret = new ServerState();
            if (str == null || str.isEmpty()) return ret;

            if (str.startsWith("<") && str.endsWith(">")) { // XML Data?
                str = str.toLowerCase();
                int tagPos = str.indexOf("<remotecommand>");
                int endTagPos = str.indexOf("</remotecommand>", tagPos + 1);

                if (tagPos > -1 && endTagPos > 0) {
                    try {
                        // 15 is the length of <remotecommand>, so the substring starts right after
                        // the opening tag.
                        String cmd = str.substring(tagPos + 15, endTagPos);
                        ret.Command = Utils.string2Enum(RemoteCommand.class, cmd, true);
                    } catch (StringIndexOutOfBoundsException ex) {
                        Log.e(LOG_TAG, "Unable to extract command from: " + str, ex);
                    }
                }

                tagPos = str.indexOf("<devicetype>");
                endTagPos = str.indexOf("</devicetype>", tagPos + 1);

                if (tagPos > -1 && endTagPos > 0) {
                    try {
                        // 12 is the length of <devicetype>.
                        String deviceType = str.substring(tagPos + 12, endTagPos);
                        Log.i(LOG_TAG, "DeviceType tag found with '" + deviceType + "'");
                        ret.DeviceType = Utils.string2Enum(DeviceType.class, deviceType, true);
                    } catch (StringIndexOutOfBoundsException ex) {
                        Log.e(LOG_TAG, "Unable to extract DeviceType from: " + str, ex);
                    }
                }

                tagPos = str.indexOf("<resourcestatus>");
                endTagPos = str.indexOf("</resourcestatus>", tagPos + 1);

                if (tagPos > -1 && endTagPos > 0) {
                    try {
                        // 16 is the length of <resourcestatus>; 0 maps to green, 1 to red and
                        // anything else to off.
                        String res = str.substring(tagPos + 16, endTagPos);
                        switch (res) {
                            case "0": ret.LedState = LedController.State.Green; break;
                            case "1": ret.LedState = LedController.State.Red; break;
                            default:
                                ret.LedState = LedController.State.Off; break;
                        }
                    } catch (StringIndexOutOfBoundsException ex) {
                        Log.e(LOG_TAG, "Unable to extract command from: " + str, ex);
                    }
                }

            } else {                               // Parse Server state JSON objects.
                Gson gson = new Gson();

                try {
                    ret = gson.fromJson(str, ServerState.class);
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "Invalid JSON: " + str, ex);
                }
            }

            return ret;
        }
    }

    /**
     * Returns null for other manufacturers; the handler is created lazily and shared with
     * getPrivilegedKioskMode.
     */
    public static QbicHandler.QbicInfo GetQbicInfo() {
        if (!"qbic".equals(Build.MANUFACTURER)) { return null; }

        if (qbicHandler == null) { qbicHandler = new QbicHandler(); }
        return qbicHandler.getInfo();
    }
    private static QbicHandler qbicHandler = null;

    /**
     * Applies a server reply field by field, persisting each value that changed. Blue saver comes
     * first under the LED lock, then the general state under _stateLock, then the upgrade package
     * and RFID. Any remote command runs last, so it runs against the updated state.
     */
    private static void setInternalStateUpdates(ServerState s) {
        setBlueSaver(s.BlueSaver);

        int hash = 0;
        String upgradeJson = null;
        MainActivity activity = MainActivity.getInstance();
        synchronized (_stateLock) {
            Gson gson = new Gson();

            if (s.HasTimeDifference) {
                _timeDifference =  s.TimeDifference;
            }

            if (s.TZI != null) {
                TimeZone tz = TimeZone.getTimeZone(s.TZI);
                // An unknown ID gives GMT.
                if (tz == null || (tz.getID().equals("GMT") && !s.TZI.equals("GMT"))) {
                    Log.e(LOG_TAG, "TimeZone: Illegal timezone returned: '" + s.TZI + "'");
                } else if (tz.hashCode() != _timeZone.hashCode()) {
                    Log.e(LOG_TAG, "TimeZone: Changing from '" + _timeZone.getDisplayName() + "' to '" + tz.getDisplayName() + "'");
                    _timeZone = tz;
                    activity.setPersistentValue(KEY_TIME_ZONE, tz.getID());
                }
            }

            // A missing power mode becomes AlwaysOn before the comparison, so it is persisted as
            // AlwaysOn.
            if (s.PowerMode == null) {
                Log.e(LOG_TAG, "Failed to deserialize the power mode enumeration!");
                s.PowerMode = PowerSavingMode.AlwaysOn;
            }

            if (_powerSavingMode != s.PowerMode) {
                _powerSavingMode = s.PowerMode;
                activity.setPersistentValue(KEY_POWER_SAVING_MODE, _powerSavingMode.toString());
            }

            //region Opening hours
            if (s.Schedule != null && (_openingHours != null ? _openingHours.HashCode : 0) != s.Schedule.HashCode) {
                // Opening hours are replaced only when the server's schedule hash differs from the
                // current one (0 when there is none). They are stored as JSON, which RestoreState
                // deserializes with Gson.
                _openingHours = s.Schedule;
                activity.setPersistentValue(KEY_OPENING_HOURS, gson.toJson(_openingHours));

            }
            //endregion

            //region Device screen.
            if (s.Screen != null) {
                // A null screen from the server clears both the field and the persisted ID and
                // name; with both empty, RestoreState sees no screen.
                if (_screen == null || !Utils.stringEquals(_screen.ID, s.Screen.ID) || !Utils.stringEquals(_screen.Name, s.Screen.Name)) {
                    _screen = new Screen();
                    _screen.ID = s.Screen.ID;
                    _screen.Name = s.Screen.Name;

                    activity.setPersistentValue(KEY_SCREEN_ID, _screen.ID);
                    activity.setPersistentValue(KEY_SCREEN_NAME, _screen.Name);
                }

            } else if (_screen != null) {
                _screen = null;
                activity.setPersistentValue(KEY_SCREEN_ID, "");
                activity.setPersistentValue(KEY_SCREEN_NAME, "");
            }
            //endregion

            //region Workgroup Updates
            if (s.WorkgroupID != _workgroupID) {
                activity.setPersistentValue(KEY_WORKGROUP_ID, Long.toString(s.WorkgroupID));
                _workgroupID = s.WorkgroupID;
            }
            //endregion

            //region Other state properties
            if (_loggingEnabled != s.Logging) {
                _loggingEnabled = s.Logging;
                AppLog.setEnabled(_loggingEnabled);
                activity.setPersistentValue(KEY_LOGGING, _loggingEnabled ? "1" : "0");
            }

            // Only a non-null type that differs from the current one is taken; it refreshes the
            // LEDs and is persisted for the next restore.
            if (s.DeviceType != null && s.DeviceType != _deviceType) {
                _deviceType = s.DeviceType;
                Log.i(LOG_TAG, "SetState: DeviceType '" +  _deviceType + "' => '" + s.DeviceType + "'");
                updateLedState();

                activity.setPersistentValue(KEY_DEVICE_TYPE, _deviceType.toString());
            } else {
                Log.i(LOG_TAG, "SetState: NOT changing Device Type! " +
                        "State.DeviceType is '" +  s.DeviceType + "' while existing type: '" + _deviceType + "'.");
            }

            // A recommendation for the running version is dropped. Any other is copied with
            // FileIsDownloaded checked on disk, and only then is the upgrade window consulted.
            UpgradeRecommendation newRecommendation = s.UpgradeRecommendation;
            boolean isInUpgradeState = false;

            // Upgrade to current version is not a valid upgrade recommendation.
            if (   newRecommendation != null
                && Utils.stringEquals(AppVersion.SysState.AppVersionName, newRecommendation.VersionName)) {
                upgradeRecommendation = null;

            } else if (newRecommendation != null) {
                newRecommendation.FileIsDownloaded = checkFileIsDownloaded(newRecommendation.Filename);

                upgradeRecommendation = new UpgradeRecommendation();
                upgradeRecommendation.VersionName      = newRecommendation.VersionName;
                upgradeRecommendation.Filename         = newRecommendation.Filename;
                upgradeRecommendation.FileIsDownloaded = newRecommendation.FileIsDownloaded;
                upgradeRecommendation.Type             = newRecommendation.Type;

                isInUpgradeState = isInUpgradeState();
            } else {
                upgradeRecommendation = null;
            }

            // An open window without a usable recommendation is closed and persisted; with one,
            // its JSON is prepared for storage below.
            if (upgradeStateUntil > 0) {
                if (isInUpgradeState) {
                    upgradeJson = gson.toJson(upgradeRecommendation);
                } else {
                    upgradeStateUntil = 0;
                    persistUpgradeState();
                }
            }

            //endregion
        }

        if (upgradeJson != null) {
            hash = upgradeJson.hashCode();
        }

        // The package is rewritten only when its JSON hash changed; once no window is open, the
        // hash becomes 0 and a null value is stored once.
        if (upgradeRecommendationHash != hash) {
            upgradeRecommendationHash = hash;
            activity.setPersistentValue(KEY_UPGRADE_PACKAGE, upgradeJson);
        }

        enableRfid(s.Rfid);

        // Noop means no command; anything else is passed to the activity.
        if (s.Command != RemoteCommand.Noop) {
            activity.ExecuteRemoteCommands(s.Command);
        }
    }

    /**
     * Builds the state report as JSON. Network details are left out while asleep. Boot system info
     * is added when it hasn't been sent and the device is awake, or when the device type is still
     * None; adding it marks the boot state InProgress until the send task settles it.
     */
    public static String getDeviceStateGSON() {
        boolean sleeping;
        synchronized (_ledStateLock) { sleeping = _isAsleep; }

        synchronized (_stateLock) {
            DeviceState deviceState = new DeviceState();
            if (!sleeping) {
                // Only report the network state while awake.
                deviceState.NetworkState = networkState;
            }

            deviceState.UpgradeState = upgradeRecommendation != null && isInUpgradeState();
            deviceState.State = AppState.operatingState;
            deviceState.Resources = GetSysResources();
            deviceState.Sleeping = sleeping;
            deviceState.OphHash = _openingHours != null ? _openingHours.HashCode : 0;

            // If this is the first sending we send the system status...
            if ((AppState.bootState == BootState.NotSent && !sleeping) || _deviceType == DeviceType.None) {
                Log.d(LOG_TAG, "Preparing boot info");
                bootState = BootState.InProgress;
                deviceState.System = AppVersion.SysState;
            }

            String json = new Gson().toJson(deviceState);

            deviceState.System = null; // Remove when done...
            return json;
        }
    }

    /**
     * The Runnable runs straight away on the calling thread, so the state JSON is built here and
     * only the HTTP exchange runs in the AsyncTask; an exception from building or scheduling it is
     * logged.
     */
    public static void sendStateUpdates() {
        new Runnable() {
            @Override
            public void run() {
                try {
                    new AsyncStateSendNotification().execute(getDeviceStateGSON());
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "Error in sendStateUpdates", ex);
                }
            }
        }.run();
    }

    /**
     * Opens or closes the 30-minute window that getStatesPreventingSleep reports.
     */
    public static void prepareRemoteCommand(boolean bPrepared) {
        synchronized (_stateLock) {
            prepareRemoteCommandUntil = bPrepared ?
                    System.currentTimeMillis() + PREPARE_REMOTE_COMMAND_TIMEOUT : 0;
        }
    }

    /**
     * Returns null for device types without a privileged mode; getAutoUpgrade and
     * checkAppIsDefaultLauncher then fall back to their other checks.
     */
    public static Boolean getPrivilegedKioskMode() {
        switch (_deviceType) {
            case QBic:
                if (qbicHandler == null) { qbicHandler = new QbicHandler(); }
                return qbicHandler.getProductionMode();
        }

        return null;
    }

    /**
     * Returns whether the current device type supports the privileged kiosk switch.
     */
    public static boolean setPrivilegedKioskMode(boolean isKiosk) {
        switch (_deviceType) {
            case QBic:
                QbicHandler.setProductionMode(isKiosk);
                return true;
        }

        return false;
    }

    /**
     * Returns whether the current device type supports a privileged reboot.
     */
    public static boolean privilegedReboot() {
        switch (_deviceType) {
            case QBic:
                QbicHandler.reboot();
                return true;
        }

        return false;
    }


    // State attribute fields
    private static boolean _appStateRestored = false;
    /**
     * Null until the first launcher check has run.
     */
    private static Boolean _appIsDefaultLauncher = null;

    //region Private Helper methods.
    private static void persistUpgradeState() {
        // Stored as decimal text, which RestoreState reads back with Long.parseLong.
        MainActivity.getInstance().setPersistentValue(KEY_UPGRADE_UNTIL, "" + upgradeStateUntil);
    }

    private static boolean isInUpgradeState() { return upgradeStateUntil > System.currentTimeMillis(); }
    private static boolean isInPrepareRemoteCommandState() { return prepareRemoteCommandUntil > System.currentTimeMillis(); }
    //endregion

    public static SleepPreventionStates[] getStatesPreventingSleep()
    {
        // Collects up to three reasons: an open upgrade window with a recommendation, maintenance
        // mode and a pending remote-command window. An empty array means nothing prevents sleep.
        // Taking _stateLock again inside isInMaintenanceMode works because Java monitors are
        // reentrant.
        ArrayList<SleepPreventionStates> result = new ArrayList<>();

        synchronized (_stateLock) {
            if (isInUpgradeState() && upgradeRecommendation != null) {
                result.add(SleepPreventionStates.UpgradeMode);
            }

            if (isInMaintenanceMode()) {
                result.add(SleepPreventionStates.MaintenanceMode);
            }

            if (isInPrepareRemoteCommandState()) {
                result.add(SleepPreventionStates.NewRemoteCommand);
            }
        }

        SleepPreventionStates[] resArray = new SleepPreventionStates[result.size()];
        result.toArray(resArray);

        return resArray;
    }

    //endregion
}

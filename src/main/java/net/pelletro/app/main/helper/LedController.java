/*
 * Sets a front status LED to off, red, green or blue on one of several device families, chosen
 * once from Build.MANUFACTURER and Build.MODEL. SetState takes a global lock and goes through a
 * per-color method that switches on DEVICE_TYPE to one backend. APPC_OLD uses sysfs brightness
 * files, or a su echo before API 21. APPC_NEW uses serial commands on /dev/ttyS1, FenraVio uses
 * native calls through MainActivity, and QBic uses HTTP requests to a local REST service. The QBic
 * path runs asynchronously and caches the LED id list it fetches in a static array guarded by its
 * own lock.
 */
package net.pelletro.app.main.helper;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import android_serialport_api.LampsUtil;
import android_serialport_api.SerialPort;
import android_serialport_api.UartSend;

import com.fenravio.ledtest.MainActivity;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public class LedController {
    /**
     * Computed once during class initialization; every Set* method switches on it, and None and
     * AndroidSDK match no case there, so those devices get no LED change.
     */
    public static final DeviceType DEVICE_TYPE = getDeviceType();
    public static final String LED_RED = "/sys/class/leds/led-front-red/brightness";
    public static final String LED_GREEN = "/sys/class/leds/led-front-green/brightness";
    public static final String LED_BLUE = "/sys/class/leds/sys_state/brightness";
    public static final String LED_RED_23 = "/sys/class/leds/sys-led-red/brightness";
    public static final String LED_GREEN_23 = "/sys/class/leds/sys-led-green/brightness";
    public static final String LED_BLUE_23 = "/sys/class/leds/sys-led-blue/brightness";
    /**
     * Shell prefixes used below API 21, where the path is appended and the line is run through su,
     * e.g. "echo 255 > " + LED_RED.
     */
    private static final String TURN_ON = "echo 255 > ";
    private static final String TURN_OFF = "echo 0 > ";


    public enum DeviceType {
        None,
        APPC_OLD,
        APPC_NEW,
        FenraVio,
        QBic,
        AndroidSDK
    }


    public static FileDescriptor f1;
    /**
     * Manufacturer is checked first, so a qbic device is QBic whatever its model; otherwise the
     * exact model string picks the type, and an unknown model is logged and yields None.
     */
    private static DeviceType getDeviceType() {
        switch (Build.MANUFACTURER) {
            case "qbic":
                return DeviceType.QBic;
        }

        switch (Build.MODEL) {
            case "Android SDK built":   // Android emulator 
                return DeviceType.AndroidSDK;
            // rk3126c fenraVio device
            case "rk3126c":
            case "rk312x":   // rk3126 fenraVio device
                    return DeviceType.FenraVio;
            case "APPC-10SLB":
            case "APPC-10X-Series":
                return DeviceType.APPC_NEW;
            case "APPC-10DSQ":
                return DeviceType.APPC_OLD;
            default:
                Log.e(LOG_TAG, "LedController: Unrecognized hardware model " + Build.MODEL);
                break;
        }

        return DeviceType.None;
    }

    /**
     * Serializes SetState so the two-step writes for one color cannot interleave with another
     * caller's writes.
     */
    private static Object internalLock = new Object();

    private static final String LOG_TAG = LedController.class.getCanonicalName();

    public enum State {
        Off, 
        Red,
        Green,
        Blue
    }

    private LedController() {
    }

    /**
     * Errors from any backend are logged and swallowed, so the caller never sees a failure; for
     * QBic only the task launch happens inside the lock.
     */
    public static void SetState(State state) {
        synchronized (internalLock) {
            try {
                switch (state) {
                    case Off:
                        SetOff();
                        break;
                    case Red:
                        SetRed();
                        break;
                    case Green:
                        SetGreen();
                        break;
                    case Blue:
                        SetBlue();
                        break;
                }
            }
            catch (UnsatisfiedLinkError le) {
                Log.d(LOG_TAG, "Link error", le);
            }
            catch (SecurityException e) {
                Log.d(LOG_TAG, "APPC10SLB_" + state +"() security exception: ", e);
            }
            catch (Exception e) {
                Log.e(LOG_TAG, "Link error", e);
            }
        }
    }

    /**
     * On APPC_OLD the other color is cleared before this one is lit, so after the first write
     * neither LED is on until red is set.
     */
    private static void SetRed() {
        switch (DEVICE_TYPE) {
            case APPC_OLD:
                APPC10DSQPL_turnOff(LED_GREEN);
                APPC10DSQPL_turnOn(LED_RED);
                break;
            case APPC_NEW:
                APPC10SLB_SET(State.Red);
                break;
            case QBic:
                QBIC_setState(State.Red);
                break;
            case FenraVio:
                // Constructing the object runs its static block on first use, which loads the
                // native library; that is where an UnsatisfiedLinkError would arise.
                MainActivity mainActivity = new MainActivity();
                mainActivity.setRed();
                break;
        }
    }

    private static void SetGreen() {
        switch (DEVICE_TYPE) {
            case APPC_OLD:
                APPC10DSQPL_turnOff(LED_RED);
                APPC10DSQPL_turnOn(LED_GREEN);
                break;
            case APPC_NEW:
                APPC10SLB_SET(State.Green);
                break;
            case QBic:
                QBIC_setState(State.Green);
                break;
            case FenraVio:
                MainActivity mainActivity = new MainActivity();
                mainActivity.setGreen();
                break;
        }
    }

    /**
     * On APPC_OLD this writes only the red and green files, clearing both.
     */
    private static void SetBlue() {
        switch (DEVICE_TYPE) {
            case APPC_OLD:
                APPC10DSQPL_turnOff(LED_RED);
                APPC10DSQPL_turnOff(LED_GREEN);
                break;
            case APPC_NEW:
                APPC10SLB_SET(State.Blue);
                break;
            case QBic:
                QBIC_setState(State.Blue);
                break;
            case FenraVio:
                MainActivity mainActivity = new MainActivity();
                mainActivity.setBlue();
                break;
        }
    }

    private static void SetOff() {
        switch (DEVICE_TYPE) {
            case APPC_OLD:
                APPC10DSQPL_turnOff(LED_GREEN);
                APPC10DSQPL_turnOff(LED_RED);
                break;
            case APPC_NEW:
                APPC10SLB_SET(State.Off);
                break;
            case QBic:
                QBIC_setState(State.Off);
                break;
            case FenraVio:
                MainActivity mainActivity = new MainActivity();
                mainActivity.setOff();
                break;
        }
    }

    /**
     * Opens /dev/ttyS1 at 115200 baud with flags 0 on each call and runs the matching UartSend
     * command on the calling thread; open and write failures are logged at debug level only.
     */
    private static void APPC10SLB_SET(State colorState) {

        try{
            LampsUtil lu = new LampsUtil();
            File device = null;
            device = new File("/dev/ttyS1");

            String comtype = "ttyS1";

            SerialPort mSerialPort = new SerialPort(device, 115200, 0);
            switch (colorState) {
                case Off:
                    UartSend.UartAllOff(mSerialPort, comtype).run();
                    break;
                case Red:
                    UartSend.UartAllR(mSerialPort, comtype).run();
                    break;
                case Green:
                    UartSend.UartAllG(mSerialPort, comtype).run();
                    break;
                case Blue:
                    UartSend.UartAllB(mSerialPort, comtype).run();
                    break;
            }

            return;
        } catch (FileNotFoundException e) {
            Log.d(LOG_TAG, "APPC10SLB_" + colorState +"() FileNotFoundException exception: ", e);
        } catch (IOException e) {
            Log.d(LOG_TAG, "APPC10SLB_" + colorState +"() IO exception: ", e);
        }

    }

    /**
     * Parses a base-16 string, e.g. "ff" gives 255 and "1A" gives 26; a non-hex string throws
     * NumberFormatException.
     */
    private static int stringSimpleToByte(String data){
        return Integer.parseInt(data, 0x10);
    }

    /**
     * From API 21 the sysfs file is written directly; below that, the echo is run in a root shell.
     */
    private static void APPC10DSQPL_turnOn(String binding) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            writeBrightness(binding, "255");
        } else {
            runRootCommand(TURN_ON + binding);
        }
    }


    private static void APPC10DSQPL_turnOff(String binding) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            writeBrightness(binding, "0");
        } else {
            runRootCommand(TURN_OFF + binding);
        }
    }


    /**
     * Pipes the command and then exit into a su process and waits for it; returns false only when
     * starting, writing or waiting throws, and true otherwise whatever the shell's exit status.
     */
    private static boolean runRootCommand(String command) {

        Process process = null;
        DataOutputStream os = null;
        try {

            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command + "\n");
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }

                // exitValue throws IllegalThreadStateException if the process is still running, as
                // after an early failure, and the catch then destroys it.
                if (process != null) {
                    process.exitValue();
                }
            } catch (IllegalThreadStateException preExitException) {
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Truncates the file and rewrites it with the ASCII value, e.g. "255"; any failure is printed
     * and ignored.
     */
    private static void writeBrightness(String path, String brightness) {
        try {
            FileOutputStream fstream = new FileOutputStream(path, false);
            fstream.write(brightness.getBytes());
            fstream.flush();
            fstream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the integer on the file's first line, e.g. "128" gives 128; a missing file, an empty
     * file or a non-numeric line all yield 0.
     */
    public int catBrightness(String inputFile) {
        int ret = 0;
        try (FileInputStream fstream = new FileInputStream(inputFile)) {

            BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
            String strLine = br.readLine();
            ret = Integer.valueOf(strLine);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static int x = 0;
    public static int numL = 244;
    public static int numB = 17;
    public static int numG = 17;
    public static int numR = 17;

    public static Object lock = new Object();

    /**
     * Returns at once; the HTTP work runs in a new AsyncTask per call, so the LED change may
     * finish after SetState has released its lock.
     */
    public static void QBIC_setState(State state) {
        new SetQbicStateTask().execute(state);
    }

    private static class SetQbicStateTask extends AsyncTask<State, Void, SetQbicStateTask.LedResponse> {
        /**
         * Local REST endpoint; v1/led lists the LED ids and v1/led/<id> takes a color for one LED.
         */
        private static String QBIC_PREFIX = "http://127.0.0.1:8080/";

        @Override
        protected SetQbicStateTask.LedResponse doInBackground(State... states) {
            if (states.length < 1) {
                return null;
            }

            String responseString = "null";
            int code = 0;
            String[] qbicLeds = null;

            // Copies the cached id list under the lock, so the loop below works on a snapshot even
            // if another task replaces the cache.
            synchronized (_stateLock) {
                if (_qbicLeds != null) {
                    qbicLeds = new String[_qbicLeds.length];
                    System.arraycopy(_qbicLeds, 0, qbicLeds, 0, _qbicLeds.length);
                }
            }

            LedResponse ledResponse = new LedResponse(states[0], QBIC_PREFIX + "v1/led");

            // The list is fetched with GET only when none is cached; a non-200 reply returns the
            // GET response, which onPostExecute logs as an error.
            if (qbicLeds == null) {
                try {

                    ledResponse.response = Utils.ByGetMethod(ledResponse.url);
                    if (ledResponse.response.HttpResponseCode != HttpURLConnection.HTTP_OK) {
                        responseString = "N/A";
                        if (ledResponse.response.ResponseStream != null) {
                            responseString = Utils.ConvertStreamToString(ledResponse.response.ResponseStream);
                        }
                        Log.e(LOG_TAG, "Unable to reach QBic REST interface on " + ledResponse.url + ": " + ledResponse.response.HttpResponseCode + ", msg: " + responseString);
                        return ledResponse;
                    }

                    responseString = "N/A";
                    if (ledResponse.response.ResponseStream != null) {
                        responseString = Utils.ConvertStreamToString(ledResponse.response.ResponseStream);
                    }
                    Log.d(LOG_TAG, "QBIC_Leds: " + responseString);
                    // Expects a JSON object with a "results" string array of LED ids, e.g.
                    // {"results":["a","b"]} gives two POSTs.
                    // An empty body parses to null and caches nothing, so the next call fetches again.
                    LedResults results = new Gson().fromJson(responseString, LedResults.class);
                    qbicLeds = results != null ? results.results : null;

                        // A successful fetch is stored for every later task, so later calls skip
                        // the GET.
                        synchronized (_stateLock) {
                            _qbicLeds = qbicLeds;
                        }
                } catch (IOException | JsonParseException e) {
                    Log.e(LOG_TAG, "Code: " + code + "Error: " + e.getMessage());
                    e.printStackTrace();
                }
            }

            // The fetch failed or the body was empty, so no POST is attempted.
            if (qbicLeds == null) {
                return ledResponse;
            }

            // Each LED gets its own POST; ledResponse keeps only the last response, and a POST
            // that throws leaves the previous one in place while the loop continues.
            for (int i=0; i < qbicLeds.length; i++) {
                // POST JSON
                String url = QBIC_PREFIX + "v1/led/" + qbicLeds[i];
                String content = "";

                switch (states[0]) {
                    case Off:
                        content = "{ \"red\": 0, \"green\": 0, \"blue\": 0 }";
                        break;
                    case Red:
                        content = "{ \"red\": 255, \"green\": 0, \"blue\": 0 }";
                        break;
                    case Green:
                        content = "{ \"red\": 0, \"green\": 255, \"blue\": 0 }";
                        break;
                    case Blue:
                        // Blue uses 180 rather than 255, so a Blue request posts red 0, green 0,
                        // blue 180 to every id.
                        content = "{ \"red\": 0, \"green\": 0, \"blue\": 180 }";
                        break;
                }

                try {
                    ledResponse.response = Utils.PostJSON(url, content);
                    ledResponse.responseCode = ledResponse.response.HttpResponseCode;
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Code: " + code + "Error: " + e.getMessage());
                    e.printStackTrace();
                }
            }
            return ledResponse;
        }

        private static Object _stateLock = new Object();
        // LED ids fetched once from the QBic REST interface and reused afterwards
        private static String[] _qbicLeds = null;

        @Override
        protected void onPostExecute(LedResponse ledResponse) {

            if (ledResponse.response == null) {
                Log.e(LOG_TAG, "No response on " + ledResponse.url);
                return;
            }
            String responseString = "N/A";
            if (ledResponse.response.ResponseStream != null) {
                responseString = Utils.ConvertStreamToString(ledResponse.response.ResponseStream);
            }
            if (ledResponse.response.HttpResponseCode == HttpURLConnection.HTTP_OK) {
                Log.d(LOG_TAG, "QBIC_setState: " + ledResponse.state);
            } else {
                Log.e(LOG_TAG, "Unable to reach QBic REST interface on " + ledResponse.url + ": " + ledResponse.response.HttpResponseCode + ", msg: " + responseString);
            }
        }

        /**
         * Carries the requested state and the list URL to onPostExecute; responseCode holds the
         * code of the last POST that completed.
         */
        static class LedResponse {
            public State state;
            public String url;
            public int responseCode;
            public HttpResponse response = null;

            public LedResponse(State state, String url) {
                this.state = state;
                this.url = url;
            }
        }

        /**
         * Gson target; the field name must match the "results" key of the GET body.
         */
        static class LedResults {
            public String[] results;
        }
    }

}

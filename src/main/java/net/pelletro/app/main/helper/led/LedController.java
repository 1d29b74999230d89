/*
 * Drives a device's front status LEDs to one of four State values. The mechanism is chosen from
 * AppState.getDeviceType(): writing sysfs brightness files, sending serial frames through
 * UartSend, broadcasting through the R23 and R25 helper controllers, calling a FenraVioController,
 * running root shell commands, or posting JSON to a local REST service from an AsyncTask. SetState
 * is the entry point: it holds internalLock while one of SetOff, SetRed, SetGreen or SetBlue
 * dispatches on the device type. Failures are logged rather than thrown. IIYAMA_SET keeps the last
 * state in previousState, and the REST task caches the LED id list it fetched in a static field
 * for later calls.
 */
package net.pelletro.app.main.helper.led;

import android.os.AsyncTask;
import android.util.Log;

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
import java.util.HashMap;
import java.util.Map;

import net.pelletro.app.main.helper.AppState;
import net.pelletro.app.main.helper.HttpResponse;
import net.pelletro.app.main.helper.Utils;
import net.pelletro.app.main.helper.led.fenravio.FenraVioController;
import net.pelletro.app.main.helper.led.serial.UartSend;

public class LedController {
    public static final String LED_RED = "/sys/class/leds/led-front-red/brightness";
    public static final String LED_GREEN = "/sys/class/leds/led-front-green/brightness";
    public static final String LED_BLUE = "/sys/class/leds/sys_state/brightness";
    public static final String LED_RED_23 = "/sys/class/leds/sys-led-red/brightness";
    public static final String LED_GREEN_23 = "/sys/class/leds/sys-led-green/brightness";
    public static final String LED_BLUE_23 = "/sys/class/leds/sys-led-blue/brightness";
    public static FileDescriptor f1;
    public static int x = 0;

    private static final String LOG_TAG = LedController.class.getCanonicalName();
    /**
     * Node that IIYAMA_SET writes to through a root shell, with each command in the form "echo w
     * <code> > path".
     */
    private static final String IIYAMA_IO_PATH = "/sys/devices/platform/led_con_h/zigbee_reset";
    private static final String APPC_TURN_ON = "echo 255 > ";
    private static final String APPC_TURN_OFF = "echo 0 > ";
    /**
     * Held for the whole of SetState, so two SetState calls never run their dispatch at the same
     * time or race on previousState. For QBIC_setState it covers only the queuing of the task,
     * because the HTTP calls run later on a background thread.
     */
    private static final Object internalLock = new Object();

    /**
     * Only IIYAMA_SET reads and writes this. Because it starts at Off, the first non-Off state
     * after start-up is preceded by the extra 0x03 command.
     */
    private static State previousState = State.Off;

    /**
     * One instance of each broadcast controller lives for the whole process, whereas a new
     * FenraVioController is created in each Set* call.
     */
    private static final AppcR23LedController appcR23LedController = new AppcR23LedController();
    private static final AppcR25LedController appcR25LedController = new AppcR25LedController();

    private LedController() {
    }

    /**
     * Set state of device hardware LEDs.
     *
     * @param s Device led state value.
     */
    public static void SetState(State s) {
        // A null s makes the switch throw NullPointerException, which the last catch logs. A
        // device type missing from the Set* switches leads to no action at all.
        synchronized (internalLock) {
            try {
                switch (s) {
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
            } catch (UnsatisfiedLinkError e) {
                // Every error is logged and swallowed, so callers get no sign that the LED was not
                // changed.
                Log.d(LOG_TAG, "Link error", e);
            } catch (SecurityException e) {
                Log.d(LOG_TAG, "APPC10SLB_" + s + "() security exception: ", e);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Link error", e);
            }
        }
    }

    private static void SetRed() {
        // On APPC_OLD, green is switched off before red is switched on, so during the change the
        // two files are never both at 255.
        switch (AppState.getDeviceType()) {
            case APPC_OLD:
                APPC10DSQPL_turnOff(LED_GREEN);
                APPC10DSQPL_turnOn(LED_RED);
                break;
            case APPC_NEW:
                APPC10SLB_SET(State.Red);
                break;
            case APPC_R23:
                appcR23LedController.sendLedColorBroadcast(State.Red);
                break;
            case APPC_R25:
                appcR25LedController.sendLedColorBroadcast(State.Red);
                break;
            case FenraVio:
                FenraVioController fenraVioController = new FenraVioController();
                fenraVioController.setRed();
                break;
            case QBic:
                QBIC_setState(State.Red);
                break;
            case Iiyama:
                IIYAMA_SET(State.Red);
                break;
            case ADisplay:
                ADisplay_SET(State.Red);
                break;
        }
    }

    private static void SetGreen() {
        // Mirrors SetRed with the roles swapped: on APPC_OLD, red is cleared before green is lit.
        switch (AppState.getDeviceType()) {
            case APPC_OLD:
                APPC10DSQPL_turnOff(LED_RED);
                APPC10DSQPL_turnOn(LED_GREEN);
                break;
            case APPC_NEW:
                APPC10SLB_SET(State.Green);
                break;
            case APPC_R23:
                appcR23LedController.sendLedColorBroadcast(State.Green);
                break;
            case APPC_R25:
                appcR25LedController.sendLedColorBroadcast(State.Green);
                break;
            case FenraVio:
                FenraVioController fenraVioController = new FenraVioController();
                fenraVioController.setGreen();
                break;
            case QBic:
                QBIC_setState(State.Green);
                break;
            case Iiyama:
                IIYAMA_SET(State.Green);
                break;
            case ADisplay:
                ADisplay_SET(State.Green);
                break;
        }
    }

    private static void SetBlue() {
        // For APPC_OLD, Blue writes 0 to the red and green files, the same two writes SetOff
        // makes, and no blue file is written. The other device types pass State.Blue on to their
        // own mechanism.
        switch (AppState.getDeviceType()) {
            case APPC_OLD:
                APPC10DSQPL_turnOff(LED_RED);
                APPC10DSQPL_turnOff(LED_GREEN);
                break;
            case APPC_NEW:
                APPC10SLB_SET(State.Blue);
                break;
            case APPC_R23:
                appcR23LedController.sendLedColorBroadcast(State.Blue);
                break;
            case APPC_R25:
                appcR25LedController.sendLedColorBroadcast(State.Blue);
                break;
            case FenraVio:
                FenraVioController fenraVioController = new FenraVioController();
                fenraVioController.setBlue();
                break;
            case QBic:
                QBIC_setState(State.Blue);
                break;
            case Iiyama:
                IIYAMA_SET(State.Blue);
                break;
            case ADisplay:
                ADisplay_SET(State.Blue);
                break;
        }
    }

    private static void SetOff() {
        // Each branch hands State.Off to the device's own mechanism; on APPC_OLD both brightness
        // files get 0.
        switch (AppState.getDeviceType()) {
            case APPC_OLD:
                APPC10DSQPL_turnOff(LED_GREEN);
                APPC10DSQPL_turnOff(LED_RED);
                break;
            case APPC_NEW:
                APPC10SLB_SET(State.Off);
                break;
            case APPC_R23:
                appcR23LedController.sendLedColorBroadcast(State.Off);
                break;
            case APPC_R25:
                appcR25LedController.sendLedColorBroadcast(State.Off);
                break;
            case FenraVio:
                FenraVioController fenraVioController = new FenraVioController();
                fenraVioController.setOff();
                break;
            case QBic:
                QBIC_setState(State.Off);
                break;
            case Iiyama:
                IIYAMA_SET(State.Off);
                break;
            case ADisplay:
                ADisplay_SET(State.Off);
                break;
        }
    }

    private static void APPC10SLB_SET(State s) {
        try {
            // A new SerialPort on /dev/ttyS1 at 115200 baud is opened on each call. The UartSend
            // frame object is run on the calling thread, so SetState blocks until run() returns.
            android_serialport_api.SerialPort serialPort = new android_serialport_api.SerialPort(new File("/dev/ttyS1"), 115200, 0);
            switch (s) {
                case Off:
                    UartSend.UartAllOff(serialPort).run();
                    break;
                case Red:
                    UartSend.UartAllR(serialPort).run();
                    break;
                case Green:
                    UartSend.UartAllG(serialPort).run();
                    break;
                case Blue:
                    UartSend.UartAllB(serialPort).run();
                    break;
            }
        } catch (FileNotFoundException e) {
            Log.d(LOG_TAG, "APPC10SLB_" + s + "() FileNotFoundException exception: ", e);
        } catch (IOException e) {
            Log.d(LOG_TAG, "APPC10SLB_" + s + "() IO exception: ", e);
        }
    }

    /**
     * You can read the string and convert the string into basic data types
     *
     * @param str Hexadecimal string.
     */
    private static int stringSimpleToByte(String str) {
        // Parses plain hexadecimal digits: "1f" gives 31 and "FF" gives 255. A "0x" prefix or any
        // non-hex character makes Integer.parseInt throw NumberFormatException, which is not
        // caught here.
        return Integer.parseInt(str, 16);
    }

    private static void IIYAMA_SET(State s) {
        String data;
        // Each state maps to a fixed code written to IIYAMA_IO_PATH; any other value returns
        // before anything is sent.
        switch (s) {
            case Off:
                data = "0x02";
                break;
            case Red:
                data = "0x04";
                break;
            case Green:
                data = "0x05";
                break;
            case Blue:
                data = "0x06";
                break;
            default:
                return;
        }
        // Leaving Off first sends code 0x03 and waits 250 ms before the colour code. If the sleep
        // is interrupted, the method returns without sending the colour or updating previousState,
        // so the next non-Off call sends 0x03 again.
        if (LedController.previousState == State.Off && s != State.Off) {
            runRootCommand("echo w " + "0x03" + " > " + IIYAMA_IO_PATH);
            try {
                Thread.sleep(250);
            } catch (InterruptedException ignored) {
                return;
            }
        }
        // For example, Red runs "echo w 0x04 > /sys/devices/platform/led_con_h/zigbee_reset". The
        // boolean from runRootCommand is ignored, so previousState advances even when su could not
        // run.
        runRootCommand("echo w " + data + " > " + IIYAMA_IO_PATH);
        LedController.previousState = s;
    }

    private static void APPC10DSQPL_turnOn(String filename) {
        writeBrightness(filename, "255");
    }

    private static void APPC10DSQPL_turnOff(String filename) {
        writeBrightness(filename, "0");
    }

    /**
     * Runs one command in an su shell by writing it and "exit" to the shell's stdin, then waits
     * for the shell to end. It returns false only when starting, writing or waiting throws. True
     * means only that the shell ended: its exit value is not checked, so a failing command still
     * yields true.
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
                if (process != null) {
                    // exitValue throws IllegalThreadStateException while the shell is still
                    // running, which happens when an exception cut the wait short. The shell is
                    // then destroyed so it does not keep running.
                    process.exitValue();
                }
            } catch (IllegalThreadStateException e) {
                process.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    private static void writeBrightness(String filename, String brightness) {
        try {
            // With append set to false the file is truncated, so each write replaces the previous
            // value. The brightness goes out as ASCII text such as "255", and failures are printed
            // and swallowed.
            FileOutputStream F = new FileOutputStream(filename, false);
            F.write(brightness.getBytes());
            F.flush();
            F.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the first line of the file and parses it as a decimal integer. A file with no line, or
     * with non-numeric text, makes Integer.valueOf throw, so 0 is returned both for an LED that is
     * off and for a failed read.
     */
    public int catBrightness(String filename) {
        // try-with-resources closes the file stream whether the method returns or throws.
        try (FileInputStream F = new FileInputStream(filename)) {
            BufferedReader brdr = new BufferedReader(new InputStreamReader(F));
            String line;
            String brightness = "";
            if ((line = brdr.readLine()) != null) {
                brightness = line.toString();
            }

            return Integer.valueOf(brightness);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Runs the REST calls for QBIC_setState off the main thread. doInBackground fetches or reuses
     * the LED id list and posts the colour body to each id, then onPostExecute logs the outcome on
     * the main thread.
     */
    private static class SetQbicStateTask extends AsyncTask<State, Void, SetQbicStateTask.LedResponse> {
        private static String QBIC_PREFIX = "http://127.0.0.1:8080/";
        /**
         * JSON body posted for each state, setting the red, green and blue channels; Off sets all
         * three to 0.
         */
        private static Map<State, String> STATE_COLORS;

        static {
            STATE_COLORS = new HashMap<State, String>() {
                {
                    put(State.Off, "{ \"red\": 0, \"green\": 0, \"blue\": 0 }");
                    put(State.Red, "{ \"red\": 255, \"green\": 0, \"blue\": 0 }");
                    put(State.Green, "{ \"red\": 0, \"green\": 255, \"blue\": 0 }");
                    put(State.Blue, "{ \"red\": 0, \"green\": 0, \"blue\": 180 }");
                }
            };
        }

        /**
         * LED ids from the GET v1/led reply, shared by all task instances and guarded by
         * _stateLock. It stays null until a GET returns a list that parses.
         */
        private static String[] _qbicLeds = null;

        private static final Object _stateLock = new Object();

        static class Item<T> {
            public T value;

            public Item(T value) {
                this.value = value;
            }
        }

        /**
         * Gson target for the GET reply, which must carry a "results" array of string ids; if that
         * field is missing, results is null.
         */
        static class LedResults {
            public String[] results;
        }

        /**
         * Carries the requested state, the GET address in url (kept even after POSTs) and the last
         * HttpResponse. responseCode is set only from POST replies and stays 0 when no POST ran.
         */
        static class LedResponse {
            public State   state;
            public String  url;
            public HttpResponse response = null;
            public int responseCode;

            public LedResponse(State state, String url) {
                this.state = state;
                this.url = url;
            }
        }

        @Override
        protected LedResponse doInBackground(State... states) {
            if (states.length < 1) { return null; }

            String[] qbicLeds;

            // A copy is taken under the lock, so this task iterates its own array while other
            // tasks may replace the cache.
            synchronized (_stateLock) {
                if (_qbicLeds != null) {
                    qbicLeds = new String[_qbicLeds.length];
                    System.arraycopy(_qbicLeds, 0, qbicLeds, 0, _qbicLeds.length);
                } else {
                    qbicLeds = null;
                }
            }

            // Only the first state is used; any further arguments are ignored.
            State desiredState = states[0];
            LedResponse resp = new LedResponse(desiredState, QBIC_PREFIX + "v1/led");

            if (qbicLeds == null) {
                try {
                    Gson gson = new Gson();
                    // A non-200 reply is logged and caches nothing, so the POST loop is skipped
                    // and the next call tries the GET again.
                    resp.response = Utils.ByGetMethod(resp.url);

                    if (resp.response.HttpResponseCode == HttpURLConnection.HTTP_OK) {
                        String results = resp.response.ResponseStream == null ? "N/A" :
                                Utils.ConvertStreamToString(resp.response.ResponseStream);

                        Log.d(LOG_TAG, "QBIC_Leds: " + results);

                        // An empty body parses to null and caches nothing, so the next call fetches again.
                        LedResults res = gson.fromJson(results, LedResults.class);
                        qbicLeds = res != null ? res.results : null;

                        synchronized (_stateLock) {
                            _qbicLeds = qbicLeds;
                        }
                    } else {
                        String topic = null;
                        if (resp.response.ResponseStream != null) { topic = Utils.ConvertStreamToString(resp.response.ResponseStream); }
                        Log.e(LOG_TAG, "Unable to reach QBic REST interface on " + resp.url + ": " + resp.response.HttpResponseCode + ", msg: " + (topic == null ? "N/A" : topic));
                    }
                }  catch (IOException | JsonParseException e) {
                    // As after a non-200 reply, nothing is cached, so the next call fetches the list again.
                    Log.e(LOG_TAG, "Error: " + e.getMessage());
                    e.printStackTrace();
                }
            }

            // Each LED id gets its own POST to v1/led/<id>. resp keeps only the last reply, so
            // without a list it holds the GET reply or null.
            for (int index = 0; qbicLeds != null && index < qbicLeds.length; index++) {
                String colorData = STATE_COLORS.get(desiredState);

                try {
                    // For example, with ids ["1","2"] and Red, two POSTs with the red body go to
                    // v1/led/1 and v1/led/2. An IOException on one id is logged and the loop goes
                    // on to the next.
                    resp.response = Utils.PostJSON(QBIC_PREFIX + "v1/led/" + qbicLeds[index], colorData);
                    resp.responseCode = resp.response.HttpResponseCode;
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Code: 0Error: " + e.getMessage());
                    e.printStackTrace();
                }
            }

            return resp;
        }

        @Override
        protected void onPostExecute(LedResponse response) {
            // response stays null when no HTTP call in doInBackground returned a reply.
            if (response.response == null) {
                Log.e(LOG_TAG, "No response on " + response.url);
            } else {
                String message = response.response.ResponseStream == null ? "N/A" : Utils.ConvertStreamToString(response.response.ResponseStream);
                // Only the last reply is judged here, so an earlier failed POST shows up only in
                // its own log line.
                if (response.response.HttpResponseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(LOG_TAG, "Unable to reach QBic REST interface on " + response.url + ": " + response.response.HttpResponseCode + ", msg: " + message);
                } else {
                    Log.d(LOG_TAG, "QBIC_setState: " + response.state);
                }
            }
        }
    }

    public static void QBIC_setState(State state) {
        // A new task is created on each call, since an AsyncTask instance can execute only once.
        // execute returns at once, so the LED changes after SetState has released internalLock.
        SetQbicStateTask task = new SetQbicStateTask();
        task.execute(state);
    }

    private static void ADisplay_SET(State s) {
        try {
            // Opens /dev/ttyS3 at 9600 baud on each call and passes it to the UartSend ADisp*
            // method for the state.
            android_serialport_api.SerialPort serialPort = new android_serialport_api.SerialPort(new File("/dev/ttyS3"), 9600, 0);
            switch (s) {
                case Off:
                    UartSend.ADispAllOff(serialPort);
                    break;
                case Red:
                    UartSend.ADispAllR(serialPort);
                    break;
                case Green:
                    UartSend.ADispAllG(serialPort);
                    break;
                case Blue:
                    UartSend.ADispAllB(serialPort);
                    break;
            }
            // The port is opened on every call, so it is closed again here.
            serialPort.getFileOutputStream().close();
        } catch (FileNotFoundException e) {
            Log.d(LOG_TAG, "APPC10SLB_" + s + "() FileNotFoundException exception: ", e);
        } catch (IOException e) {
            Log.d(LOG_TAG, "APPC10SLB_" + s + "() IO exception: ", e);
        }
    }

    /**
     * Each Set* method, as well as APPC10SLB_SET, IIYAMA_SET and ADisplay_SET, handles all four
     * values.
     */
    public enum State {
        Off,
        Red,
        Green,
        Blue,
    }

}

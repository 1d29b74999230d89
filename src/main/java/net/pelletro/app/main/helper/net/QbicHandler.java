/*
 * Talks to a local HTTP API on port 8080 to read device information and system properties, and to
 * post property changes, reboots and app upgrades. Creating an instance starts a Timer that polls
 * device info and the boot-screen timeout; the getters return the latest polled values under
 * _lock. Static helpers post JSON commands and log each response. An upgrade runs on its own
 * thread while the caller waits. It then either throws IOException carrying the result code or
 * relaunches the app.
 */
package net.pelletro.app.main.helper.net;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

import net.pelletro.app.main.MainActivity;
import net.pelletro.app.main.helper.HttpResponse;
import net.pelletro.app.main.helper.UpgradeTool;
import net.pelletro.app.main.helper.Utils;

public class QbicHandler
{
    private static final String LOG_TAG = QbicHandler.class.getCanonicalName();
    private static final String QBIC_PREFIX = "http://127.0.0.1:8080/";

    /**
     * Runs UpdateStateTask on one background thread. Timer() with no arguments makes that thread
     * non-daemon.
     */
    private final Timer timer = new Timer();
    /**
     * Guards _info and _bootScreenTimeout, which the timer thread writes and callers read.
     */
    private final Object _lock = new Object();

    private QbicInfo _info = null;
    /**
     * Stays 0 until the first poll assigns it.
     */
    private int _bootScreenTimeout;

    public QbicHandler()
    {
        // The first run comes after 1 ms and then about every 10,000 ms. Scheduling is
        // fixed-delay, so a slow HTTP call pushes later runs back.
        timer.schedule(new UpdateStateTask(), 1, 10 * 1000);
    }

    /**
     * Returns null until a poll succeeds, and it returns the stored object itself.
     */
    public QbicInfo getInfo()
    {
        synchronized (_lock)
        {
            return _info;
        }
    }

    /**
     * Before the first poll the timeout is 0, so this returns true. Once a poll has run, the 5
     * written for enabled gives true, while 20, or a missing property, gives false.
     */
    public boolean getProductionMode()
    {
        synchronized (_lock)
        {
            return _bootScreenTimeout < 20;
        }
    }

    /**
     * Returns the JSON "value" field on HTTP 200. It returns null for any other code, for a body
     * that Gson parses to null, or on IOException. Gson's JsonSyntaxException is a
     * RuntimeException, so it is not caught here.
     */
    private static String getPropertyValue(String propName)
    {
        int code = 0;
        try
        {
            HttpResponse response = Utils.ByGetMethod(QBIC_PREFIX + "v1/prop/"+ propName);
            code = response.HttpResponseCode;
            if (code == HttpURLConnection.HTTP_OK)
            {
                String responseContent = Utils.ConvertStreamToString(response.ResponseStream);
                PropValue val = new Gson().fromJson(responseContent, PropValue.class);
                return val != null ? val.value : null;
            }
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Code: " + code + "Error: " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    public static void setProductionMode(boolean enabled)
    {
        // Enabled writes 5 and disabled writes 20. The results of both posts are ignored, and
        // reboot() runs after them either way.
        PostCommand("prop/persist.sys.qbic-boot-cnt-sec", "{ \"value\": " + ((enabled) ? 5 : 20) + " }");
        PostCommand("prop/persist.sys.qbic-hide-nav", "{ \"value\": " + enabled + " }");
        reboot();
    }

    /**
     * Blocks the caller until the upgrade thread ends, and an interrupt during the wait becomes an
     * IOException. Any result other than exactly "success", including null, throws. The message
     * carries resultCode, plus detail when it is present.
     */
    public static void initiateApkUpgrade(final String filepath) throws IOException
    {
        QBicAppUpgradeTool upgTool = new QBicAppUpgradeTool(filepath);
        Thread thread = new Thread(upgTool);
        try
        {
            thread.start();
            thread.join();
        }
        catch (InterruptedException e)
        {
            throw new IOException("Upgrade was interrupted!");
        }

        if(!"success".equals(upgTool.result.result))
        {
            throw new IOException("Upgrade failed: " + upgTool.result.resultCode + ((upgTool.result.detail != null) ? " (Details: " + upgTool.result.detail + ")" : ""));
        }
        else
        {
            // relaunch to get the changes applied!
            MainActivity.getInstance().relaunchApp("Upgrade complete");
        }
    }

    public static void reboot()
    {
        PostCommand("reboot", "{ \"value\": \"reboot\" }");
    }

    /**
     * Posts JSON to v1/<path> and returns the response body as text for both success and error
     * codes. A non-200 code is only logged at error level, and null comes back only on
     * IOException. A caller that needs to know about success must therefore inspect the returned
     * text.
     */
    private static String PostCommand(String path, String content)
    {
        int code = 0;
        try
        {
            HttpResponse response = Utils.ByPostMethod(QBIC_PREFIX + "v1/" + path, content, "application/json");
            code = response.HttpResponseCode;
            if (code != HttpURLConnection.HTTP_OK)
            {
                String responseContent = Utils.ConvertStreamToString(response.ResponseStream);
                Log.e(LOG_TAG, "QBic Cmd: " + path + " FAILED, result: " + code);
                Log.e(LOG_TAG, responseContent);
                return responseContent;
            }
            else
            {
                String responseContent = Utils.ConvertStreamToString(response.ResponseStream);
                Log.i(LOG_TAG, "QBic Cmd: " + path + ", result: " + code);
                Log.i(LOG_TAG, responseContent);
                return responseContent;
            }
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Code: " + code + "Error: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Each run fetches v1/info/. A non-200 reply returns early, so neither _info nor the timeout
     * changes. After an IOException the run still goes on to refresh the timeout. A 200 reply
     * whose body parses to null clears _info.
     */
    private class UpdateStateTask extends TimerTask
    {
        @Override
        public void run()
        {
            int code = 0;
            try
            {
                HttpResponse response = Utils.ByGetMethod(QBIC_PREFIX + "v1/info/");
                code = response.HttpResponseCode;
                if (code == HttpURLConnection.HTTP_OK)
                {
                    String respContent = Utils.ConvertStreamToString(response.ResponseStream);
                    InfoDTO dto = new Gson().fromJson(respContent, InfoDTO.class);
                    synchronized (_lock)
                    {
                        _info = dto != null ? dto.info : null;
                    }
                }
				else
				{
					// do NOT do a thing -> we keep the old data available!
					return;
				}
            }
            catch (IOException e)
            {
                Log.e(LOG_TAG, "Code: " + code + "Error: " + e.getMessage());
                e.printStackTrace();
            }

            String bootCntSecStr = getPropertyValue("persist.sys.qbic-boot-cnt-sec");
            // An absent or empty property counts as 20, the value that setProductionMode writes
            // for disabled.
            int bootCntSec = (bootCntSecStr == null || bootCntSecStr.isEmpty()) ? 20 : Integer.parseInt(bootCntSecStr);
            synchronized (_lock)
            {
                _bootScreenTimeout = bootCntSec;
            }
        }
    }

    /**
     * Device fields arrive nested under the JSON key "results".
     */
    public class InfoDTO
    {
        @Expose
        @SerializedName("results")
        public QbicInfo info;
    }
    /**
     * Gson fills these fields from snake_case JSON keys. The int fields stay 0 when their key is
     * absent.
     */
    public class QbicInfo
    {
        @Expose
        @SerializedName("model_id")
        public String modelId;

        @Expose
        @SerializedName("serial_number")
        public String serialNumber;

        @Expose
        @SerializedName("device_uuid")
        public String deviceUuid;

        @Expose
        @SerializedName("fw_version")
        public String fwVersion;
        @Expose
        @SerializedName("os_type")
        public String osType;
        @Expose
        @SerializedName("restful_api_version")
        public String restfulApiVersion;
        @Expose
        @SerializedName("screen_resolution")
        public String screenResolution;
        @Expose
        @SerializedName("up_time")
        public String upTime;
        @Expose
        @SerializedName("wifi_mac")
        public String wifiMac;

        @Expose
        @SerializedName("eth_mac")
        public String ethMac;

        @Expose
        @SerializedName("ip_address")
        public String ipAddress;

        @Expose
        @SerializedName("wifi_ip")
        public String wifiIp;

        @Expose
        @SerializedName("ethernet_ip")
        public String ethernetIp;

        @Expose
        @SerializedName("cpu_usage_percent")
        public String cpuUsagePercent;

        @Expose
        @SerializedName("cpu_temp")
        public int cpuTemp;

        @Expose
        @SerializedName("total_memory_size_mb")
        public int totalMemorySizeMb;

        @Expose
        @SerializedName("available_memory_size_mb")
        public int availableMemorySizeMb;

        @Expose
        @SerializedName("total_storage_size_mb")
        public int totalStorageSizeMb;

        @Expose
        @SerializedName("available_storage_size_mb")
        public int availableStorageSizeMb;
    }

    /**
     * Sets result on every path. When the file cannot be moved, result is
     * FAILED_COPY_TO_DOWNLOADS. Otherwise it is the parsed API answer, or
     * FAILED_ACCESSING_QBIC_API when PostCommand or parsing yields null.
     */
    private static class QBicAppUpgradeTool implements Runnable
    {
        private final String filepath;
        public UpgradeResult result;

        public QBicAppUpgradeTool(final String filepath)
        {
            this.filepath = filepath;
        }

        @Override
        public void run()
        {
            final File upgradeFile = new File(this.filepath);
            File pubFile = UpgradeTool.MoveUpgradeToPublic(upgradeFile);

            if (pubFile == null)
			{
                Log.e(LOG_TAG, "File does not exist: " + this.filepath);
                this.result = new UpgradeResult();
                this.result.name = upgradeFile.getName();
                this.result.resultCode = "FAILED_COPY_TO_DOWNLOADS";
                this.result.result = "Failed moving upgrade file '" + upgradeFile.getName() + "' to public Download folder!";
            }
            else // call for upgrade
			{
				// The API is given the absolute path of the moved copy, not the original filepath.
				final String content = "{ \"filepath\": \"" + pubFile.getAbsolutePath() + "\" }";

				String responseContent = PostCommand("task/update_app", content);
				// The API's JSON replaces the whole result, including result_code and detail. An
				// empty answer parses to null and counts as a failed call.
				this.result = (responseContent != null) ? new Gson().fromJson(responseContent, UpgradeResult.class) : null;
				if (this.result != null)
				{
					Log.i(LOG_TAG, "Upgrade result: " + this.result.result + ", detail: " + this.result.detail);
				}
				else
				{
					this.result = new UpgradeResult();
					this.result.name = upgradeFile.getName();
					this.result.resultCode = "FAILED_ACCESSING_QBIC_API";
					this.result.result = "Failed to execute upgrade command on QBic API!";
					Log.e(LOG_TAG, "Failed to upgrade from file: " + this.filepath);
				}
            }
        }
    }
    private static class UpgradeResult
    {
        @Expose
        @SerializedName("name")
        public String name;
        @Expose
        @SerializedName("result")
        public String result;
        @Expose
        @SerializedName("result_code")
        public String resultCode;
        @Expose
        @SerializedName("detail")
        public String detail;
    }

    private class PropValue
    {
        @Expose
        @SerializedName("value")
        public String value;
    }
}

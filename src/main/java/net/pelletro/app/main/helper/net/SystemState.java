/*
 * Captures app version, build data, OS details and device identifiers when an instance is
 * constructed. Field initializers copy BuildConfig and Build values. The nested OS object looks up
 * the SDK codename by reflection and estimates the boot time. The constructor fills the hardware
 * serial, using "N/A" when none is found, and reads the Android ID from secure settings through
 * the given Context.
 */
package net.pelletro.app.main.helper.net;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.pelletro.app.main.BuildConfig;

public class SystemState
{
    /**
     * Taken from BuildConfig, not read from the package manager.
     */
    public final int AppVersionCode = BuildConfig.VERSION_CODE;
    public final String AppVersionName = BuildConfig.VERSION_NAME;
    public final String AppVersionBuildType = BuildConfig.BUILD_TYPE;

    public final String TagModel = Build.MODEL;
    public final String TagID = Build.ID;
    public final String Manufacturer = Build.MANUFACTURER;
    public final String BuildID = Build.DISPLAY;
    public final String Hardware = Build.HARDWARE;
    public final String Device = Build.DEVICE;
    public final String FingerPrint = Build.FINGERPRINT;
    public final String[] SupportedABIS = Build.SUPPORTED_ABIS;

    public final OS OS = new OS();
    public final String HWSerial;
    public final String AndroidDeviceID;

    public static class OS
    {
        public final String CODENAME = getCodeName();
        public final String INCREMENTAL = Build.VERSION.INCREMENTAL;
        public final String RELEASE = Build.VERSION.RELEASE;
        public final String BASE_OS = Build.VERSION.BASE_OS;
        public final String SECURITY_PATCH = Build.VERSION.SECURITY_PATCH;
        public final int SDK_INT = Build.VERSION.SDK_INT;
        /**
         * Wall clock minus uptime: 1,000,000 ms now minus 400,000 ms uptime gives 600,000.
         * uptimeMillis stops during deep sleep, so after sleep the estimate falls later than the
         * actual boot.
         */
        public final long BootTime = System.currentTimeMillis() - SystemClock.uptimeMillis();

        /**
         * Returns the name of the first public VERSION_CODES field whose int value equals the
         * running SDK level. Fields that getInt cannot read are skipped. The JVM does not define
         * the order of getFields, so when two names share a value, either one may be returned. If
         * nothing matches, the result is "UNKNOWN".
         */
        private static String getCodeName()
        {
            final Field[] fields = Build.VERSION_CODES.class.getFields();
            for (final Field field : fields)
            {
                try
                {
                    if (field.getInt(Build.VERSION_CODES.class) == Build.VERSION.SDK_INT)
                    {
                        return field.getName();
                    }
                }
                catch (IllegalAccessException | IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
            }
            return "UNKNOWN";
        }
    }

    /**
     * A null or empty serial and any exception from the lookup both give "N/A".
     */
    public SystemState(Context context)
    {
        String serial = null;
        try
        {
            serial = getSerialNumber();
            if(serial == null || serial.isEmpty())
                serial = "N/A";
        } catch (Exception e) {
            serial = "N/A";
        }
        HWSerial = serial;
        AndroidDeviceID = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
    }

    /**
     * Reads four system property keys in turn through reflection on SystemProperties and keeps the
     * first non-empty value. Build.SERIAL is tried only below Android O. Returns null when every
     * source is empty or when reflection fails.
     */
    private static String getSerialNumber()
    {
        String serialNumber;
        try
        {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serialNumber = (String) get.invoke(c, "gsm.sn1");
            if (serialNumber.isEmpty())
                serialNumber = (String) get.invoke(c, "ril.serialnumber");
            if (serialNumber.isEmpty())
                serialNumber = (String) get.invoke(c, "ro.serialno");
            if (serialNumber.isEmpty())
                serialNumber = (String) get.invoke(c, "sys.serialnumber");
            if (serialNumber.isEmpty() && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                serialNumber = Build.SERIAL;
            // If none of the methods above worked
            if (serialNumber.isEmpty())
            {
                serialNumber = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            serialNumber = null;
        }
        return serialNumber;
    }
}

/*
 * Parses and orders dotted numeric version strings such as "2.2.0", and also keeps one
 * process-wide SystemState snapshot. The constructor checks the format, compareTo compares part by
 * part as numbers, and equals and hashCode follow compareTo, so versions that differ only in
 * trailing zero parts are equal. CollectSystemInfo has to run before any code that reads SysState,
 * such as the log and screenshot uploads, dereferences it.
 */
package net.pelletro.app.main.helper;

import android.content.Context;
import android.util.Log;

import net.pelletro.app.main.helper.net.SystemState;

/**
 * AppVersion
    Class for checking semantic versioning. This class allows you to compare two version strings in format x.y.z for "less than", "equal" and "more than".
    Supports missing "patch". So for example "1.3" is lower than "1.3.1".
 */
public class AppVersion implements Comparable<AppVersion> {

    /**
     * Stays null until CollectSystemInfo succeeds.
     */
    public static SystemState SysState;

    private static final String LOG_TAG = AppVersion.class.getCanonicalName();

    private final String mVersion;

    public final String get() {
        return this.mVersion;
    }

    private static final Object _sysLock = new Object();
    public static void CollectSystemInfo(Context context){
        synchronized (_sysLock) {
            try {
                // Built at most once; after a failure it stays null and the next call tries again.
                if(SysState == null)
                    SysState = new SystemState(context);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed obtaining system info.", e);
                e.printStackTrace();
            }
        }
    }

    public AppVersion(String version) {
        if (version == null)
            throw new IllegalArgumentException("Version can not be null");
        // Accepts digit groups joined by single dots, e.g. "10" or "1.3.1"; rejects "", "1.",
        // ".1", "1..2" and "v1".
        if (!version.matches("[0-9]+(\\.[0-9]+)*"))
            throw new IllegalArgumentException("Invalid version format");
        this.mVersion = version;
    }

    @Override
    public int compareTo(AppVersion that) {
        String[] thisParts = this.get().split("\\.");
        String[] thatParts = that.get().split("\\.");
        // Missing parts count as 0: "1.3" vs "1.3.1" reaches i=2 with 0 < 1 and returns -1, while
        // "1.3" vs "1.3.0" returns 0. Parts compare as numbers, so "1.10" is above "1.9".
        int length = Math.max(thisParts.length, thatParts.length);
        for(int i = 0; i < length; i++) {
            int thisPart = i < thisParts.length ?
                    Integer.parseInt(thisParts[i]) : 0;
            int thatPart = i < thatParts.length ?
                    Integer.parseInt(thatParts[i]) : 0;
            if(thisPart < thatPart)
                return -1;
            if(thisPart > thatPart)
                return 1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object that) {
        if(this == that)
            return true;
        if(that == null)
            return false;
        if(this.getClass() != that.getClass())
            return false;
        return this.compareTo((AppVersion) that) == 0;
    }

    @Override
    public int hashCode() {
        // Trailing zero parts are left out, as compareTo ignores them: "1.3" and "1.3.0" hash alike.
        String[] parts = this.get().split("\\.");
        int length = parts.length;
        while (length > 0 && Integer.parseInt(parts[length - 1]) == 0)
            length--;
        int hash = 0;
        for (int i = 0; i < length; i++)
            hash = 31 * hash + Integer.parseInt(parts[i]);
        return hash;
    }
}

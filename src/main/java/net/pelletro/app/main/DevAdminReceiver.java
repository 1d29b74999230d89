package net.pelletro.app.main;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;

/**
 * Device admin receiver of the app; device-owner mode is granted to this component.
 */
public class DevAdminReceiver extends DeviceAdminReceiver {

    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), DevAdminReceiver.class);
    }
}

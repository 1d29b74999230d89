/*
 * Turns screen-off and screen-on broadcasts into the app's sleep state. Each sets the AppState
 * flag first and only then calls the current MainActivity instance, so the activity's handlers
 * already see the new flag. Any other action is only logged and changes nothing.
 */
package net.pelletro.app.main.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.pelletro.app.main.MainActivity;

/**
 * Registered by MainActivity for SCREEN_ON and SCREEN_OFF: screen off puts the app to sleep, screen on wakes it.
 */
public class ScreenStateBroadcastReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = ScreenStateBroadcastReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "Screen broadcast: " + intent.getAction());
        MainActivity activity = MainActivity.getInstance();

        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            AppState.setSleepMode(true);
            activity.onEnterSleepState();
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            AppState.setSleepMode(false);
            activity.onExitSleepState();
        }
    }
}

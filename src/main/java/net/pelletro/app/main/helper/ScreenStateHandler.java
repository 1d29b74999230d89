/*
 * Keeps the main activity's screen on or lets it sleep, and schedules alarms that bring the app
 * back later. turnScreenOn and turnScreenOff share one lazily created wake lock, guarded by a lock
 * object, and set or clear window flags on the current MainActivity instance. turnScreenOff also
 * arms a broadcast alarm to WakeupReceiver through createWakeupIntent, unless the app is the
 * default launcher. WakeupCheck reads the schedule's proximity status and hands it to
 * updateWakeupIntent, which relaunches the activity, keeps it awake, or sends it to sleep for the
 * recommended delay.
 */
package net.pelletro.app.main.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import net.pelletro.app.main.MainActivity;
import net.pelletro.app.main.helper.schedule.TimeProximityStatus;

public class ScreenStateHandler
{
    private static final String LOG_TAG = ScreenStateHandler.class.getName();

    /**
     * Created on first use by either screen method and then reused, so its held state carries
     * across calls.
     */
    private static PowerManager.WakeLock screenLock = null;
    /**
     * Cleared by the first turnScreenOn that finds an activity instance, so the LED refresh runs
     * once per process.
     */
    private static boolean firstTurnOn = true;

    /**
     * Guards screenLock and firstTurnOn, so concurrent callers cannot create two wake locks or
     * interleave acquire and release.
     */
    private static final Object _accessLock = new Object();

    public static void turnScreenOn()
    {
        Log.d(LOG_TAG,"Screen state: on..");
        MainActivity context = MainActivity.getInstance();

        if (context == null)
            return;

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        synchronized (_accessLock)
        {
            if (screenLock == null)
                screenLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, LOG_TAG);

            // Acquiring only when the lock is not held keeps its count at one, so the single
            // release in turnScreenOff frees it. Repeat calls do not restart the ten-minute
            // timeout.
            if (screenLock.isHeld() == false)
            {
                Log.d(LOG_TAG,"Screen lock: Acquiring!");
                screenLock.acquire(600000); // Released automatically after ten minutes
            }
            else
            {
                Log.d(LOG_TAG,"Screen lock: Already acquired!");
            }

            if (firstTurnOn)
            {
                firstTurnOn = false;
                Log.d(LOG_TAG, "Waking up LEDs");
                AppState.updateLedState(); // make sure leds wake up
            }
        }

        // Mask and value are the same three bits, so those flags are set and all other window
        // flags stay as they were.
        MainActivity.getInstance().getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void turnScreenOff(long delayMSecs)
    {
        Log.d(LOG_TAG,"Screen state: off..");
        // Allow screen to dim & turn off
        MainActivity.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        PowerManager pm = (PowerManager) MainActivity.getInstance().getSystemService(Context.POWER_SERVICE);

        synchronized (_accessLock)
        {
            if (screenLock == null)
                screenLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, LOG_TAG);

            // Releasing an unheld wake lock throws, so release happens only when it is held.
            if (screenLock.isHeld() == true)
            {
                Log.d(LOG_TAG,"Screen lock: Releasing!");
                screenLock.release();
            }
            else
            {
                Log.d(LOG_TAG,"Screen lock: Already released!");
            }
        }

        // As default launcher no alarm is armed; updateWakeupIntent cancels any pending one in
        // that case.
        if (AppState.isDefaultLauncher() == false)
            createWakeupIntent(MainActivity.getInstance(), delayMSecs);
    }

    /** Create Intent which is used to wake up the application later
     * @param mainActivity The caller
     * @param delayMSecs How long to go to sleep before this mainActivity shall return; 0 cancels the pending wakeup*/
    public static void createWakeupIntent(MainActivity mainActivity, long delayMSecs)
    {
        Context context = mainActivity.getBaseContext();
        Intent myIntent = new Intent(context, WakeupReceiver.class);

        // The fixed request ID and FLAG_UPDATE_CURRENT make every call target the same pending
        // intent. That keeps at most one wakeup alarm, and lets cancel below match it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                                                                 AppState.getAlarmIntentRequestID(),
                                                                 myIntent,
                                                                 PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager)mainActivity.getSystemService(Context.ALARM_SERVICE);

        if (delayMSecs == 0) // No delay passed?
        {
            alarmManager.cancel(pendingIntent);
            return;
        }

        Log.d(LOG_TAG, "Setting timer to return in " + (delayMSecs / 1000) + "s.");
        // For example, a delay of 300000 logs "300s" and fires five minutes from now. RTC_WAKEUP
        // wakes the device, and setAndAllowWhileIdle lets the alarm fire during idle.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMSecs, pendingIntent);
    }

    public static void WakeupCheck(Context context)
    {
        TimeProximityStatus status = AppState.getScheduledTimeProximityStatus();

        // durationExpired is false here, so this path never reaches the turnScreenOn branch.
        ScreenStateHandler.updateWakeupIntent(status, context, false);
    }

    private static void updateWakeupIntent(TimeProximityStatus status, Context context, boolean durationExpired)
    {
        Log.d(LOG_TAG, "-- TimeProximityStatus: " + status);

        MainActivity mainActivity = MainActivity.getInstance();

        try
        {
            if (mainActivity != null)
            {
                if (status.allowedToSleep() == false)
                {
                    // A non-null context takes the relaunch path. FLAG_ACTIVITY_NEW_TASK is needed
                    // because the context may not be an activity.
                    if (context != null) // Wake up if we get explicit wakeup intent
                    {
                        Log.e(LOG_TAG,"Screen state: Time to wake up!");
                        Log.d(LOG_TAG,"Screen state: Cancelling alarm..");
                        // An activity that is already Active is not started again.
                        if (AppState.getOperatingState() == OperatingState.Active)
                        {
                            Log.d(LOG_TAG,"Screen state: Already active..");
                            return;
                        }

                        Intent myIntent = new Intent(context, MainActivity.class);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(myIntent);

                        return;
                    }
                    // check to see if we need to acquire lock
                    if (durationExpired)
                    {
                        Log.d(LOG_TAG,"Screen state: Acquiring wake-lock..");
                        turnScreenOn();
                    }

                    Log.d(LOG_TAG,"Screen state: Awake");
                    return;
                }

                Log.d(LOG_TAG,"Screen state: sleeping");

                // The delay is only used when the app is not the default launcher.
                long delayMSecs = status.getRecommendedDelayMSecs();

                if (AppState.isDefaultLauncher())
                    createWakeupIntent(mainActivity, 0);
                else
                {
                    Log.d(LOG_TAG, "Screen state: Adjusting delay: " + delayMSecs + " milli-secs..");
                    turnScreenOff(delayMSecs);

                    // State updates are sent only if AppState reports sleep after the screen was
                    // released.
                    if (AppState.isAsleep())
                        AppState.sendStateUpdates();
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, such as a null status, is logged here, so no exception reaches the
            // caller.
            Log.e(LOG_TAG, "Failed to handle sleep state", e);
        }
    }
}

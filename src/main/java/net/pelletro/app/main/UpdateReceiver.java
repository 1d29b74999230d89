package net.pelletro.app.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UpdateReceiver extends BroadcastReceiver {

    private static String LOG_TAG = UpdateReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Do some sort of actions to update or start the main activity again.
        Log.d(LOG_TAG, "UpdateReceiver received MY_PACKAGE_REPLACED Intent - restarting app");
        Intent startIntent = new Intent(context, MainActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Add flags to start the Activity after the update is done.
        context.startActivity(startIntent);
    }

}

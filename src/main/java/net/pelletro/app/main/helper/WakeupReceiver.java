/*
 * On each broadcast it receives, logs a wakeup check and passes the context to
 * ScreenStateHandler.WakeupCheck.
 */
package net.pelletro.app.main.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WakeupReceiver extends BroadcastReceiver{
	private static final String LOG_TAG = WakeupReceiver.class.getCanonicalName();
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(LOG_TAG,"Wakeup Check");
		ScreenStateHandler.WakeupCheck(context);
	}
}

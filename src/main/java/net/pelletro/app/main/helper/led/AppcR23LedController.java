/*
 * Turns an LED state into a color integer and broadcasts it as the "color" extra of
 * action.CHANGE_LED_COLOR, using MainActivity.getInstance() as the sending context.
 */
package net.pelletro.app.main.helper.led;

import android.content.Intent;
import android.util.Log;

import net.pelletro.app.main.MainActivity;

public class AppcR23LedController {
    private final static String LOG_TAG = AppcR23LedController.class.getCanonicalName();

    private final static String ACTION_CHANGE_LED_COLOR = "action.CHANGE_LED_COLOR";

    public AppcR23LedController() {
    }


    public void sendLedColorBroadcast(LedController.State state) {
        // States other than Green, Blue and Red send 0.
        int color = 0;
        switch (state) {
            case Green:
                // These values carry 0x7F in the top byte, where the other controller uses 0x01.
                color = 0x7F00FF00;
                break;
            case Blue:
                color = 0x7F0000FF;
                break;
            case Red:
                color = 0x7FFF0000;
                break;
            default:
                break;
        }
        Log.i(LOG_TAG, "sendLedColorBroadcast");
        Intent changeColourIntent = new Intent(ACTION_CHANGE_LED_COLOR);
        changeColourIntent.putExtra("color", color);
        MainActivity.getInstance().sendBroadcast(changeColourIntent);
    }
}

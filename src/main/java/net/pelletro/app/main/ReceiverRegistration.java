/*
 * Wraps the flag-taking registerReceiver, letting MainActivity pass RECEIVER_NOT_EXPORTED on
 * Android 13 and later.
 */
package net.pelletro.app.main;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

final class ReceiverRegistration {
    private ReceiverRegistration() {
    }

    static Intent registerReceiver(MainActivity context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }
}

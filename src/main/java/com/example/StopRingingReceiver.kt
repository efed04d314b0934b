/*
 * Stops any ringing started through NotificationSoundPlayer whenever this broadcast receiver is
 * triggered.
 */
package com.example

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class StopRingingReceiver : BroadcastReceiver() {
    /**
     * The intent is never read, so any delivered broadcast stops the ringing.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        // Stop any ringing; failures are ignored.
        runCatching {
            NotificationSoundPlayer.stopRinging(context.applicationContext)
        }
    }
}

/*
 * Whatever broadcast arrives, it re-arms background polling only when a logged-in session is
 * stored, syncing the schedule before scheduling the next alarm; any failure is swallowed.
 */
package com.example

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val appContext = context.applicationContext
        val session = SessionPrefs.getSession(appContext)
        if (!session.isLoggedIn) return
        runCatching {
            BackgroundPollScheduler.syncSchedule(appContext)
            BackgroundPollScheduler.scheduleNextAlarm(appContext, session, 2000L)
        }
    }
}

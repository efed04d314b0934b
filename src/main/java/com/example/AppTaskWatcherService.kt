/*
 * Bound service that reacts to the app being swiped from recents: it clears the foreground flag,
 * calls the poller's baseline reset, and only for a logged-in session hands off to the poll
 * scheduler.
 */
package com.example

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

class AppTaskWatcherService : Service() {

    private val binder = LocalBinder()

    inner class LocalBinder : Binder() {
        fun getService(): AppTaskWatcherService = this@AppTaskWatcherService
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        val ctx = applicationContext
        SessionPrefs.isAppForeground = false
        BackgroundFirestorePoller.resetBaselineNow(ctx)
        // A logged-out session skips rescheduling, and the service stops itself.
        if (!SessionPrefs.getSession(ctx).isLoggedIn) {
            stopSelf()
            return
        }

        // Failures while rescheduling background polling are ignored
        try {
            BackgroundPollScheduler.onAppSwipedFromRecents(ctx)
        } catch (e: Throwable) {}
    }
}

/*
 * Runs one background poll per broadcast, unless the stored session is logged out (which cancels
 * all scheduling) or the app is in the foreground (which only keeps the periodic backup).
 * Otherwise goAsync and a partial wake lock keep the work alive while a shared IO scope runs the
 * poll. The session is then re-read to schedule the next cycle or cancel everything.
 */
package com.example

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class BackgroundPollReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val appCtx = context.applicationContext
        val session = SessionPrefs.getSession(appCtx)

        if (!session.isLoggedIn) {
            BackgroundPollScheduler.cancelAll(appCtx)
            return
        }

        // Saat aplikasi di foreground, cukup pastikan backup periodik saja.
        if (SessionPrefs.isAppForeground) {
            BackgroundPollScheduler.ensurePeriodicBackupOnly(appCtx)
            return
        }

        // Lets the coroutine outlive onReceive; finish() must be reached or the broadcast stays
        // pending.
        val pending = goAsync()
        val pm = appCtx.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val wl = runCatching {
            val lock = pm?.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "gageh:bg_poll_wake",
            )
            lock?.setReferenceCounted(false)
            // The 12-second timeout frees the lock even if release is skipped, and outlasts the
            // 8.5-second poll cap.
            lock?.acquire(12_000L)
            lock
        }.getOrNull()

        receiverScope.launch {
            // Polling langsung dari BroadcastReceiver, dibatasi 8,5 detik
            runCatching {
                // A timeout yields null and exceptions are caught, so scheduling below always
                // runs.
                withTimeoutOrNull(8500) { BackgroundFirestorePoller.pollOnce(appCtx) }
            }
            // Jadwalkan siklus berikut
            val latest = SessionPrefs.getSession(appCtx)
            if (latest.isLoggedIn && !SessionPrefs.isAppForeground) {
                BackgroundPollScheduler.scheduleNextAlarm(appCtx, latest)
                BackgroundPollScheduler.scheduleFastJobCheck(appCtx, latest)
                BackgroundPollScheduler.ensurePeriodicBackupOnly(appCtx)
            } else if (!latest.isLoggedIn) {
                BackgroundPollScheduler.cancelAll(appCtx)
            }
            runCatching { wl?.takeIf { it.isHeld }?.release() }
            runCatching { pending.finish() }
        }
    }

    companion object {
        const val ACTION_POLL_ALARM = "com.example.ACTION_BACKGROUND_POLL_ALARM"
        /**
         * SupervisorJob keeps one failed launch from cancelling the scope for later broadcasts.
         */
        private val receiverScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}

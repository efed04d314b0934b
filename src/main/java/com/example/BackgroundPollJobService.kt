/*
 * Runs one background poll per scheduled job while a session is logged in and the app is not in
 * the foreground, then chains the next alarm and fast job check itself. A logged-out start cancels
 * every scheduled poll and declines the job. The poll runs as a coroutine on a service-owned IO
 * scope. `activeTask` tracks the current run so that a new start, a system stop or `onDestroy` can
 * cancel it.
 */
package com.example

import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class BackgroundPollJobService : JobService() {
    private var activeTask: Job? = null
    private val jobScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onStartJob(params: JobParameters?): Boolean {
        val appCtx = applicationContext
        val session = SessionPrefs.getSession(appCtx)
        if (!session.isLoggedIn) {
            BackgroundPollScheduler.cancelAll(appCtx)
            return false
        }

        // Cancelling any earlier run keeps at most one poll in flight per service instance.
        activeTask?.cancel()
        activeTask = jobScope.launch {
            try {
                if (!SessionPrefs.isAppForeground) {
                    runCatching { BackgroundFirestorePoller.pollOnce(appCtx) }
                }
            } finally {
                // The `finally` block also runs on cancellation, so the job is always reported
                // finished. `wantsReschedule` is false because the next run is scheduled
                // explicitly below.
                params?.let { runCatching { jobFinished(it, false) } }
                // Keep polling while logged in and in the background.
                val latest = SessionPrefs.getSession(appCtx)
                if (latest.isLoggedIn && !SessionPrefs.isAppForeground) {
                    BackgroundPollScheduler.scheduleNextAlarm(appCtx, latest)
                    BackgroundPollScheduler.scheduleFastJobCheck(appCtx, latest)
                }
            }
        }
        // Returning true tells the system that work continues asynchronously until `jobFinished`
        // is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        activeTask?.cancel()
        // This asks the system to retry the stopped job only if the session is still logged in.
        return SessionPrefs.getSession(applicationContext).isLoggedIn
    }

    override fun onDestroy() {
        activeTask?.cancel()
        jobScope.cancel()
        super.onDestroy()
    }
}

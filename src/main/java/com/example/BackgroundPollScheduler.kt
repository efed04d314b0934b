/*
 * Keeps polling going for a logged-in session while the app is out of the foreground, using three
 * layers. An in-process coroutine loop calls BackgroundFirestorePoller.pollOnce, a one-shot wakeup
 * alarm is broadcast to BackgroundPollReceiver, and two JobScheduler jobs run
 * BackgroundPollJobService: a short-latency one and a 15-minute periodic one. The lifecycle entry
 * points and syncSchedule read SessionPrefs first, call cancelAll when the session is not logged
 * in, and otherwise decide which layers to start or stop. Timings depend on whether the session is
 * "hot", meaning online or holding a non-blank activeOrderId.
 */
package com.example

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object BackgroundPollScheduler {
    /**
     * Fixed IDs make later calls replace or cancel the same entries: scheduling JOB_ID_FAST again
     * replaces the pending fast job, and ALARM_REQ_CODE makes createAlarmPendingIntent return a
     * matching PendingIntent each time.
     */
    private const val JOB_ID_FAST = 41010
    private const val JOB_ID_PERIODIC = 41011
    private const val ALARM_REQ_CODE = 41012

    /**
     * SupervisorJob keeps one failed child from cancelling the scope; the scope itself is never
     * cancelled here, only inProcessJob.
     */
    private val inProcessScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var inProcessJob: Job? = null


    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        val appCtx = context.applicationContext
        val pm = appCtx.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        // Any exception from the check becomes false, so an unknown state is reported as not
        // exempt.
        return runCatching { pm.isIgnoringBatteryOptimizations(appCtx.packageName) }.getOrDefault(false)
    }

    fun onAppForegrounded(context: Context) {
        val appCtx = context.applicationContext
        // Foreground stops the loop, the alarm and the fast job; the periodic job stays as a backup.
        stopInProcessMonitor()
        cancelAlarmOnly(appCtx)
        runCatching { (appCtx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler)?.cancel(JOB_ID_FAST) }
        val session = SessionPrefs.getSession(appCtx)
        if (session.isLoggedIn) {
            ensurePeriodicBackupOnly(appCtx)
        } else {
            cancelAll(appCtx)
        }
    }

    /**
     * Fires when app goes to background — schedule alarms + start in-process monitor immediately.
     * Does NOT require a swipe from recents.
     */
    fun onAppBackgrounded(context: Context) {
        val appCtx = context.applicationContext
        // At the end, syncSchedule schedules the alarm again, replacing the one set here because
        // the same PendingIntent is cancelled first. If SessionPrefs.isAppForeground is already
        // false it also calls startInProcessMonitor, which returns early because the loop started
        // here is still active.
        val session = SessionPrefs.getSession(appCtx)
        if (!session.isLoggedIn) {
            cancelAll(appCtx)
            return
        }
        // Reset poller baseline before the in-process monitor starts polling
        BackgroundFirestorePoller.resetBaselineNow(appCtx)
        // Start immediate in-process monitor
        startInProcessMonitor(appCtx)
        // AlarmManager — exact + allow-in-Doze when permitted
        scheduleNextAlarm(appCtx, session)
        // JobScheduler backup plus background scheduling
        syncSchedule(appCtx)
    }

    fun onAppSwipedFromRecents(context: Context) {
        val appCtx = context.applicationContext
        val session = SessionPrefs.getSession(appCtx)

        if (!session.isLoggedIn) {
            cancelAll(appCtx)
            return
        }

        // After a swipe the coroutine loop is stopped, so polling then depends only on the alarm
        // and the jobs, which are scheduled outside this scope.
        stopInProcessMonitor()
        // Immediate alarm after swipe, backed by the fast and periodic jobs.
        scheduleNextAlarm(appCtx, session, delayOverrideMs = 900L)
        scheduleFastJobCheck(appCtx, session)
        ensurePeriodicBackupOnly(appCtx)
    }

    fun syncSchedule(context: Context) {
        val appCtx = context.applicationContext
        val session = SessionPrefs.getSession(appCtx)

        if (!session.isLoggedIn) {
            cancelAll(appCtx)
            return
        }

        // The periodic job is ensured even in the foreground; the alarm, fast job and loop are
        // started only in the background.
        ensurePeriodicBackupOnly(appCtx)

        // Only schedule background polling when the app is NOT in foreground.
        if (!SessionPrefs.isAppForeground) {
            scheduleNextAlarm(appCtx, session)
            scheduleFastJobCheck(appCtx, session)
            // Also start the in-process monitor alongside the alarm and job.
            startInProcessMonitor(appCtx)
        }
    }

    fun canScheduleExactAlarms(context: Context): Boolean {
        // Below Android 12 (S) exact alarms need no special grant; on S and later the AlarmManager
        // check decides, and any exception counts as not allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return false
        return runCatching { am.canScheduleExactAlarms() }.getOrDefault(false)
    }

    fun scheduleNextAlarm(
        context: Context,
        session: BackgroundSession = SessionPrefs.getSession(context),
        delayOverrideMs: Long? = null
    ) {
        if (!session.isLoggedIn) return
        val appCtx = context.applicationContext
        val am = appCtx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return

        val pi = createAlarmPendingIntent(appCtx)
        // Example: an online session waits 2_500 ms, while an offline session with a blank
        // activeOrderId waits 8_000 ms. The 900 ms override from a swipe wins over both.
        val isHot = session.isOnline || session.activeOrderId.isNotBlank()
        val delayMs = delayOverrideMs ?: if (isHot) 2_500L else 8_000L
        // RTC_WAKEUP takes wall-clock time, so the trigger is computed from currentTimeMillis
        // rather than elapsed realtime.
        val triggerAtMs = System.currentTimeMillis() + delayMs

        // Cancel any existing pending alarm first.
        runCatching { am.cancel(pi) }

        // If exact alarms are not allowed, or setExactAndAllowWhileIdle throws, scheduledExact is
        // false and the inexact call below is used.
        val scheduledExact = if (canScheduleExactAlarms(appCtx)) {
            runCatching {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pi)
                true
            }.getOrDefault(false)
        } else false

        if (!scheduledExact) {
            runCatching {
                // Inexact fallback that may still fire during Doze
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pi)
            }
        }
    }

    fun scheduleFastJobCheck(context: Context, session: BackgroundSession = SessionPrefs.getSession(context)) {
        if (!session.isLoggedIn) return

        val appCtx = context.applicationContext
        val scheduler = appCtx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
            ?: return

        val component = ComponentName(appCtx, BackgroundPollJobService::class.java)
        val isHot = session.isOnline || session.activeOrderId.isNotBlank()
        // A hot job may run between 2.5 s and 6 s from now, any other between 12 s and 25 s. The
        // override deadline lets the job run by then even if its network constraint is unmet.
        val minLatency = if (isHot) 2_500L else 12_000L
        val maxDeadline = if (isHot) 6_000L else 25_000L

        // A persisted job is rejected if the app lacks the boot-completed permission. The failure
        // branch then schedules the same job again without persistence.
        val scheduled = runCatching {
            val builder = JobInfo.Builder(JOB_ID_FAST, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(minLatency)
                .setOverrideDeadline(maxDeadline)
                .setPersisted(true)

            scheduler.schedule(builder.build())
        }

        // Retry without persistence if the persisted job could not be scheduled
        if (scheduled.isFailure) {
            runCatching {
                val fallback = JobInfo.Builder(JOB_ID_FAST, component)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(minLatency)
                    .setOverrideDeadline(maxDeadline)
                    .build()
                scheduler.schedule(fallback)
            }
        }

    }

    fun ensurePeriodicBackupOnly(context: Context) {
        val appCtx = context.applicationContext
        val scheduler = appCtx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
            ?: return

        // An already pending periodic job is left alone, so repeated calls do not restart its
        // period. The fast job has no such check and is replaced on every call.
        if (scheduler.getPendingJob(JOB_ID_PERIODIC) != null) return

        val component = ComponentName(appCtx, BackgroundPollJobService::class.java)
        runCatching {
            // 15 * 60 * 1000 = 900,000 ms, the shortest period JobScheduler accepts.
            val builder = JobInfo.Builder(JOB_ID_PERIODIC, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000L)
                .setPersisted(true)

            scheduler.schedule(builder.build())
        }.onFailure {
            runCatching {
                val fallback = JobInfo.Builder(JOB_ID_PERIODIC, component)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(15 * 60 * 1000L)
                    .build()
                scheduler.schedule(fallback)
            }
        }

    }

    private fun createAlarmPendingIntent(appCtx: Context): PendingIntent {
        val intent = Intent(appCtx, BackgroundPollReceiver::class.java).apply {
            action = BackgroundPollReceiver.ACTION_POLL_ALARM
        }
        // The same request code, component and action yield a matching PendingIntent on each call,
        // which is what lets am.cancel remove an alarm set earlier. FLAG_IMMUTABLE is required
        // when targeting Android 12 and later.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(appCtx, ALARM_REQ_CODE, intent, flags)
    }

    private fun cancelAlarmOnly(appCtx: Context) {
        val am = appCtx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        runCatching { am.cancel(createAlarmPendingIntent(appCtx)) }
    }

    @Synchronized
    private fun startInProcessMonitor(appCtx: Context) {
        // A live loop is left running, so overlapping calls from onAppBackgrounded and
        // syncSchedule never start a second loop.
        if (inProcessJob?.isActive == true) return

        inProcessJob = inProcessScope.launch {
            // Each pass checks login and foreground state before polling and ends the coroutine if
            // either check fails. Exceptions from pollOnce are swallowed so one failed poll does
            // not end the loop.
            while (isActive) {
                val session = SessionPrefs.getSession(appCtx)
                if (!session.isLoggedIn) return@launch
                // Don't do anything if app is in foreground
                if (SessionPrefs.isAppForeground) return@launch

                runCatching {
                    BackgroundFirestorePoller.pollOnce(appCtx)
                }

                // Hot sessions poll every 4 s and others every 12 s. delay is cancellable, so
                // stopInProcessMonitor ends the loop during the wait.
                val delayMs = if (session.isOnline || session.activeOrderId.isNotBlank()) 4_000L else 12_000L
                delay(delayMs)
            }
        }
    }

    @Synchronized
    private fun stopInProcessMonitor() {
        inProcessJob?.cancel()
        // Clearing the reference lets the next startInProcessMonitor launch a fresh loop.
        inProcessJob = null
    }

    fun cancelAll(context: Context) {
        val appCtx = context.applicationContext
        stopInProcessMonitor()
        cancelAlarmOnly(appCtx)
        val scheduler = appCtx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
        // Both job IDs are cancelled; a missing JobScheduler makes the safe calls skip this step,
        // while the loop and alarm are still stopped.
        runCatching {
            scheduler?.cancel(JOB_ID_FAST)
            scheduler?.cancel(JOB_ID_PERIODIC)
        }
    }
}

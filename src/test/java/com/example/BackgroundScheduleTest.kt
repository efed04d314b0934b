/*
 * Checks which polling layers exist in each state: an alarm whose PendingIntent targets
 * BackgroundPollReceiver, and the pending JobScheduler ids fast and periodic, compared as sets.
 * Setup signs driver d1 in and writes a drivers/d1 balance of 40_000, so a finished round shows as
 * the known balance reaching 40_000 and, when the round schedules, as a new alarm.
 */
package com.example

import android.app.AlarmManager
import android.app.job.JobScheduler
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.FirestoreStandIn

@RunWith(RobolectricTestRunner::class)
class BackgroundScheduleTest {
    private val fast = 41010
    private val periodic = 41011
    private val firestore = FirestoreStandIn().start()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)!!)
    private val jobs get() = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.map { it.id }.toSet()
    /**
     * Only a poll round can bring this value to the 40_000 written in setUp.
     */
    private val balance get() = SessionPrefs.getKnownDriverBalance(app, "d1")

    @Before
    fun signedInDriver() {
        BackgroundFirestorePoller.baseUrl = firestore.baseUrl
        SessionPrefs.isAppForeground = false
        signIn(app, "driver", "d1", firestore.issueToken())
        firestore.put("drivers/d1", "balance" to 40_000, "isOnline" to true)
    }

    @After
    fun tearDown() {
        closeActivities()
        BackgroundPollScheduler.cancelAll(app)
        firestore.stop()
    }

    /** The alarm's target and its delay from now. */
    private fun nextAlarm(): Pair<String, Long>? = alarms.peekNextScheduledAlarm()?.let {
        // The delay is trigger time minus now, so it can only be slightly below the delay that was
        // requested.
        shadowOf(it.operation).savedIntent.component!!.className to it.triggerAtMs - System.currentTimeMillis()
    }

    @Test
    fun backgroundingStartsEveryLayerForegroundKeepsThePeriodicJobSignOutCancelsAll() {
        // A resumed activity keeps only the periodic job and no alarm. Pausing adds the fast job
        // and an alarm, resuming removes both again, and signing out through the bridge clears
        // everything.
        val controller = launchController()
        assertEquals(setOf(periodic), jobs)
        assertNull(nextAlarm())

        controller.pause()
        assertEquals(BackgroundPollReceiver::class.java.name, nextAlarm()!!.first)
        assertEquals(setOf(fast, periodic), jobs)
        // Only the in-process loop polls here: nothing runs the alarm or the jobs.
        waitUntil { balance == 40_000L }

        controller.resume()
        assertNull(nextAlarm())
        assertEquals(setOf(periodic), jobs)

        controller.get().bridge.signOut()
        assertTrue(jobs.isEmpty())
        assertNull(nextAlarm())
    }

    @Test
    fun alarmPollsThenSchedulesTheNextRound() {
        BackgroundPollScheduler.scheduleNextAlarm(app)
        // nextScheduledAlarm removes the alarm from Robolectric's queue, unlike
        // peekNextScheduledAlarm, which is why nextAlarm() is null right after.
        val alarm = alarms.nextScheduledAlarm
        assertNull(nextAlarm())
        // Sending the operation runs a round as the alarm would. That round reads the balance,
        // ensures both jobs are pending and schedules the next alarm.
        alarm!!.operation!!.send()
        waitUntil { nextAlarm() != null }
        assertEquals(40_000L, balance)
        assertEquals(setOf(fast, periodic), jobs)
        // Online drivers are polled again within 2.5 s.
        assertTrue(nextAlarm()!!.second <= 2_500L)
    }

    @Test
    fun jobPollsInTheBackgroundAndStopsWhenSignedOut() {
        val service = Robolectric.buildService(BackgroundPollJobService::class.java).create().get()
        // Returning true means the round continues asynchronously; the job here gets no
        // parameters.
        assertTrue(service.onStartJob(null))
        waitUntil { nextAlarm() != null }
        assertEquals(40_000L, balance)
        assertTrue(fast in jobs)

        // Once signed out, the job declines to run and cancels every job and the alarm.
        SessionPrefs.clearSession(app)
        assertFalse(service.onStartJob(null))
        assertTrue(jobs.isEmpty())
        assertNull(nextAlarm())
    }

    @Test
    fun bootReschedulesASignedInSession() {
        // Boot schedules an alarm 1 to 2 s away plus both jobs.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertTrue(nextAlarm()!!.second in 1_000L..2_000L)
        assertEquals(setOf(fast, periodic), jobs)
    }

    @Test
    fun swipeFromRecentsSchedulesAQuickAlarmOrStopsWhenSignedOut() {
        val watcher = Robolectric.buildService(AppTaskWatcherService::class.java).create().get()
        // Task removal while signed in schedules an alarm at most 900 ms away plus both jobs, and
        // the watcher keeps running; signed out, it stops itself instead.
        watcher.onTaskRemoved(null)
        assertTrue(nextAlarm()!!.second <= 900L)
        assertEquals(setOf(fast, periodic), jobs)
        assertFalse(shadowOf(watcher).isStoppedBySelf)

        SessionPrefs.clearSession(app)
        watcher.onTaskRemoved(null)
        assertTrue(shadowOf(watcher).isStoppedBySelf)
    }
}

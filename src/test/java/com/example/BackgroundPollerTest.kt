/*
 * Runs BackgroundFirestorePoller against a FirestoreStandIn and checks which notifications a poll
 * round posts, keyed by the tag that each tap intent carries. Each test signs a driver or
 * passenger in, writes documents, then runs a round either as the alarm does, through
 * BackgroundPollReceiver, or by calling pollOnce directly. Rounds depend on state that
 * SessionPrefs keeps between them: the baseline, the events already seen, the known driver
 * balance, top-up statuses and the session's active order.
 */
package com.example

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.FirestoreStandIn

@RunWith(RobolectricTestRunner::class)
class BackgroundPollerTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own server and token. The
     * poller's baseUrl is a shared field, so setUp must point it at this server every time.
     */
    private val firestore = FirestoreStandIn().start()
    private val token = firestore.issueToken()
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!

    @Before
    fun setUp() {
        BackgroundFirestorePoller.baseUrl = firestore.baseUrl
        SessionPrefs.isAppForeground = false
        // Without this grant showStatusNotification posts nothing, and every expected notification
        // would be missing.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Anything written before this baseline counts as old and is not notified. The short sleep
        // keeps the documents each test writes afterwards later than the baseline.
        BackgroundFirestorePoller.resetBaselineNow(app)
        Thread.sleep(5)
    }

    @After
    fun tearDown() {
        BackgroundPollScheduler.cancelAll(app)
        NotificationSoundPlayer.stopRinging(app)
        firestore.stop()
    }

    /** Posted notifications by the tag that their tap hands to MainActivity. */
    private fun posted(): Map<String, Notification> = notifications.activeNotifications.associate {
        // The !! fails the test on any notification whose tap intent lacks the tag extra, and two
        // notifications with the same tag collapse into one entry.
        shadowOf(it.notification.contentIntent).savedIntent.getStringExtra(NotificationHelper.EXTRA_NOTIF_TAG)!! to it.notification
    }

    /** One round as the alarm runs it; the round is over when it has set the next alarm. */
    private fun pollAsTheAlarmDoes() {
        // Cancels any alarm left over from setUp or an earlier round, so the wait below can only
        // end on the alarm this round sets.
        BackgroundPollScheduler.cancelAll(app)
        app.sendBroadcast(Intent(BackgroundPollReceiver.ACTION_POLL_ALARM).setClass(app, BackgroundPollReceiver::class.java))
        // The receiver finishes the round asynchronously, and a newly scheduled alarm is the only
        // sign that the round is done.
        waitUntil { shadowOf(app.getSystemService(AlarmManager::class.java)!!).peekNextScheduledAlarm() != null }
    }

    @Test
    fun driverOfferCancellationTopUpsAndProfileAreTakenOnceEach() {
        // Order o3 belongs to driver d9 and top-up t3 is still pending, so neither is told. The
        // other four documents give one notification each, tagged from a prefix, the id and the
        // status, as in inc-o1-offered.
        signIn(app, "driver", "d1", token)
        firestore.put("drivers/d1", "balance" to 52_000, "isOnline" to true)
        firestore.put("orders/o1", "driverId" to "d1", "passengerId" to "p1", "status" to "offered")
        firestore.put("orders/o2", "driverId" to "d1", "passengerId" to "p2", "status" to "cancelled")
        firestore.put("orders/o3", "driverId" to "d9", "passengerId" to "p3", "status" to "offered")
        firestore.put("topups/t1", "driverId" to "d1", "status" to "approved")
        firestore.put("topups/t2", "driverId" to "d1", "status" to "rejected")
        firestore.put("topups/t3", "driverId" to "d1", "status" to "pending")

        pollAsTheAlarmDoes()
        val shown = posted()
        assertEquals(setOf("inc-o1-offered", "drv-cancel-o2", "topup-ok-t1", "topup-rej-t2"), shown.keys)
        assertEquals(NotificationHelper.CHANNEL_CALL, shown.getValue("inc-o1-offered").channelId)
        assertEquals(NotificationHelper.CHANNEL_ORDER, shown.getValue("topup-ok-t1").channelId)
        // The drivers/d1 profile also feeds the session: its balance becomes d1's known balance
        // and its isOnline flag becomes the session's.
        assertEquals(52_000L, SessionPrefs.getKnownDriverBalance(app, "d1"))
        assertTrue(SessionPrefs.getSession(app).isOnline)

        // Clearing the shade leaves the seen marks in SessionPrefs, so an unchanged round posts
        // nothing again.
        notifications.cancelAll()
        pollAsTheAlarmDoes()
        assertTrue(posted().isEmpty())

        // A top-up is told again only when its status changes.
        firestore.put("topups/t3", "driverId" to "d1", "status" to "approved")
        pollAsTheAlarmDoes()
        assertEquals(setOf("topup-ok-t3"), posted().keys)
    }

    @Test
    fun passengerOrderStatusChatAndCallAreNotifiedInTheBackground() {
        // The session starts without an active order; o5 only reaches it through the passengers/p1
        // profile.
        signIn(app, "passenger", "p1", token)
        firestore.put("passengers/p1", "activeOrderId" to "o5")
        firestore.put("orders/o5", "passengerId" to "p1", "driverId" to "d1", "status" to "arrived")
        firestore.put("orders/o5/messages/m1", "senderId" to "d1", "text" to "Saya sudah di depan")
        // m2 is the passenger's own message and is not told; only m1 from d1 gives chat-o5-m1.
        firestore.put("orders/o5/messages/m2", "senderId" to "p1", "text" to "Oke")
        firestore.put("orders/o5/calls/c1", "callerId" to "d1", "status" to "ringing")

        // The profile brings the active order; the next rounds read it.
        pollAsTheAlarmDoes()
        assertEquals("o5", SessionPrefs.getSession(app).activeOrderId)
        pollAsTheAlarmDoes()
        val shown = posted()
        // The call tag joins the order and call ids with an underscore, unlike the dashes in the
        // other tags.
        assertEquals(setOf("pax-status-o5-arrived", "chat-o5-m1", "call-o5_c1"), shown.keys)
        assertEquals(NotificationHelper.CHANNEL_CALL, shown.getValue("pax-status-o5-arrived").channelId)
        assertEquals(NotificationHelper.CHANNEL_CHAT, shown.getValue("chat-o5-m1").channelId)
        assertEquals("Saya sudah di depan", shown.getValue("chat-o5-m1").extras.getString(Notification.EXTRA_TEXT))
        assertEquals(NotificationHelper.CHANNEL_CALL, shown.getValue("call-o5_c1").channelId)

        notifications.cancelAll()
        // Moving o5 to done gives pax-done-o5 alone, because m1 and c1 were seen in the previous
        // round. The round also copies done into the session.
        firestore.put("orders/o5", "passengerId" to "p1", "driverId" to "d1", "status" to "done")
        pollAsTheAlarmDoes()
        assertEquals(setOf("pax-done-o5"), posted().keys)
        assertEquals("done", SessionPrefs.getSession(app).activeOrderStatus)
    }

    @Test
    fun chatsAndCallsAreLeftToThePageInTheForeground() {
        // The active order comes with sign-in, so a single round reads its messages without a
        // profile round first. In the foreground that chat is left to the page.
        signIn(app, "passenger", "p1", token, activeOrderId = "o6")
        firestore.put("orders/o6/messages/m1", "senderId" to "d1", "text" to "Halo")
        SessionPrefs.isAppForeground = true
        runBlocking { BackgroundFirestorePoller.pollOnce(app) }
        assertTrue(posted().isEmpty())
    }

    @Test
    fun eventsFromBeforeTheBaselineAreNotNotified() {
        signIn(app, "driver", "d1", token)
        firestore.put("orders/o1", "driverId" to "d1", "status" to "offered")
        firestore.put("topups/t1", "driverId" to "d1", "status" to "approved")
        Thread.sleep(5)
        BackgroundFirestorePoller.resetBaselineNow(app)
        runBlocking { BackgroundFirestorePoller.pollOnce(app) }
        assertTrue(posted().isEmpty())
        // The old top-up still has its status recorded, so a later round only tells it if the
        // status moves on from approved.
        assertEquals("approved", SessionPrefs.getTopupStatus(app, "t1"))
    }

    @Test
    fun withoutAValidTokenNothingIsReadAndARefusedTokenIsDropped() {
        firestore.put("orders/o1", "driverId" to "d1", "status" to "offered")
        signIn(app, "driver", "d1", token)
        // The first round has no cached token, and the second has a token whose expiry has already
        // passed. Neither round reads or posts anything, and the expired token is kept rather than
        // dropped.
        SessionPrefs.clearCachedAuthToken(app)
        runBlocking { BackgroundFirestorePoller.pollOnce(app) }
        SessionPrefs.setCachedAuthToken(app, token, System.currentTimeMillis() - 1)
        runBlocking { BackgroundFirestorePoller.pollOnce(app) }
        assertTrue(posted().isEmpty())
        assertNotNull(SessionPrefs.getCachedAuthToken(app))

        // Signing in again caches a valid token. Once the server revokes it, the round posts
        // nothing and the refused token is removed.
        signIn(app, "driver", "d1", token)
        firestore.revokeToken(token)
        runBlocking { BackgroundFirestorePoller.pollOnce(app) }
        assertTrue(posted().isEmpty())
        assertNull(SessionPrefs.getCachedAuthToken(app))
    }

    @Test
    fun ledgerOutlivesTheSessionAndIsSeededOnlyOnce() {
        signIn(app, "driver", "d7", token)
        // The first saveSession for d7 seeds the known balance with 10_000, and the later one with
        // 3_000 does not overwrite it.
        SessionPrefs.saveSession(app, BackgroundSession(role = "driver", userId = "d7", driverBalance = 10_000))
        assertEquals(10_000L, SessionPrefs.getKnownDriverBalance(app, "d7"))
        SessionPrefs.saveSession(app, BackgroundSession(role = "driver", userId = "d7", driverBalance = 3_000))
        assertEquals(10_000L, SessionPrefs.getKnownDriverBalance(app, "d7"))
        // The -5 write leaves 10_000 in place, and clearSession keeps both the balance and the
        // seen-event marks.
        SessionPrefs.setKnownDriverBalance(app, "d7", -5)
        SessionPrefs.clearSession(app)
        assertEquals(10_000L, SessionPrefs.getKnownDriverBalance(app, "d7"))
        // markEventSeen returns true only for a key's first mark; the repeat returns false while
        // hasSeenEvent reports the key as seen.
        assertTrue(SessionPrefs.markEventSeen(app, "chat-o1-m1"))
        assertTrue(!SessionPrefs.markEventSeen(app, "chat-o1-m1") && SessionPrefs.hasSeenEvent(app, "chat-o1-m1"))
    }
}

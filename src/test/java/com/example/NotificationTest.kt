/*
 * Checks NotificationHelper's channels and status notifications and NotificationSoundPlayer's
 * one-shot and ringing sounds. The tests read back the channel, insistent flag, delete intent and
 * tap extras that showStatusNotification derives from a tag and the foreground flag. Robolectric's
 * create listener records every MediaPlayer, so tests can wait on its state and check which raw
 * resource it plays.
 */
package com.example

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Vibrator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!
    private val audio get() = app.getSystemService(AudioManager::class.java)!!
    /**
     * Synchronized because players are added from whichever thread the sound player creates them
     * on, while the test thread reads the list.
     */
    private val players: MutableList<MediaPlayer> = Collections.synchronizedList(mutableListOf())

    @Before
    fun setUp() {
        SessionPrefs.isAppForeground = false
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Longer than the 45 s ring, so Robolectric's player never has to loop.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100_000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0)
    }

    @After
    fun stop() {
        NotificationSoundPlayer.stopRinging(app)
        Thread.sleep(100)
    }

    private fun show(tag: String, urgent: Boolean = false): Notification {
        // The helper gives the notification the tag's hashCode as its id, and single() also fails
        // when there is none or more than one.
        assertTrue(NotificationHelper.showStatusNotification(app, "Judul", "Isi", tag, urgent))
        return notifications.activeNotifications.single { it.id == tag.hashCode() }.notification
    }

    private fun sourceOf(player: MediaPlayer) = shadowOf(player).sourceUri.toString()

    @Test
    fun channelsReplaceTheLegacyOnes() {
        // ensureChannels deletes the legacy channel and leaves exactly the three current channels,
        // the chat one with the notif_chat sound.
        notifications.createNotificationChannel(NotificationChannel("gageh_call_v3", "lama", NotificationManager.IMPORTANCE_HIGH))
        NotificationHelper.ensureChannels(app)
        assertNull(notifications.getNotificationChannel("gageh_call_v3"))
        val ids = notifications.notificationChannels.map { it.id }.toSet()
        assertEquals(setOf(NotificationHelper.CHANNEL_CALL, NotificationHelper.CHANNEL_ORDER, NotificationHelper.CHANNEL_CHAT), ids)
        assertTrue(notifications.getNotificationChannel(NotificationHelper.CHANNEL_CHAT).sound.toString().endsWith("/${R.raw.notif_chat}"))
    }

    @Test
    fun tapOpensMainActivityWithTheTapExtrasAndLongRingsCanBeStopped() {
        val n = show("call-o1_c1")
        // The tap opens MainActivity with tag, title, body and a trx id taken from the tag; for
        // call-o1_c1 that id is o1.
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("call-o1_c1", tap.getStringExtra(NotificationHelper.EXTRA_NOTIF_TAG))
        assertEquals("Judul", tap.getStringExtra(NotificationHelper.EXTRA_NOTIF_TITLE))
        assertEquals("Isi", tap.getStringExtra(NotificationHelper.EXTRA_NOTIF_BODY))
        assertEquals("o1", tap.getStringExtra(NotificationHelper.EXTRA_NOTIF_TRX_ID))
        assertEquals(NotificationHelper.CHANNEL_CALL, n.channelId)
        // In the background a call rings insistently, and dismissing it sends StopRingingReceiver.
        assertTrue(n.flags and Notification.FLAG_INSISTENT != 0)
        assertEquals(StopRingingReceiver::class.java.name, shadowOf(n.deleteIntent).savedIntent.component!!.className)

        // In the foreground an offer is not insistent and a top-up has no delete intent.
        SessionPrefs.isAppForeground = true
        assertEquals(0, show("inc-o2-offered").flags and Notification.FLAG_INSISTENT)
        assertNull(show("topup-ok-t1").deleteIntent)
    }

    @Test
    fun theTagPicksTheChannel() {
        // An arrived status uses the call channel, other statuses and cancellations use order, and
        // chat stays on chat even when urgent. An unknown tag uses chat unless urgent moves it to
        // order.
        assertEquals(NotificationHelper.CHANNEL_CALL, show("pax-status-o3-arrived").channelId)
        assertEquals(NotificationHelper.CHANNEL_ORDER, show("pax-status-o3-accepted").channelId)
        assertEquals(NotificationHelper.CHANNEL_CHAT, show("chat-o3-m1", urgent = true).channelId)
        assertEquals(NotificationHelper.CHANNEL_ORDER, show("drv-cancel-o4").channelId)
        assertEquals(NotificationHelper.CHANNEL_CHAT, show("info").channelId)
        assertEquals(NotificationHelper.CHANNEL_ORDER, show("info-penting", urgent = true).channelId)
    }

    @Test
    fun withoutPermissionNothingIsPosted() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertFalse(NotificationHelper.showStatusNotification(app, "Judul", "Isi", "chat-o1-m1", false))
        assertTrue(notifications.activeNotifications.isEmpty())
    }

    @Test
    fun oneShotSkipsRightAfterASystemSoundAndFollowsTheRingerMode() {
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        // The one-shot requested right after a system sound is skipped, so no player exists 950 ms
        // later; the next one-shot plays the chat sound.
        NotificationSoundPlayer.noteSystemNotificationPlayed()
        NotificationSoundPlayer.playOneShot(app, "chat")
        Thread.sleep(950)
        assertTrue(players.isEmpty())

        NotificationSoundPlayer.playOneShot(app, "chat")
        waitUntil { players.isNotEmpty() && shadowOf(players[0]).state == ShadowMediaPlayer.State.STARTED }
        assertTrue(sourceOf(players[0]).endsWith("/${R.raw.notif_chat}"))

        // In vibrate mode the order one-shot vibrates with this pattern and creates no player.
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        NotificationSoundPlayer.playOneShot(app, "order")
        waitUntil { vibrator.pattern.contentEquals(longArrayOf(0, 350, 120, 350)) }
        Thread.sleep(100)
        assertEquals(1, players.size)

        // Silent mode plays nothing; the pattern check only shows that no other vibration replaced
        // the earlier one.
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        NotificationSoundPlayer.playOneShot(app, "chat")
        Thread.sleep(100)
        assertEquals(1, players.size)
        assertTrue(vibrator.pattern.contentEquals(longArrayOf(0, 350, 120, 350)))
    }

    @Test
    fun ringLoopsUntilItStopsItselfAfter45SecondsOrIsDismissed() {
        NotificationSoundPlayer.startRinging(app, "call")
        waitUntil { players.isNotEmpty() && shadowOf(players[0]).state == ShadowMediaPlayer.State.STARTED }
        assertTrue(players[0].isLooping)
        assertTrue(sourceOf(players[0]).endsWith("/${R.raw.ring_call}"))
        // The looping call ring is still playing after 44 s of idle time and has ended once the
        // 45th second passes.
        idle(44_000)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players[0]).state)
        idle(1_000)
        waitUntil { shadowOf(players[0]).state == ShadowMediaPlayer.State.END }

        NotificationSoundPlayer.startRinging(app, "order")
        waitUntil { players.size == 2 && shadowOf(players[1]).state == ShadowMediaPlayer.State.STARTED }
        assertTrue(sourceOf(players[1]).endsWith("/${R.raw.notif_order}"))
        // Sending an offer notification's delete intent stops the order ring.
        show("inc-o9-offered").deleteIntent.send()
        waitUntil { shadowOf(players[1]).state == ShadowMediaPlayer.State.END }
    }
}

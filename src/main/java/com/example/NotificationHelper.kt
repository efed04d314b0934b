/*
 * Posts tray notifications whose tap reopens MainActivity with the notification data attached.
 * Every showStatusNotification call first runs ensureChannels, which on Android O and later
 * removes the listed old channels and creates the call, order and chat channels if they are
 * missing, and then checks permission. The tag string drives the rest: it picks the channel and
 * category, yields the notification id, the transaction id and the intent action, and decides
 * whether a stop-ringing delete intent and the insistent flag are added. The result is true only
 * when notify returned without throwing.
 */
package com.example

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * GageH Hub — notifikasi tray + klik buka app.
 *
 * Setiap saluran guna fail bunyi berasingan (notif_order / notif_chat / ring_call).
 */
object NotificationHelper {
    /**
     * resolveChannelId maps every tag onto one of these three ids, and ensureChannels creates each
     * one once with its own sound and vibration.
     */
    const val CHANNEL_ORDER = "gageh_order_v2"
    const val CHANNEL_CHAT = "gageh_chat_v2"
    const val CHANNEL_CALL = "gageh_call_v4"

    /**
     * Keys under which createLaunchPendingIntent stores the tag, title, body, transaction id and,
     * when not blank, the JSON payload on the MainActivity intent.
     */
    const val EXTRA_NOTIF_TITLE = "extra_notif_title"
    const val EXTRA_NOTIF_BODY = "extra_notif_body"
    const val EXTRA_NOTIF_TRX_ID = "extra_notif_trx_id"
    const val EXTRA_NOTIF_TAG = "extra_notif_tag"
    const val EXTRA_NOTIF_PAYLOAD = "extra_notif_payload"

    /** Legacy (dipadam di Android O+ dalam ensureChannels). */
    private const val LEGACY_CHANNEL_URGENT = "gageh_urgent_channel"
    private const val LEGACY_CHANNEL_INFO = "gageh_info_channel"
    private const val LEGACY_CHANNEL_SYNC_V2 = "gageh_sync_v2"
    private const val LEGACY_CHANNEL_SYNC_V3 = "gageh_sync_v3"
    private const val LEGACY_CHANNEL_CALL_V2 = "gageh_call_v2"
    private const val LEGACY_CHANNEL_CALL_V3 = "gageh_call_v3"
    /** Legacy — channel dan notifikasi servis latar belakang lama; dipadam dalam ensureChannels. */
    private const val LEGACY_BG_MONITOR_CHANNEL = "gageh_bg_service_v1"
    /**
     * ensureChannels cancels this notification id on every run on Android O and later.
     */
    private const val LEGACY_BG_SERVICE_NOTIF_ID = 41001

    /**
     * Can run before every notification because nothing is created when a channel already exists,
     * so the sound and vibration set here apply only when a channel is first made, and user
     * changes to an existing channel stay.
     */
    fun ensureChannels(context: Context) {
        // Channels do not exist before Android O, so older versions skip both the channel setup
        // and the legacy cleanup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        listOf(
            LEGACY_CHANNEL_URGENT,
            LEGACY_CHANNEL_INFO,
            LEGACY_CHANNEL_CALL_V2,
            LEGACY_CHANNEL_CALL_V3,
            LEGACY_CHANNEL_SYNC_V2,
            LEGACY_CHANNEL_SYNC_V3,
            LEGACY_BG_MONITOR_CHANNEL
        ).forEach { legacy ->
            runCatching {
                // Each deletion sits in its own runCatching, so a failure on one legacy id does
                // not stop the rest, and the null check skips ids that were never created.
                if (nm.getNotificationChannel(legacy) != null) {
                    nm.deleteNotificationChannel(legacy)
                }
            }
        }
        runCatching {
            NotificationManagerCompat.from(context).cancel(LEGACY_BG_SERVICE_NOTIF_ID)
        }

        // One attribute set shared by all three channel sounds, which marks them as notification
        // sonification rather than media.
        val notifAudioAttrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // Pemanduan: ring panjang dengan getaran.
        runCatching {
            if (nm.getNotificationChannel(CHANNEL_CALL) == null) {
                val ringUri = rawSoundUri(context, R.raw.ring_call)
                val callChannel = NotificationChannel(
                    CHANNEL_CALL,
                    context.getString(R.string.notif_channel_call_name),
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = context.getString(R.string.notif_channel_call_desc)
                    enableLights(true)
                    enableVibration(true)
                    // Timings alternate off and on in milliseconds, starting with a delay: no
                    // delay, then three 800 ms pulses separated by 300 ms pauses.
                    vibrationPattern = longArrayOf(0, 800, 300, 800, 300, 800)
                    setSound(ringUri, notifAudioAttrs)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                }
                nm.createNotificationChannel(callChannel)
            }
        }

        // Order: bunyi order.
        runCatching {
            if (nm.getNotificationChannel(CHANNEL_ORDER) == null) {
                val orderChannel = NotificationChannel(
                    CHANNEL_ORDER,
                    context.getString(R.string.notif_channel_order_name),
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = context.getString(R.string.notif_channel_order_desc)
                    enableLights(true)
                    enableVibration(true)
                    // Two 400 ms pulses with a 150 ms gap.
                    vibrationPattern = longArrayOf(0, 400, 150, 400)
                    setSound(rawSoundUri(context, R.raw.notif_order), notifAudioAttrs)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                }
                nm.createNotificationChannel(orderChannel)
            }
        }

        // Chat masuk: bunyi chat.
        runCatching {
            if (nm.getNotificationChannel(CHANNEL_CHAT) == null) {
                val chatChannel = NotificationChannel(
                    CHANNEL_CHAT,
                    context.getString(R.string.notif_channel_chat_name),
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = context.getString(R.string.notif_channel_chat_desc)
                    enableLights(true)
                    enableVibration(true)
                    // Two 220 ms pulses with a 100 ms gap, the shortest of the three patterns.
                    vibrationPattern = longArrayOf(0, 220, 100, 220)
                    setSound(rawSoundUri(context, R.raw.notif_chat), notifAudioAttrs)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                }
                nm.createNotificationChannel(chatChannel)
            }
        }
    }

    /**
     * Builds an android.resource URI from the package name and the numeric resource id, which is
     * the form setSound accepts for a bundled raw file.
     */
    private fun rawSoundUri(context: Context, resId: Int): Uri =
        Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/$resId")

    fun hasNotificationPermission(context: Context): Boolean {
        // A disabled app-level switch returns false at once; if reading the switch throws, the
        // default of true lets the check go on to the runtime permission.
        if (!runCatching { NotificationManagerCompat.from(context).areNotificationsEnabled() }.getOrDefault(true)) {
            return false
        }
        // Android 13+: GRANTED sahaja.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only Android 13 and later have the POST_NOTIFICATIONS runtime permission, so earlier
            // versions depend on the enabled switch alone.
            ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        } else true
    }

    fun showStatusNotification(
        context: Context,
        title: String,
        body: String,
        tag: String,
        urgent: Boolean,
        payloadJson: String = ""
    ): Boolean {
        // On Android O and later the builder posts to channelId, which must already exist, so
        // channel setup runs before anything else.
        ensureChannels(context)
        if (!hasNotificationPermission(context)) return false
        // A blank tag is replaced by the current time in milliseconds, so untagged notifications
        // get varying ids instead of all sharing one.
        val safeTag = tag.ifBlank { System.currentTimeMillis().toString() }
        // The id comes from the tag's hash, so a second notification with the same tag replaces
        // the first; a hash of 0 becomes 1001.
        val id = safeTag.hashCode().takeIf { it != 0 } ?: 1001
        // Takes the raw tag rather than safeTag, so a blank tag gives an empty transaction id.
        val trxId = extractTrxIdFromTag(tag)
        val contentIntent = createLaunchPendingIntent(context, id, tag, title, body, trxId, payloadJson)
        val channelId = resolveChannelId(tag, urgent)
        val category = when (channelId) {
            CHANNEL_CALL -> NotificationCompat.CATEGORY_CALL
            CHANNEL_CHAT -> NotificationCompat.CATEGORY_MESSAGE
            else -> NotificationCompat.CATEGORY_STATUS
        }
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notif_gageh)
            // Accent sistem (tray & headsup).
            .setColor(0xFF059669.toInt())
            .setContentTitle(title.ifBlank { context.getString(R.string.app_name) })
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setOngoing(false)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(category)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        val longRingNotif = isLongRingNotification(tag)
        if (longRingNotif) {
            // Buang notifikasi = hentikan deringan.
            val stopIntent = Intent(context, StopRingingReceiver::class.java)
            // Uses the notification id as request code together with FLAG_UPDATE_CURRENT, so
            // reposting with the same tag reuses and refreshes the same broadcast.
            val stopPending = PendingIntent.getBroadcast(
                context,
                id,
                stopIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            builder.setDeleteIntent(stopPending)
        }

        val notification = builder.build()
        // FLAG_INSISTENT repeats the sound until the notification is cancelled or the shade is
        // opened; it is set only for ring-type tags while SessionPrefs reports the app is not in
        // the foreground.
        if (longRingNotif &&
            !SessionPrefs.isAppForeground
        ) {
            notification.flags = notification.flags or NotificationCompat.FLAG_INSISTENT
        }
        // Any exception from notify, including a SecurityException, makes the call return false,
        // and NotificationSoundPlayer is notified only after a post that did not throw.
        return try {
            NotificationManagerCompat.from(context).notify(id, notification)
            NotificationSoundPlayer.noteSystemNotificationPlayed()
            true
        } catch (_: SecurityException) {
            false
        } catch (_: Exception) {
            false
        }
    }

    /** Ring panjang: call-, incoming-call, inc-, pax-status-*-arrived */
    private fun isLongRingNotification(tag: String): Boolean {
        // Matching ignores case: for example PAX-STATUS-12-ARRIVED and call-5_x both ring long,
        // while pax-status-12-started does not.
        val t = tag.lowercase()
        return t.startsWith("call-") ||
            t.contains("incoming-call") ||
            t.startsWith("inc-") ||
            (t.startsWith("pax-status-") && t.endsWith("-arrived"))
    }

    private fun resolveChannelId(tag: String, urgent: Boolean): String {
        val t = tag.lowercase()
        // Branch order decides overlaps: ring tags win over everything, then chat- tags, which go
        // to the chat channel even when urgent is true. For example, pax-status-9-started and
        // drv-cancel-4 go to order, and an unknown tag with urgent false falls back to chat.
        return when {
            isLongRingNotification(tag) -> CHANNEL_CALL
            t.startsWith("chat-") -> CHANNEL_CHAT
            urgent || t.startsWith("inc-") || t.startsWith("pax-") || t.startsWith("drv-") ||
                t.startsWith("topup-") || t.startsWith("gageh-surian-test") -> CHANNEL_ORDER
            else -> CHANNEL_CHAT
        }
    }

    private fun extractTrxIdFromTag(tag: String): String {
        // Prefixes match case-sensitively here, unlike the two checks above. When a delimiter is
        // missing, the empty default is returned: inc-123-abc gives 123, call-55_x gives 55,
        // chat-77-9 gives 77 and pax-status-88-arrived gives 88, but inc-123 gives an empty
        // string. The pax-, drv- and topup- prefixes that follow keep the whole remainder.
        return when {
            tag.startsWith("inc-") -> tag.removePrefix("inc-").substringBeforeLast('-', "")
            tag.startsWith("call-") -> tag.removePrefix("call-").substringBefore('_', "")
            tag.startsWith("chat-") -> tag.removePrefix("chat-").substringBefore('-', "")
            tag.startsWith("pax-status-") -> tag.removePrefix("pax-status-").substringBeforeLast('-', "")
            tag.startsWith("pax-cancel-") -> tag.removePrefix("pax-cancel-")
            tag.startsWith("pax-nodrv-") -> tag.removePrefix("pax-nodrv-")
            tag.startsWith("pax-done-") -> tag.removePrefix("pax-done-")
            tag.startsWith("drv-cancel-") -> tag.removePrefix("drv-cancel-")
            tag.startsWith("topup-ok-") -> tag.removePrefix("topup-ok-")
            tag.startsWith("topup-rej-") -> tag.removePrefix("topup-rej-")
            else -> ""
        }
    }

    private fun createLaunchPendingIntent(
        context: Context,
        requestCode: Int,
        tag: String,
        title: String,
        body: String,
        trxId: String,
        payloadJson: String,
    ): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            // PendingIntent matching compares the action but not the extras, so a per-tag action
            // keeps a separate launch intent for each tag; a blank tag falls back to the request
            // code.
            action = "com.example.ACTION_OPEN_NOTIF_${tag.ifBlank { requestCode.toString() }}"
            // NEW_TASK | CLEAR_TOP | SINGLE_TOP — bawa app ke hadapan tanpa duplicate activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_NOTIF_TAG, tag)
            putExtra(EXTRA_NOTIF_TITLE, title)
            putExtra(EXTRA_NOTIF_BODY, body)
            putExtra(EXTRA_NOTIF_TRX_ID, trxId)
            // A blank payload is left out entirely, so the receiving side sees no payload extra
            // rather than an empty string.
            if (payloadJson.isNotBlank()) {
                putExtra(EXTRA_NOTIF_PAYLOAD, payloadJson)
            }
        }
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so a
        // repost with the same tag opens with the latest title, body and payload.
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}

/*
 * Polls Firestore over HTTP in the background and turns the changes it finds into notifications
 * for the signed-in driver or passenger. pollOnce goes on only with a signed-in session and an
 * unexpired cached token, then hands off to pollOnceScope. Each poll method reads through
 * getDocument or query, both of which go through request and wrap the answers in Doc.
 * Notifications are deduplicated in two ways: by event keys marked seen in SessionPrefs, or by
 * comparing a status against the one stored there. Either way, an event is measured against a
 * baseline that resetBaselineNow sets, or else the last exit from the foreground.
 */
package com.example

import android.content.Context
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant

/**
 * Reads the signed-in user's Firestore documents over the REST API with the cached ID token and
 * notifies each new event once. Documents read: drivers/{uid} (balance, isOnline), orders/{id}
 * (status, driverId, passengerId), topups (driverId, status), passengers/{uid} (activeOrderId),
 * orders/{id}/messages (senderId, text) and orders/{id}/calls (status, callerId). An event's time
 * is its document's updateTime; events from before the baseline are marked seen, not notified.
 */
object BackgroundFirestorePoller {
    /** Firestore's REST root for the project; runs and tests point it at the stand-in. */
    @Volatile
    var baseUrl = "https://firestore.googleapis.com/v1/projects/gageh-surian/databases/(default)/documents"

    /** 0 after a process start: the last exit from the foreground serves instead. */
    @Volatile
    private var baselineMs = 0L

    /**
     * From this call on, events whose updateTime is earlier than now are marked seen but not
     * notified; the context is not used.
     */
    fun resetBaselineNow(@Suppress("UNUSED_PARAMETER") context: Context) {
        baselineMs = System.currentTimeMillis()
    }

    /**
     * Returns quietly when signed out, when no token is cached, or when the token's expiry is at
     * or before now.
     */
    suspend fun pollOnce(context: Context) {
        val appCtx = context.applicationContext
        val session = SessionPrefs.getSession(appCtx)
        if (!session.isLoggedIn) return
        val (token, expiresAtMs) = SessionPrefs.getCachedAuthToken(appCtx) ?: return
        if (expiresAtMs <= System.currentTimeMillis()) return
        // coroutineScope suspends until every child started inside pollOnceScope has finished, so
        // pollOnce returns only after all its polls are done.
        coroutineScope { pollOnceScope(appCtx, session, token) }
    }

    fun pollDriverProfile(ctx: Context, session: BackgroundSession, token: String) {
        val doc = getDocument(ctx, token, "drivers/${session.userId}") ?: return
        // A missing or unreadable field leaves the tracked value as it was.
        doc.long("balance")?.let { SessionPrefs.updateTrackedBalance(ctx, session.userId, it) }
        doc.bool("isOnline")?.let { SessionPrefs.updateTrackedOnline(ctx, it) }
    }

    fun pollDriverOrders(ctx: Context, session: BackgroundSession, token: String) {
        // Parent "" runs the query at the documents root, over orders whose driverId equals the
        // user's id.
        for (order in query(ctx, token, "", "orders", "driverId", session.userId)) {
            when (order.str("status")) {
                "offered" -> if (isNewEvent(ctx, "inc-${order.id}-offered", order.updatedMs)) {
                    NotificationHelper.showStatusNotification(ctx, "Order Baru", "Ada order baru untukmu. Buka aplikasi untuk menerimanya.", "inc-${order.id}-offered", true)
                    NotificationSoundPlayer.startRinging(ctx, "order")
                }
                "cancelled" -> if (isNewEvent(ctx, "drv-cancel-${order.id}", order.updatedMs)) {
                    notify(ctx, "drv-cancel-${order.id}", "Order Dibatalkan", "Penumpang membatalkan order.", "order")
                }
            }
        }
    }

    fun pollDriverTopups(ctx: Context, session: BackgroundSession, token: String) {
        for (topup in query(ctx, token, "", "topups", "driverId", session.userId)) {
            val status = topup.str("status") ?: continue
            // Deduplication here uses the last stored status of each topup. The new status is
            // stored before the baseline check, so a change older than the baseline is recorded
            // silently and never reported later.
            if (SessionPrefs.getTopupStatus(ctx, topup.id) == status) continue
            SessionPrefs.setTopupStatus(ctx, topup.id, status)
            if (topup.updatedMs < baseline(ctx)) continue
            // Any status other than approved or rejected is stored but not notified.
            when (status) {
                "approved" -> notify(ctx, "topup-ok-${topup.id}", "Top Up Berhasil", "Saldo kamu sudah ditambahkan.", "order")
                "rejected" -> notify(ctx, "topup-rej-${topup.id}", "Top Up Ditolak", "Permintaan top up kamu ditolak.", "order")
            }
        }
    }

    fun pollPassengerProfile(ctx: Context, session: BackgroundSession, token: String) {
        // A missing document or field gives an empty id, which is tracked as having no active
        // order.
        val orderId = getDocument(ctx, token, "passengers/${session.userId}")?.str("activeOrderId").orEmpty()
        // A new active order starts with no known status, so its first status counts as a change.
        if (orderId != SessionPrefs.getSession(ctx).activeOrderId) SessionPrefs.updateTrackedOrder(ctx, orderId, "")
    }

    fun pollPassengerActiveOrder(ctx: Context, session: BackgroundSession, token: String) {
        val orderId = session.activeOrderId
        if (orderId.isBlank()) return
        val order = getDocument(ctx, token, "orders/$orderId") ?: return
        val status = order.str("status") ?: return
        val tracked = SessionPrefs.getSession(ctx)
        // Skips the read if the tracked order has changed since the snapshot, or if its status is
        // unchanged.
        if (tracked.activeOrderId != orderId || tracked.activeOrderStatus == status) return
        SessionPrefs.updateTrackedOrder(ctx, orderId, status)
        // The final statuses share one tag per order; the others put the status in the tag, so
        // each distinct status notifies once, e.g. "pax-status-o1-arrived".
        val (tag, title, body) = when (status) {
            "cancelled" -> Triple("pax-cancel-$orderId", "Pesanan Dibatalkan", "Pesananmu telah dibatalkan.")
            "no_driver" -> Triple("pax-nodrv-$orderId", "Driver Tidak Ditemukan", "Belum ada driver yang tersedia. Silakan pesan lagi.")
            "done" -> Triple("pax-done-$orderId", "Perjalanan Selesai", "Terima kasih sudah menggunakan layanan kami.")
            "arrived" -> Triple("pax-status-$orderId-$status", "Driver Sudah Tiba", "Driver sudah menunggu di titik jemput.")
            else -> Triple("pax-status-$orderId-$status", "Status Pesanan", "Status pesananmu: $status")
        }
        if (isNewEvent(ctx, tag, order.updatedMs)) notify(ctx, tag, title, body, "order")
    }

    fun pollIncomingChats(ctx: Context, session: BackgroundSession, orderId: String, token: String) {
        // Reads every message under orders/{orderId} on each poll; the per-message tag keeps each
        // one from being notified twice.
        for (msg in query(ctx, token, "/orders/$orderId", "messages")) {
            if (msg.str("senderId") == session.userId) continue
            val tag = "chat-$orderId-${msg.id}"
            if (isNewEvent(ctx, tag, msg.updatedMs)) notify(ctx, tag, "Pesan Baru", msg.str("text").orEmpty(), "chat")
        }
    }

    fun pollIncomingCall(ctx: Context, session: BackgroundSession, orderId: String, token: String) {
        // Only call documents whose status string equals "ringing" are returned.
        for (call in query(ctx, token, "/orders/$orderId", "calls", "status", "ringing")) {
            if (call.str("callerId") == session.userId) continue
            val tag = "call-${orderId}_${call.id}"
            if (!isNewEvent(ctx, tag, call.updatedMs)) continue
            // Rings continuously rather than playing once; the page stops it through the bridge's
            // stopRinging.
            NotificationHelper.showStatusNotification(ctx, "Panggilan Masuk", "Ketuk untuk menjawab panggilan.", tag, true)
            NotificationSoundPlayer.startRinging(ctx, "call")
        }
    }

    /**
     * A baselineMs of 0 means no baseline was set in this process, so the stored foreground-exit
     * time is used instead.
     */
    private fun baseline(ctx: Context) = baselineMs.takeIf { it > 0L } ?: SessionPrefs.getLastForegroundExitMs(ctx)

    /** Marks the event seen; true only the first time, and only for an event after the baseline. */
    private fun isNewEvent(ctx: Context, key: String, eventMs: Long) =
        SessionPrefs.markEventSeen(ctx, key) && eventMs >= baseline(ctx)

    /** The one-shot sound is skipped when the notification's own sound just played. */
    private fun notify(ctx: Context, tag: String, title: String, body: String, sound: String) {
        NotificationHelper.showStatusNotification(ctx, title, body, tag, true)
        NotificationSoundPlayer.playOneShot(ctx, sound)
    }

    private class Doc(json: JSONObject) {
        /**
         * Takes the last segment of the resource name, e.g. ".../documents/orders/o1" gives "o1".
         */
        val id = json.optString("name").substringAfterLast('/')
        /**
         * A missing or malformed updateTime gives 0, which falls before any positive baseline.
         */
        val updatedMs = runCatching { Instant.parse(json.optString("updateTime")).toEpochMilli() }.getOrDefault(0L)
        private val fields = json.optJSONObject("fields") ?: JSONObject()
        /**
         * optString returns "" when the field exists but holds no stringValue, so null means only
         * that the field is absent.
         */
        fun str(name: String): String? = fields.optJSONObject(name)?.optString("stringValue")
        fun long(name: String): Long? = fields.optJSONObject(name)?.let {
            // Firestore sends integers as strings, e.g. {"integerValue":"15000"} gives 15000. A
            // double is truncated, so 12.9 gives 12; when neither value is present, NaN gives
            // null.
            it.optString("integerValue").toLongOrNull() ?: it.optDouble("doubleValue").takeIf { d -> !d.isNaN() }?.toLong()
        }
        /**
         * The has check makes a field without booleanValue read as null rather than false.
         */
        fun bool(name: String): Boolean? = fields.optJSONObject(name)?.takeIf { it.has("booleanValue") }?.optBoolean("booleanValue")
    }

    private fun getDocument(ctx: Context, token: String, path: String) =
        request(ctx, token, "/$path", null)?.let { Doc(JSONObject(it)) }

    /** Direct children of parent ("" for the root) in collection, where field equals value if given. */
    private fun query(ctx: Context, token: String, parent: String, collection: String, field: String? = null, value: String? = null): List<Doc> {
        // Builds {"from":[{"collectionId":…}]}, the structuredQuery form that runQuery expects.
        val q = JSONObject().put("from", JSONArray().put(JSONObject().put("collectionId", collection)))
        if (field != null) {
            q.put("where", JSONObject().put("fieldFilter", JSONObject()
                .put("field", JSONObject().put("fieldPath", field))
                .put("op", "EQUAL")
                .put("value", JSONObject().put("stringValue", value))))
        }
        // A failed request gives an empty list; otherwise the answer is a JSON array of rows.
        val rows = JSONArray(request(ctx, token, "$parent:runQuery", JSONObject().put("structuredQuery", q)) ?: return emptyList())
        // Rows without a document, such as the lone readTime row of an empty result, are dropped.
        return (0 until rows.length()).mapNotNull { i -> rows.getJSONObject(i).optJSONObject("document")?.let { Doc(it) } }
    }

    /** GET, or POST of body; the answer's text on 200, else null. A refused token is dropped. */
    private fun request(ctx: Context, token: String, suffix: String, body: JSONObject?): String? {
        // A malformed URL or a non-HTTP connection yields null before anything is sent.
        val conn = runCatching { URL(baseUrl + suffix).openConnection() as HttpURLConnection }.getOrNull() ?: return null
        return try {
            conn.connectTimeout = 8_000
            conn.readTimeout = 8_000
            conn.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                // The body has to be written before responseCode is read, because reading the code
                // completes the request.
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // With no body this sends a plain GET.
            val code = conn.responseCode
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                // When the token is refused it is cleared, so later pollOnce calls return early
                // until the page caches a new one.
                SessionPrefs.clearCachedAuthToken(ctx)
            }
            // Any code other than 200, such as 404 for a missing document, gives null.
            if (code == HttpURLConnection.HTTP_OK) conn.inputStream.bufferedReader().use { it.readText() } else null
        } catch (_: Exception) {
            // Timeouts and I/O errors also give null, which callers treat as having nothing to
            // read.
            null
        } finally {
            // Runs on every outcome once the connection has been opened.
            conn.disconnect()
        }
    }
}

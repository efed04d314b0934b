package com.example

import android.content.Context
import android.content.SharedPreferences

object SessionPrefs {
    private const val PREF_NAME = "gageh_bg_session"
    private const val KEY_ROLE = "role"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_USER_NAME = "user_name"
    private const val KEY_IS_ONLINE = "is_online"
    private const val KEY_ACTIVE_ORDER_ID = "active_order_id"
    private const val KEY_ACTIVE_ORDER_STATUS = "active_order_status"
    private const val KEY_DRIVER_BALANCE = "driver_balance"
    private const val KEY_DRIVER_BALANCE_PREFIX = "known_bal_"
    private const val KEY_LAST_FG_EXIT_MS = "last_fg_exit_ms"
    private const val KEY_ID_TOKEN = "cached_id_token"
    private const val KEY_ID_TOKEN_EXPIRES = "cached_id_token_expires"
    private const val KEY_SEEN_KEYS = "seen_keys_ordered"
    private const val KEY_TOPUP_STATUSES = "topup_statuses"
    private const val LEDGER_PREF_NAME = "gageh_persistent_ledger"
    private const val MAX_SEEN_KEYS = 400

    /**
     * Fast in-process signal for "the app is visible to the user right now".
     * A single volatile read, no SharedPreferences round trip.
     */
    @Volatile
    var isAppForeground: Boolean = false

    private val Context.prefs: SharedPreferences
        get() = applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Kept in its own file so clearSession, which clears only the session file, leaves these
     * values.
     */
    private val Context.ledgerPrefs: SharedPreferences
        get() = applicationContext.getSharedPreferences(LEDGER_PREF_NAME, Context.MODE_PRIVATE)

    fun saveSession(context: Context, session: BackgroundSession) {
        context.prefs.edit()
            .putString(KEY_ROLE, session.role.trim())
            .putString(KEY_USER_ID, session.userId.trim())
            .putString(KEY_USER_NAME, session.userName.trim())
            .putBoolean(KEY_IS_ONLINE, session.isOnline)
            .putString(KEY_ACTIVE_ORDER_ID, session.activeOrderId.trim())
            .putString(KEY_ACTIVE_ORDER_STATUS, session.activeOrderStatus.trim())
            .putLong(KEY_DRIVER_BALANCE, session.driverBalance)
            .commit()
        
        // Seed the persistent per-driver ledger if it has no value yet
        if (session.role == "driver" && session.userId.isNotBlank() && session.driverBalance >= 0L) {
            // Seeds the ledger only when it holds no value (-1), so a balance already tracked
            // there is never overwritten by the session's copy.
            val currentStored = getKnownDriverBalance(context, session.userId)
            if (currentStored < 0L) {
                setKnownDriverBalance(context, session.userId, session.driverBalance)
            }
        }
    }

    fun getSession(context: Context): BackgroundSession = BackgroundSession(
        role = context.prefs.getString(KEY_ROLE, "") ?: "",
        userId = context.prefs.getString(KEY_USER_ID, "") ?: "",
        userName = context.prefs.getString(KEY_USER_NAME, "") ?: "",
        isOnline = context.prefs.getBoolean(KEY_IS_ONLINE, false),
        activeOrderId = context.prefs.getString(KEY_ACTIVE_ORDER_ID, "") ?: "",
        activeOrderStatus = context.prefs.getString(KEY_ACTIVE_ORDER_STATUS, "") ?: "",
        driverBalance = context.prefs.getLong(KEY_DRIVER_BALANCE, -1L)
    )

    fun getKnownDriverBalance(context: Context, driverId: String): Long {
        // -1 means "no known balance", the same as the default for a missing key.
        if (driverId.isBlank()) return -1L
        return context.ledgerPrefs.getLong(KEY_DRIVER_BALANCE_PREFIX + driverId, -1L)
    }

    fun setKnownDriverBalance(context: Context, driverId: String, balance: Long) {
        // Negative balances are ignored because -1 is reserved for "unknown".
        if (driverId.isBlank() || balance < 0L) return
        context.ledgerPrefs.edit().putLong(KEY_DRIVER_BALANCE_PREFIX + driverId, balance).apply()
        // Mirrors the balance into the session so getSession reports it.
        context.prefs.edit().putLong(KEY_DRIVER_BALANCE, balance).apply()
    }

    fun updateTrackedBalance(context: Context, driverId: String, balance: Long) {
        setKnownDriverBalance(context, driverId, balance)
    }

    fun updateTrackedOnline(context: Context, isOnline: Boolean) {
        context.prefs.edit().putBoolean(KEY_IS_ONLINE, isOnline).commit()
    }

    fun updateTrackedOrder(context: Context, orderId: String, status: String) {
        context.prefs.edit()
            .putString(KEY_ACTIVE_ORDER_ID, orderId.trim())
            .putString(KEY_ACTIVE_ORDER_STATUS, status.trim())
            .commit()
    }

    fun clearSession(context: Context) {
        // Clear role tracking, but preserve the actual driverBalance values in our dedicated ledger.
        context.prefs.edit().clear().commit()
    }

    /**
     * Stamps the time at which the app was last sent to the background.
     */
    fun markForegroundExit(context: Context) {
        context.prefs.edit().putLong(KEY_LAST_FG_EXIT_MS, System.currentTimeMillis()).apply()
    }

    /**
     * 0 when no exit has been stamped.
     */
    fun getLastForegroundExitMs(context: Context): Long = context.prefs.getLong(KEY_LAST_FG_EXIT_MS, 0L)

    /**
     * Cached auth ID token with its expiry time, kept in the persistent
     * ledger. Returns null when no token is stored, it is blank, or it has
     * no positive expiry.
     */
    fun getCachedAuthToken(context: Context): Pair<String, Long>? {
        val prefs = context.ledgerPrefs
        val token = prefs.getString(KEY_ID_TOKEN, null)
        val expires = prefs.getLong(KEY_ID_TOKEN_EXPIRES, 0L)
        // Expiry is not compared with the current time here.
        return if (token.isNullOrBlank() || expires <= 0L) null else token to expires
    }

    fun setCachedAuthToken(context: Context, token: String, expiresAtMs: Long) {
        context.ledgerPrefs.edit()
            .putString(KEY_ID_TOKEN, token)
            .putLong(KEY_ID_TOKEN_EXPIRES, expiresAtMs)
            .apply()
    }

    fun clearCachedAuthToken(context: Context) {
        context.ledgerPrefs.edit()
            .remove(KEY_ID_TOKEN)
            .remove(KEY_ID_TOKEN_EXPIRES)
            .apply()
    }

    /**
     * Dedup marker for "we already handled this exact event", stored in
     * [ledgerPrefs]. A blank key counts as already seen.
     *
     * Capped at [MAX_SEEN_KEYS] entries so this never grows forever
     * across a long-lived install.
     */
    @Synchronized
    fun hasSeenEvent(context: Context, key: String): Boolean {
        // A blank key counts as seen so callers skip it; markEventSeen likewise refuses to record
        // it.
        if (key.isBlank()) return true
        val seen = context.ledgerPrefs.getString(KEY_SEEN_KEYS, null)?.split('\n') ?: emptyList()
        return seen.contains(key)
    }

    /**
     * Marks [key] as seen and returns whether it was newly added (i.e. the
     * caller should go ahead with side effects like ringing/notifying). Returns
     * `false` if it was already there — the caller should skip its side effects.
     */
    @Synchronized
    fun markEventSeen(context: Context, key: String): Boolean {
        if (key.isBlank()) return false
        val prefs = context.ledgerPrefs
        // Stored as one newline-joined string, oldest first, because a string set keeps no order.
        val existing = prefs.getString(KEY_SEEN_KEYS, null)?.split('\n')?.toMutableList() ?: mutableListOf()
        if (existing.contains(key)) return false
        existing.add(key)
        // Drops entries from the front of the list until at most MAX_SEEN_KEYS (400) remain.
        while (existing.size > MAX_SEEN_KEYS) {
            existing.removeAt(0)
        }
        // Commit writes before returning, so the marker is on disk before the caller starts its
        // side effects.
        prefs.edit().putString(KEY_SEEN_KEYS, existing.joinToString("\n")).commit()
        return true
    }

    /**
     * Last known status per top-up trx id.
     *
     * Encoded as a single ";"-joined string of "id=status" entries and
     * capped at [MAX_TOPUP_ENTRIES] with oldest-first eviction.
     */
    private const val MAX_TOPUP_ENTRIES = 50

    @Synchronized
    fun getTopupStatus(context: Context, trxId: String): String? {
        val raw = context.ledgerPrefs.getString(KEY_TOPUP_STATUSES, null) ?: return null
        // The "id=" prefix keeps "a" from matching "ab=...". From "a=PAID;b=PENDING", "b" gives
        // "PENDING".
        return raw.split(";").firstOrNull { it.startsWith("$trxId=") }?.substringAfter('=')
    }

    @Synchronized
    fun setTopupStatus(context: Context, trxId: String, status: String) {
        val prefs = context.ledgerPrefs
        val current = prefs.getString(KEY_TOPUP_STATUSES, "") ?: ""
        val map = LinkedHashMap<String, String>()
        // Entries without '=' are dropped, including the single empty piece from an empty string.
        current.split(";")
            .filter { it.contains("=") }
            .forEach {
                // Splits at the first '=', so a status may itself contain '='.
                val i = it.indexOf('=')
                map[it.substring(0, i)] = it.substring(i + 1)
            }
        // An existing id is updated in place and keeps its position; only a new id goes to the
        // end.
        map[trxId] = status
        // With 50 entries stored, adding a 51st new id evicts the first entry in the map.
        while (map.size > MAX_TOPUP_ENTRIES) {
            val first = map.keys.firstOrNull() ?: break
            map.remove(first)
        }
        prefs.edit().putString(KEY_TOPUP_STATUSES, map.entries.joinToString(";") { "${it.key}=${it.value}" }).apply()
    }
}

package com.example

import android.content.Context
import android.media.AudioManager
import android.webkit.JavascriptInterface
import org.json.JSONObject

/**
 * window.AndroidBridge: what the page asks of the app. WebView calls these methods on its own
 * thread, so whatever touches the activity is posted to the UI thread.
 */
class WebAppBridge(
    private val activity: MainActivity,
    private val onRequestMic: () -> Unit,
    private val onRequestNotifPermission: () -> Unit,
    private val onRequestLocation: () -> Unit,
    private val onVoiceCallChanged: (Boolean) -> Unit,
    private val onReady: () -> Unit,
) {
    private val appCtx: Context = activity.applicationContext

    /**
     * Audio mode in force before a voice call switched to communication mode; null while no call
     * holds it.
     */
    private var audioModeBeforeCall: Int? = null

    @JavascriptInterface
    fun requestMicPermission() = activity.runOnUiThread(onRequestMic)

    @JavascriptInterface
    fun requestNotificationPermission() = activity.runOnUiThread(onRequestNotifPermission)

    @JavascriptInterface
    fun requestLocationPermission() = activity.runOnUiThread(onRequestLocation)

    @JavascriptInterface
    fun setVoiceCallActive(inCall: Boolean) = activity.runOnUiThread {
        if (inCall) {
            val am = appCtx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            if (am != null && audioModeBeforeCall == null) {
                audioModeBeforeCall = am.mode
                runCatching { am.mode = AudioManager.MODE_IN_COMMUNICATION }
            }
        } else {
            releaseAudioState()
        }
        onVoiceCallChanged(inCall)
    }

    @JavascriptInterface
    fun notifyWebAppReady() = activity.runOnUiThread(onReady)

    /**
     * The signed-in user as the page knows it: {role, userId, userName, isOnline, activeOrderId,
     * activeOrderStatus, driverBalance}.
     */
    @JavascriptInterface
    fun saveSession(sessionJson: String) {
        val o = JSONObject(sessionJson)
        SessionPrefs.saveSession(
            appCtx,
            BackgroundSession(
                role = o.optString("role"),
                userId = o.optString("userId"),
                userName = o.optString("userName"),
                isOnline = o.optBoolean("isOnline"),
                activeOrderId = o.optString("activeOrderId"),
                activeOrderStatus = o.optString("activeOrderStatus"),
                driverBalance = o.optLong("driverBalance", -1L),
            )
        )
        BackgroundPollScheduler.syncSchedule(appCtx)
    }

    /** The Firebase ID token that background polling reads Firestore with, and its expiry. */
    @JavascriptInterface
    fun setAuthToken(idToken: String, expiresAtMs: Long) {
        SessionPrefs.setCachedAuthToken(appCtx, idToken, expiresAtMs)
        BackgroundPollScheduler.syncSchedule(appCtx)
    }

    @JavascriptInterface
    fun updateTrackedOrder(orderId: String, status: String) = SessionPrefs.updateTrackedOrder(appCtx, orderId, status)

    @JavascriptInterface
    fun updateTrackedOnline(isOnline: Boolean) = SessionPrefs.updateTrackedOnline(appCtx, isOnline)

    @JavascriptInterface
    fun updateTrackedBalance(balance: Long) =
        SessionPrefs.updateTrackedBalance(appCtx, SessionPrefs.getSession(appCtx).userId, balance)

    @JavascriptInterface
    fun signOut() {
        SessionPrefs.clearSession(appCtx)
        SessionPrefs.clearCachedAuthToken(appCtx)
        BackgroundPollScheduler.cancelAll(appCtx)
    }

    /** The page answered or declined a call. */
    @JavascriptInterface
    fun stopRinging() = NotificationSoundPlayer.stopRinging(appCtx)

    /** Puts back the audio mode that a voice call changed. */
    fun releaseAudioState() {
        val mode = audioModeBeforeCall ?: return
        audioModeBeforeCall = null
        val am = appCtx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        runCatching { am?.mode = mode }
    }
}

/*
 * Plays short notification sounds and looping ring sounds from raw resources through MediaPlayer
 * with the notification audio usage, together with matching vibration patterns. The public calls
 * queue their audio work on one single-thread executor, so players are created and released in the
 * order the calls were made, while the ringing auto-stop timer runs on the main-thread Handler.
 * Two slots, one for the looping player and one for the one-shot player, each hold at most one
 * live player, and starting a new player releases the old one in that slot. Ringer mode decides
 * what happens: silent does nothing, vibrate only vibrates, and normal with a notification volume
 * above zero also plays the sound.
 */
package com.example

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Bips / sonnerie de notification ou d’appel via [MediaPlayer], SANS [android.media.Ringtone].
 */
object NotificationSoundPlayer {

    /**
     * Written by noteSystemNotificationPlayed and read by playOneShot, which may run on different
     * threads, hence volatile.
     */
    @Volatile
    private var lastSystemNotifSoundMs: Long = 0L

    /**
     * Any playOneShot call within the next 900 ms is dropped. For example, with a mark at 10 000
     * ms, a call at 10 800 is skipped and a call at 10 900 plays.
     */
    fun noteSystemNotificationPlayed() {
        lastSystemNotifSoundMs = System.currentTimeMillis()
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread keeps player setup and release strictly sequential, so the two player slots
     * are never changed at the same time.
     */
    private val audioExecutor: ExecutorService =
        Executors.newSingleThreadExecutor()

    @Volatile
    private var ringPlayer: MediaPlayer? = null

    @Volatile
    private var oneShotPlayer: MediaPlayer? = null

    /**
     * Holds the pending auto-stop task so a newer start or an explicit stop can cancel it before
     * it fires.
     */
    private var autoStopRunnable: Runnable? = null

    /**
     * Shared by the MediaPlayers and by the vibration path used from API 26 up to API 32.
     */
    private val notifAudioAttributes: AudioAttributes by lazy {
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
    }

    /**
     * Uses VibratorManager on API 31 and above and the older service below that. Any exception
     * gives null, and callers then just skip vibration.
     */
    private fun getVibrator(context: Context): Vibrator? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            vm?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    } catch (_: Throwable) {
        null
    }

    private fun vibrateNotification(context: Context, strong: Boolean) {
        val v = getVibrator(context) ?: return
        if (!v.hasVibrator()) return
        // The values are waveform timings in ms, starting with a delay of 0. The strong pattern
        // buzzes 350, pauses 120, then buzzes 350, for 820 ms in all.
        val pattern = if (strong) {
            longArrayOf(0, 350, 120, 350)
        } else {
            longArrayOf(0, 180, 90, 180)
        }
        vibratePattern(v, pattern, -1)
    }

    private fun vibrateRingLoop(context: Context) {
        val v = getVibrator(context) ?: return
        if (!v.hasVibrator()) return
        // A repeat index of 0 loops the whole 2300 ms cycle until stopVibration cancels it.
        vibratePattern(v, longArrayOf(0, 800, 300, 800, 400), 0)
    }

    private fun stopVibration(context: Context) {
        try {
            getVibrator(context)?.cancel()
        } catch (_: Throwable) {
        }
    }

    /**
     * A repeat of -1 plays the pattern once, and any other value is the index to loop from. Each
     * API level uses its own vibrate overload, and failures are swallowed.
     */
    private fun vibratePattern(v: Vibrator, pattern: LongArray, repeat: Int) {
        try {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                    val effect = VibrationEffect.createWaveform(pattern, repeat)
                    val attrs = VibrationAttributes.Builder()
                        .setUsage(VibrationAttributes.USAGE_NOTIFICATION)
                        .build()
                    v.vibrate(effect, attrs)
                }
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                    val effect = VibrationEffect.createWaveform(pattern, repeat)
                    @Suppress("DEPRECATION")
                    v.vibrate(effect, notifAudioAttributes)
                }
                else -> {
                    @Suppress("DEPRECATION")
                    v.vibrate(pattern, repeat)
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Un court son « notification » (STREAM_NOTIFICATION), comme un message entrant.
     */
    fun playOneShot(context: Context, kind: String) {
        val now = System.currentTimeMillis()
        // The throttle is checked on the caller's thread, before any work is queued.
        if (now - lastSystemNotifSoundMs < 900L) return
        val appCtx = context.applicationContext
        audioExecutor.execute {
            try {
                val am = appCtx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                val mode = am?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL
                if (mode == AudioManager.RINGER_MODE_SILENT) return@execute
                // The vibration fires before the volume check, so vibrate mode still vibrates. The
                // kinds "order" and "call" get the strong pattern.
                vibrateNotification(appCtx, strong = kind == "order" || kind == "call")
                val vol = am?.getStreamVolume(AudioManager.STREAM_NOTIFICATION) ?: 1
                // In vibrate mode, or at zero notification volume, the task stops after vibrating.
                if (mode != AudioManager.RINGER_MODE_NORMAL || vol <= 0) return@execute
                // Any kind not listed, including an unknown one, falls back to notif_order.
                val raw = when (kind) {
                    "chat" -> R.raw.notif_chat
                    "call" -> R.raw.ring_call
                    else -> R.raw.notif_order
                }
                playRawResourceOnNotificationStream(appCtx, raw, looping = false)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Sonnerie en boucle (flux notification), arrêtée automatiquement après [maxDurationMs].
     */
    fun startRinging(context: Context, kind: String = "call", maxDurationMs: Long = 45_000L) {
        val appCtx = context.applicationContext
        // The earlier timer is cancelled right away so it cannot stop the ring being started now.
        autoStopRunnable?.let { mainHandler.removeCallbacks(it) }
        autoStopRunnable = null
        audioExecutor.execute {
            try {
                // The previous ring and vibration are cleared first, so repeated starts never
                // stack players or patterns.
                releaseRingPlayerInternal()
                stopVibration(appCtx)
                val am = appCtx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                val mode = am?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL
                if (mode == AudioManager.RINGER_MODE_SILENT) return@execute
                vibrateRingLoop(appCtx)
                val vol = am?.getStreamVolume(AudioManager.STREAM_NOTIFICATION) ?: 1
                if (mode != AudioManager.RINGER_MODE_NORMAL || vol <= 0) return@execute
                // Every kind except "order" uses ring_call.
                val raw = if (kind == "order") R.raw.notif_order else R.raw.ring_call
                playRawResourceOnNotificationStream(appCtx, raw, looping = true)
            } catch (_: Throwable) {
            }
        }
        // The timer is armed even when the ringer is silent, and its delay counts from this call.
        // A value of zero or less disables the auto-stop.
        if (maxDurationMs > 0L) {
            val r = Runnable { stopRinging(appCtx) }
            autoStopRunnable = r
            mainHandler.postDelayed(r, maxDurationMs)
        }
    }

    /**
     * Without a context the player is still released, but the looping vibration keeps going.
     */
    fun stopRinging(context: Context? = null) {
        autoStopRunnable?.let { mainHandler.removeCallbacks(it) }
        val appCtx = context?.applicationContext
        autoStopRunnable = null
        audioExecutor.execute {
            releaseRingPlayerInternal()
            appCtx?.let { stopVibration(it) }
        }
    }

    /**
     * Each step has its own try, so a failing stop or reset still reaches release, and the slot is
     * always cleared.
     */
    private fun releaseRingPlayerInternal() {
        try {
            ringPlayer?.let { mp ->
                try {
                    if (mp.isPlaying) mp.stop()
                } catch (_: Throwable) {
                }
                try {
                    mp.reset()
                } catch (_: Throwable) {
                }
                try {
                    mp.release()
                } catch (_: Throwable) {
                }
            }
        } catch (_: Throwable) {
        }
        ringPlayer = null
    }

    private fun releaseOneShotPlayerInternal() {
        try {
            oneShotPlayer?.let { mp ->
                try {
                    if (mp.isPlaying) mp.stop()
                } catch (_: Throwable) {
                }
                try {
                    mp.reset()
                } catch (_: Throwable) {
                }
                try {
                    mp.release()
                } catch (_: Throwable) {
                }
            }
        } catch (_: Throwable) {
        }
        oneShotPlayer = null
    }

    private fun playRawResourceOnNotificationStream(appCtx: Context, rawRes: Int, looping: Boolean) {
        try {
            // Builds an android.resource URI from the package name and the resource id.
            val uri = Uri.parse("android.resource://${appCtx.packageName}/$rawRes")
            val mp = MediaPlayer().apply {
                setAudioAttributes(notifAudioAttributes)
                setDataSource(appCtx, uri)
                isLooping = looping
                // prepare() is synchronous and runs on the executor thread. If it throws, the
                // outer catch drops this player and the slots stay as they were.
                prepare()
            }
            if (looping) {
                // The slot is replaced only after the new player has prepared successfully.
                releaseRingPlayerInternal()
                ringPlayer = mp
                // The player is released, but the slot is cleared only if it still holds this
                // player, so a newer one is never lost. Returning true marks the error as handled.
                mp.setOnErrorListener { m, _, _ ->
                    try {
                        m.release()
                    } catch (_: Throwable) {
                    }
                    if (ringPlayer === m) ringPlayer = null
                    true
                }
                mp.start()
            } else {
                releaseOneShotPlayerInternal()
                oneShotPlayer = mp
                // Frees the one-shot player once it has finished, with the same identity check as
                // the error listener.
                mp.setOnCompletionListener { m ->
                    try {
                        m.release()
                    } catch (_: Throwable) {
                    }
                    if (oneShotPlayer === m) oneShotPlayer = null
                }
                mp.setOnErrorListener { m, _, _ ->
                    try {
                        m.release()
                    } catch (_: Throwable) {
                    }
                    if (oneShotPlayer === m) oneShotPlayer = null
                    true
                }
                mp.start()
            }
        } catch (_: Exception) {
        }
    }
}

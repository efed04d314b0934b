/*
 * Hosts one WebView that loads a web app bundled in the APK's assets through a virtual HTTPS host,
 * and links that page to native Android features. Native-to-web calls go through evaluateJs, which
 * posts calls to optional window functions; web-to-native calls arrive through a JavaScript
 * interface whose callbacks request permissions, report call state and mark the page ready.
 * WebView requests for permissions, files, dialogs and geolocation are parked in pending fields
 * until an ActivityResult launcher or a popup button resolves them. Notification taps are taken
 * from intents and queued until the page is ready. Network callbacks and lifecycle hooks toggle a
 * no-internet popup in the view model and pause or resume the WebView.
 */
package com.example

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ComponentCallbacks2
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.webkit.WebViewAssetLoader
import com.example.ui.theme.MyApplicationTheme
import org.json.JSONObject

/**
 * Plain fields serve callbacks and lifecycle hooks, while activeWebViewState is Compose state, so
 * replacing the WebView makes the shell recompose with the new instance.
 */
class MainActivity : ComponentActivity() {

    /**
     * Holds the UI state the Compose shell observes (popup, page loading flag, voice-call flag,
     * permission flags); every native event ends up updating it.
     */
    internal val viewModel: MainViewModel by viewModels()
    /**
     * Target of every native-to-web call; null when creation failed or after onDestroy, in which
     * case evaluateJs drops scripts and back press finishes the activity.
     */
    internal var webView: WebView? = null

    // ─── Persistent WebView state for Compose ─────────────────────
    internal var activeWebViewState: WebView? by mutableStateOf(null)

    // ── File chooser result callback ───────────────────────────────
    // Holds the ValueCallback while the user browses to pick a file.
    private var pendingFilePathCallback: ValueCallback<Array<Uri>>? = null

    // ── JS dialog result holder ────────────────────────────────────
    private var pendingJsResult: JsResult? = null

    // ── Notification click state ───────────────────────────────────
    private var pendingNotifClick: PendingNotifClick? = null

    /**
     * Tag from the latest captured notification intent; onResume reads it once to decide whether
     * ringing may be stopped, then clears it.
     */
    private var lastCapturedNotifTag: String = ""

    // Set once the web app reports it is ready; queued notification
    // clicks are only dispatched after that.
    internal var isWebAppReady: Boolean = false

    internal var lastRenderCrashMs: Long = 0L

    // ── Permission launchers ───────────────────────────────────────
    private lateinit var photoPickerLauncher: ActivityResultLauncher<PickVisualMediaRequest>
    /**
     * Used for accept types without "image"; its result is decoded with
     * FileChooserParams.parseResult.
     */
    private lateinit var fileChooserFallbackLauncher: ActivityResultLauncher<Intent>
    /**
     * Shared by bridge-driven mic requests and getUserMedia prompts; its result handler also
     * resolves pendingWebPermissionRequest.
     */
    private lateinit var micPermissionLauncher: ActivityResultLauncher<String>
    /**
     * Launched only on API 33 and above, where POST_NOTIFICATIONS is a runtime permission.
     */
    private lateinit var notifPermissionLauncher: ActivityResultLauncher<String>
    /**
     * Shared by the bridge and WebView geolocation prompts; its result handler answers
     * pendingGeoCallback and shows a denied popup on refusal.
     */
    private lateinit var locationPermissionLauncher: ActivityResultLauncher<Array<String>>
    /**
     * Kept separate from locationPermissionLauncher so the startup request never shows the denied
     * popup or answers a geolocation prompt.
     */
    private lateinit var startupLocationAndNotifLauncher: ActivityResultLauncher<Array<String>>

    // Pending WebView PermissionRequest (for audio capture from JS getUserMedia)
    private var pendingWebPermissionRequest: PermissionRequest? = null

    // Pending geolocation callback
    private var pendingGeoOrigin: String? = null
    /**
     * Set together with pendingGeoOrigin and cleared together; the callback is invoked only when
     * both are non-null.
     */
    private var pendingGeoCallback: GeolocationPermissions.Callback? = null

    // ── Network monitor ────────────────────────────────────────────
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Kept so unregisterNetworkMonitor can unregister from the same manager the callback was
     * registered with.
     */
    private var connectivityManager: ConnectivityManager? = null

    // ── Bridge ─────────────────────────────────────────────────────
    private lateinit var webAppBridge: WebAppBridge

    // ─── Lifecycle ─────────────────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the status and navigation bars; the dark style keeps bar icons
        // light on the transparent bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
        )

        // Any failure creating channels is swallowed so startup continues.
        runCatching { NotificationHelper.ensureChannels(this) }
        // Fills permission flags before the first composition reads them.
        viewModel.refreshPermissions(this)
        // Launchers must be registered before the activity reaches STARTED, as the ActivityResult
        // API requires, so this has to stay in onCreate.
        registerActivityResultLaunchers()
        // Covers a cold start from a notification tap; the click waits in pendingNotifClick until
        // the page reports ready.
        captureNotificationIntent(intent)
        // isTaskWatcherBound takes bindService's result, so onDestroy unbinds only a binding that
        // was made.
        bindTaskWatcherService()

        // ── Bridge ────────────────────────────────────────────────
        webAppBridge = WebAppBridge(
            this,
            { requestMicFromWebOrBridge() },
            { requestNotifPermissionInternal() },
            {
                // A launch failure is swallowed so the bridge call returns normally.
                runCatching {
                    // Both permissions are asked so the user can choose precise or approximate
                    // location; the result handler treats either one as granted.
                    locationPermissionLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    )
                }
            },
            { inCall -> viewModel.setInVoiceCall(inCall) },
            {
                // Set before dispatching so later onNewIntent and onResume calls deliver clicks
                // directly instead of leaving them queued.
                isWebAppReady = true
                // Delivers a tap captured before the page could handle it, such as the one from a
                // cold start.
                dispatchPendingNotifClick()
            }
        )

        // The WebView constructor can throw when the system WebView is missing or updating; then
        // webView stays null, an error popup is shown, and the reload handler passed to the shell
        // below tries creation again.
        webView = runCatching { createConfiguredWebView() }.getOrNull()
            ?.also { activeWebViewState = it }
            ?: run {
                // No page will finish loading, so onPageFinished will never clear the loading
                // flag; it is cleared here instead.
                viewModel.setPageLoading(false)
                viewModel.showPopup(
                    NativePopupState.LoadError(
                        "Komponen Android WebView sedang sibuk atau belum siap di perangkat ini. Tutup lalu buka kembali aplikasi."
                    )
                )
                // The run block yields null, so webView ends up null.
                null
            }

        // Callbacks may arrive right after registering; their evaluateJs calls reach the page only
        // because webView is already assigned.
        registerNetworkMonitor()

        setContent {
            MyApplicationTheme {
                // Collection stops while the activity is below STARTED and resumes afterwards.
                val uiState by viewModel.uiState.collectAsStateWithLifecycle()

                // Keyed on Unit, so it runs once each time the content enters composition, not on
                // recomposition; only missing permissions are requested, then the network is checked.
                LaunchedEffect(Unit) { startupChecks() }

                // Takes over system back while composed; handleBackNavigation decides between the
                // page, WebView history, finishing or backgrounding.
                BackHandler { handleBackNavigation() }

                // The lambdas are passed by position, so their order must match the shell's
                // parameter order: settings, network settings, retry location, reload, then the
                // three JS-dialog outcomes.
                GagehSurianShell(
                    uiState,
                    activeWebViewState,
                    { isForNotification ->
                        viewModel.dismissPopup()
                        // The popup reports whether it concerns notifications, which picks the
                        // notification settings screen over the general app details screen.
                        if (isForNotification) openAppNotificationSettings() else openAppSettings()
                    },
                    { openNetworkSettings() },
                    {
                        // The popup is dismissed only on a validated network; otherwise the
                        // no-internet popup is shown again.
                        if (isNetworkOnline()) {
                            viewModel.dismissPopup()
                            // The typeof guard makes this a no-op when the page does not define
                            // refreshLocation.
                            evaluateJs("if (typeof window.refreshLocation === 'function') window.refreshLocation(false);")
                        } else {
                            viewModel.showPopup(NativePopupState.NoInternet)
                        }
                    },
                    {
                        viewModel.dismissPopup()
                        // Cleared again by onPageFinished once the reloaded or new page has
                        // loaded.
                        viewModel.setPageLoading(true)
                        if (webView == null) {
                            // Recreates the view when the first creation failed; if it fails
                            // again, both fields stay null and the load error is shown again.
                            val recreated = runCatching { createConfiguredWebView() }.getOrNull()
                            webView = recreated
                            // Writing the Compose state hands the new view to the shell on the
                            // next recomposition.
                            activeWebViewState = recreated
                            if (recreated == null) {
                                viewModel.setPageLoading(false)
                                viewModel.showPopup(
                                    NativePopupState.LoadError(
                                        "Komponen Android WebView sedang sibuk atau belum siap di perangkat ini. Tutup lalu buka kembali aplikasi."
                                    )
                                )
                            }
                        } else {
                            webView?.reload()
                        }
                    },
                    {
                        // Resolves the page's pending alert or confirm as accepted; nulling the
                        // field keeps it from being resolved twice.
                        pendingJsResult?.confirm()
                        pendingJsResult = null
                        viewModel.dismissPopup()
                    },
                    {
                        // Cancelling makes the page's confirm() return false; an alert simply
                        // returns.
                        pendingJsResult?.cancel()
                        pendingJsResult = null
                        viewModel.dismissPopup()
                    },
                    {
                        // Any other dismissal counts as cancel, so the page is never left blocked
                        // on a dialog.
                        pendingJsResult?.cancel()
                        pendingJsResult = null
                        viewModel.dismissPopup()
                    }
                )
            }
        }
    }

    /**
     * Runs when an existing instance of this activity receives a new launch intent, such as
     * another notification tap.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces getIntent() so onResume's fallback tag lookup reads this intent rather than the
        // launch one.
        setIntent(intent)
        captureNotificationIntent(intent)
        // If the page is not ready yet, the click stays queued until the ready callback dispatches
        // it.
        if (isWebAppReady) {
            dispatchPendingNotifClick()
        }
    }

    override fun onResume() {
        super.onResume()
        // The network callbacks read this flag and raise the no-internet popup only while it is
        // true.
        SessionPrefs.isAppForeground = true
        // Undoes the WebView pause done in onPause.
        runCatching { webView?.onResume() }
        // Permissions may have been changed in system settings while the app was away.
        viewModel.refreshPermissions(this)

        runCatching { BackgroundPollScheduler.onAppForegrounded(this) }

        // Prefers the tag captured from the last intent and otherwise falls back to the current
        // intent's extra; capture removes that extra, so the fallback mainly sees tags that
        // capture skipped, such as "bg-monitor".
        val tag = lastCapturedNotifTag.ifBlank { intent?.getStringExtra(NotificationHelper.EXTRA_NOTIF_TAG) ?: "" }
        // Ringing continues only for a tag starting with "call-" or during a voice call; a tag
        // such as "call-7" keeps it, an empty tag stops it.
        if (!tag.startsWith("call-") && !viewModel.uiState.value.isInVoiceCall) {
            NotificationSoundPlayer.stopRinging(this)
        }
        // Cleared so the next resume is judged only by a newer intent.
        lastCapturedNotifTag = ""

        // Network callbacks ignore changes while in the background, so connectivity is checked
        // again here; only a NoInternet popup is dismissed, never other popups.
        if (!isNetworkOnline()) {
            viewModel.showPopup(NativePopupState.NoInternet)
        } else if (viewModel.uiState.value.activePopup is NativePopupState.NoInternet) {
            viewModel.dismissPopup()
        }

        // Delivers a tap that onNewIntent captured while the page was not yet ready.
        if (isWebAppReady) {
            dispatchPendingNotifClick()
        }

        // The page learns that permissions may have changed while the app was away.
        notifyWebPermissionStateChanged()
    }

    override fun onPause() {
        // Marked first so network callbacks stop raising the popup while the app is in the
        // background.
        SessionPrefs.isAppForeground = false
        SessionPrefs.markForegroundExit(this)
        runCatching {
            // Asks the page to save its state before the process may be killed; the result is
            // ignored, so this does not wait for the page.
            webView?.evaluateJavascript("if (typeof window.persistFullAppState === 'function') window.persistFullAppState();", null)
        }
        // During a voice call the WebView is not paused, so the call page keeps running while the
        // app is in the background.
        if (!viewModel.uiState.value.isInVoiceCall) {
            runCatching { webView?.onPause() }
        }
        runCatching { BackgroundPollScheduler.onAppBackgrounded(this) }
        super.onPause()
    }

    /**
     * TRIM_MEMORY_BACKGROUND and higher covers the background levels, while RUNNING_CRITICAL is
     * numerically lower and therefore checked on its own; clearCache(false) clears only the
     * in-memory cache and keeps disk files.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Release WebView cache under memory pressure
        if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            runCatching { webView?.clearCache(false) }
        }
    }

    override fun onDestroy() {
        // Repeats onPause's foreground bookkeeping through the application context, since this
        // activity is being torn down.
        SessionPrefs.isAppForeground = false
        SessionPrefs.markForegroundExit(applicationContext)
        // Unbinds only if bindService succeeded.
        unbindTaskWatcherService()
        runCatching { BackgroundPollScheduler.onAppBackgrounded(applicationContext) }
        unregisterNetworkMonitor()
        // Every parked WebView callback is answered here so the page is not left waiting: dialogs
        // cancel, the file chooser gets null, and the media request is denied.
        pendingJsResult?.cancel()
        pendingJsResult = null
        pendingFilePathCallback?.onReceiveValue(null)
        pendingFilePathCallback = null
        pendingWebPermissionRequest?.deny()
        pendingWebPermissionRequest = null
        // Lets the bridge release whatever audio state it holds before the WebView goes away.
        webAppBridge.releaseAudioState()
        // Clean up WebView: remove from view tree first
        webView?.let { wv ->
            runCatching {
                (wv.parent as? ViewGroup)?.removeView(wv)
                // Stops any load in progress before destroy, which must come after the view is
                // detached.
                wv.stopLoading()
                wv.destroy()
            }
        }
        // Nulling both fields makes later evaluateJs calls no-ops and lets Compose drop its
        // reference.
        webView = null
        activeWebViewState = null
        super.onDestroy()
    }

    // ─── Notification Intent Capture ───────────────────────────────
    private fun captureNotificationIntent(intent: Intent?) {
        // Missing extras become empty strings; the tag is trimmed so a whitespace-only tag counts
        // as blank.
        val tag = intent?.getStringExtra(NotificationHelper.EXTRA_NOTIF_TAG)?.trim().orEmpty()
        // Blank and "bg-monitor" tags are not queued, and any click already queued is left in
        // place.
        if (tag.isBlank() || tag == "bg-monitor") return
        val title = intent?.getStringExtra(NotificationHelper.EXTRA_NOTIF_TITLE).orEmpty()
        val body = intent?.getStringExtra(NotificationHelper.EXTRA_NOTIF_BODY).orEmpty()
        val trxId = intent?.getStringExtra(NotificationHelper.EXTRA_NOTIF_TRX_ID).orEmpty()
        val payload = intent?.getStringExtra(NotificationHelper.EXTRA_NOTIF_PAYLOAD).orEmpty()
        // Read by the next onResume to decide about stopping the ringtone.
        lastCapturedNotifTag = tag
        // Non-call taps silence ringing right away instead of waiting for onResume.
        if (!tag.startsWith("call-")) NotificationSoundPlayer.stopRinging(this)
        // Overwrites any earlier queued click, so only the latest tap is delivered.
        pendingNotifClick = PendingNotifClick(tag, title, body, trxId, payload)
        // Removing the tag keeps the same intent from being captured twice later; the remaining
        // extras are ignored because capture requires a tag.
        intent?.removeExtra(NotificationHelper.EXTRA_NOTIF_TAG)
        intent?.removeExtra(NotificationHelper.EXTRA_NOTIF_PAYLOAD)
    }

    private fun dispatchPendingNotifClick() {
        // Nothing queued means nothing to send.
        val queued = pendingNotifClick ?: return
        // Cleared before evaluating, so each click is sent at most once even if onResume and the
        // ready callback both dispatch.
        pendingNotifClick = null
        // JSONObject.quote turns each value into a double-quoted literal with quotes, backslashes
        // and control characters escaped, e.g. a"b becomes "a\"b", so values cannot break out of
        // the call; the payload reaches the page as a string.
        evaluateJs(
            "if (typeof window.handleAndroidNotificationClick === 'function') { " +
            "window.handleAndroidNotificationClick(${JSONObject.quote(queued.tag)}, ${JSONObject.quote(queued.title)}, ${JSONObject.quote(queued.body)}, ${JSONObject.quote(queued.trxId)}, ${JSONObject.quote(queued.payloadJson)}); }"
        )
    }

    // ─── Network ───────────────────────────────────────────────────
    internal fun isNetworkOnline(): Boolean {
        // Without a ConnectivityManager the device is treated as online, so no popup appears.
        val cm = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        // No active network means offline.
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        // A network with INTERNET but not VALIDATED, such as one behind a captive portal, still
        // counts as offline.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
               caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun registerNetworkMonitor() {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        connectivityManager = cm
        // These callbacks arrive off the main thread, so each one switches to the UI thread before
        // touching the view model or WebView.
        val cb = object : ConnectivityManager.NetworkCallback() {
            // A new default network may not be validated yet, so isNetworkOnline is checked again;
            // only a NoInternet popup is cleared, and then the page is asked to refresh location.
            override fun onAvailable(network: Network) {
                runOnUiThread {
                    if (isNetworkOnline() && viewModel.uiState.value.activePopup is NativePopupState.NoInternet) {
                        viewModel.dismissPopup()
                        evaluateJs("if (typeof window.refreshLocation === 'function') window.refreshLocation(false);")
                    }
                }
            }
            // ok reflects only the capabilities passed in; the popup is raised only if the app is
            // in the foreground and the overall check also fails.
            override fun onCapabilitiesChanged(network: Network, nc: NetworkCapabilities) {
                val ok = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                         nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                runOnUiThread {
                    if (ok && viewModel.uiState.value.activePopup is NativePopupState.NoInternet) {
                        viewModel.dismissPopup()
                    } else if (!ok && SessionPrefs.isAppForeground && !isNetworkOnline()) {
                        viewModel.showPopup(NativePopupState.NoInternet)
                    }
                }
            }
            // Another network may already have taken over, so the popup depends on the current
            // check, not on the loss itself.
            override fun onLost(network: Network) {
                runOnUiThread {
                    if (SessionPrefs.isAppForeground && !isNetworkOnline()) {
                        viewModel.showPopup(NativePopupState.NoInternet)
                    }
                }
            }
        }
        networkCallback = cb
        // A registration failure is swallowed; monitoring is then off, but onResume still checks
        // connectivity.
        runCatching { cm.registerDefaultNetworkCallback(cb) }
    }

    /**
     * Only the callback reference is cleared; the manager reference is kept.
     */
    private fun unregisterNetworkMonitor() {
        val cm = connectivityManager
        val cb = networkCallback
        if (cm != null && cb != null) runCatching { cm.unregisterNetworkCallback(cb) }
        networkCallback = null
    }

    // ─── Task Watcher Service ──────────────────────────────────────
    private var isTaskWatcherBound = false
    /**
     * The binding lasts from a successful bindService until unbindTaskWatcherService, even while
     * the service is not connected, so a disconnect leaves the flag set.
     */
    private val taskWatcherConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) { isTaskWatcherBound = true }
        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; a bind failure is swallowed.
     */
    private fun bindTaskWatcherService() {
        runCatching {
            isTaskWatcherBound = bindService(Intent(this, AppTaskWatcherService::class.java), taskWatcherConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * The flag is reset so a second call does nothing.
     */
    private fun unbindTaskWatcherService() {
        if (isTaskWatcherBound) {
            runCatching { unbindService(taskWatcherConnection) }
            isTaskWatcherBound = false
        }
    }

    // ─── Startup Permissions ───────────────────────────────────────
    internal fun requestStartupLocationAndNotificationPermissionsIfNeeded() {
        // Collects only permissions that are missing; when the list is empty, no dialog or result
        // callback happens.
        val perms = mutableListOf<String>()
        // Either grant is enough, so a user who allowed only approximate location is not asked
        // again.
        val locOk = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Both are requested together so the system dialog can offer the precise or approximate
        // choice.
        if (!locOk) { perms += Manifest.permission.ACCESS_FINE_LOCATION; perms += Manifest.permission.ACCESS_COARSE_LOCATION }
        // POST_NOTIFICATIONS exists as a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val notifOk = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            if (!notifOk) perms += Manifest.permission.POST_NOTIFICATIONS
        }
        if (perms.isNotEmpty()) startupLocationAndNotifLauncher.launch(perms.toTypedArray())
    }

    // ─── Permission Launchers ──────────────────────────────────────
    private fun registerActivityResultLaunchers() {
        // The result map holds only the permissions that were requested, so current grants are
        // checked too; if only notifications were asked for, location keys are absent and
        // checkSelfPermission supplies the answer.
        startupLocationAndNotifLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            viewModel.refreshPermissions(this)
            val locGranted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                             result[Manifest.permission.ACCESS_COARSE_LOCATION] == true ||
                             ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                             ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            // Falls back to refreshLocation when the page has no dedicated grant handler.
            if (locGranted) evaluateJs("if (typeof window.onAndroidLocationPermissionGranted === 'function') window.onAndroidLocationPermissionGranted(); else if (typeof window.refreshLocation === 'function') window.refreshLocation(false);")
            // Queried directly rather than read from the map, which covers devices below API 33
            // where it was never requested.
            val notifGranted = NotificationHelper.hasNotificationPermission(this)
            // The Boolean interpolates as a bare true or false literal.
            evaluateJs("if (typeof window.onAndroidNotifPermissionResult === 'function') window.onAndroidNotifPermissionResult($notifGranted);")
            notifyWebPermissionStateChanged()
        }

        // A single RECORD_AUDIO result serves both bridge requests and a parked getUserMedia
        // request.
        micPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            viewModel.refreshPermissions(this)
            // Resolve any pending WebView PermissionRequest
            val req = pendingWebPermissionRequest
            // Cleared before resolving so the same request is never granted or denied twice.
            pendingWebPermissionRequest = null
            if (req != null) {
                if (granted) {
                    // Keeps only audio and video capture from what the page asked for; if neither
                    // remains, the request is denied.
                    val resources = req.resources.filter {
                        it == PermissionRequest.RESOURCE_AUDIO_CAPTURE ||
                        it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
                    }.toTypedArray()
                    if (resources.isEmpty()) req.deny() else req.grant(resources)
                } else {
                    req.deny()
                }
            }
            // The page is told the outcome whether or not a WebView request was pending.
            evaluateJs("if (typeof window.onAndroidMicPermissionResult === 'function') window.onAndroidMicPermissionResult($granted);")
            notifyWebPermissionStateChanged()
        }

        notifPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            viewModel.refreshPermissions(this)
            // true is reported only when both the dialog result and NotificationHelper agree.
            val actuallyGranted = granted && NotificationHelper.hasNotificationPermission(this)
            evaluateJs("if (typeof window.onAndroidNotifPermissionResult === 'function') window.onAndroidNotifPermissionResult($actuallyGranted);")
            notifyWebPermissionStateChanged()
        }

        locationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            viewModel.refreshPermissions(this)
            // Unlike the startup handler, this one uses only the result map.
            val granted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                          result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
            // Resolve any pending WebView geolocation callback
            val origin = pendingGeoOrigin
            val callback = pendingGeoCallback
            pendingGeoOrigin = null
            pendingGeoCallback = null
            // A callback exists only when the request came from a WebView geolocation prompt;
            // bridge-triggered requests leave these fields null. retain=false means the WebView
            // will prompt again next time.
            if (origin != null && callback != null) {
                callback.invoke(origin, granted, false)
            }
            if (granted) {
                evaluateJs("if (typeof window.onAndroidLocationPermissionGranted === 'function') window.onAndroidLocationPermissionGranted(); else if (typeof window.refreshLocation === 'function') window.refreshLocation(false);")
            } else {
                // A refusal here always shows the denied popup, so a maintainer changing the text
                // must keep the three-argument form.
                viewModel.showPopup(NativePopupState.PermissionDenied("Izin Lokasi Belum Aktif",
                    "Aktifkan izin Lokasi di Pengaturan aplikasi agar penjemputan, tarif, dan radar driver akurat.", false))
            }
            notifyWebPermissionStateChanged()
        }

        // A null uri means the user backed out; passing null is how WebView learns the pick was
        // cancelled.
        photoPickerLauncher = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            val cb = pendingFilePathCallback
            pendingFilePathCallback = null
            if (uri != null) cb?.onReceiveValue(arrayOf(uri)) else cb?.onReceiveValue(null)
        }

        // Fallback for non-image file types (e.g. Document picker)
        fileChooserFallbackLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val cb = pendingFilePathCallback
            pendingFilePathCallback = null
            // Returns null on cancel or when no data came back, which the page treats as no file
            // chosen.
            val uris = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            cb?.onReceiveValue(uris)
        }
    }

    // ─── Permission Requests ───────────────────────────────────────
    private fun requestMicFromWebOrBridge() {
        // When already granted, the page is answered at once without a dialog.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            evaluateJs("if (typeof window.onAndroidMicPermissionResult === 'function') window.onAndroidMicPermissionResult(true);")
            return
        }
        micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    private fun requestNotifPermissionInternal() {
        // Already allowed: the page gets true and a state-change notice without any dialog.
        if (NotificationHelper.hasNotificationPermission(this)) {
            evaluateJs("if (typeof window.onAndroidNotifPermissionResult === 'function') window.onAndroidNotifPermissionResult(true);")
            notifyWebPermissionStateChanged()
            return
        }
        // Below API 33 notifications cannot be requested at runtime, so the page is told false and
        // must send the user to settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            evaluateJs("if (typeof window.onAndroidNotifPermissionResult === 'function') window.onAndroidNotifPermissionResult(false);")
            notifyWebPermissionStateChanged()
        }
    }

    // ─── Settings Intents ──────────────────────────────────────────
    private fun openAppSettings() {
        // startActivity throws ActivityNotFoundException when no activity handles the intent; the
        // failure is swallowed.
        runCatching {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                // Builds a package:<name> URI that points the details screen at this app.
                data = Uri.fromParts("package", packageName, null)
            })
        }
    }

    private fun openAppNotificationSettings() {
        // ACTION_APP_NOTIFICATION_SETTINGS and EXTRA_APP_PACKAGE exist only from API 26; older
        // devices get the app details screen.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            }
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", packageName, null)
            }
        }
        runCatching { startActivity(intent) }
    }

    private fun openNetworkSettings() {
        // From API 29 the connectivity panel opens as an overlay above the app.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY)
        } else {
            Intent(Settings.ACTION_WIRELESS_SETTINGS)
        }
        // If neither network screen can be opened, falls back to the top-level settings.
        runCatching { startActivity(intent) }.onFailure {
            runCatching { startActivity(Intent(Settings.ACTION_SETTINGS)) }
        }
    }

    /**
     * Internal so other classes in the module can prompt the page to re-read permission state.
     */
    internal fun notifyWebPermissionStateChanged() {
        evaluateJs("if (typeof window.onAndroidPermissionChanged === 'function') window.onAndroidPermissionChanged();")
    }

    private fun evaluateJs(script: String) {
        // evaluateJavascript must run on the WebView's thread; posting lets this be called from
        // any thread, and webView is read again in the runnable so a view cleared in the meantime
        // is skipped. With no WebView the script is dropped.
        webView?.post { webView?.evaluateJavascript(script, null) }
    }

    // ─── Back Navigation ───────────────────────────────────────────
    private fun handleBackNavigation() {
        // With no WebView there is nothing to navigate, so back press finishes the activity.
        val wv = webView ?: run { finish(); return }
        // First give the web app a chance to handle the back press
        wv.evaluateJavascript(
            "(function(){ return (typeof window.handleAndroidBackPress === 'function') ? window.handleAndroidBackPress() : false; })()"
        ) { result ->
            if (result == "true") return@evaluateJavascript
            // The page did not handle it, so WebView history is tried next.
            if (wv.canGoBack()) {
                wv.goBack()
            } else {
                // At the root of history: if the landing view is visible, or missing, the activity
                // finishes; otherwise the task goes to the background so the app state survives.
                wv.evaluateJavascript(
                    "(function(){ var l = document.getElementById('view-landing'); return l ? !l.classList.contains('hidden') : true; })()"
                ) { onLanding ->
                    if (onLanding == "true") finish() else moveTaskToBack(true)
                }
            }
        }
    }

    // ─── WebView Factory ───────────────────────────────────────────
    @SuppressLint("SetJavaScriptEnabled")
    internal fun createConfiguredWebView(): WebView {
        val assetLoader = WebViewAssetLoader.Builder()
            .setDomain(APP_ASSETS_HOST)
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        // Clients, settings and the bridge are all attached before loadUrl at the end, so the
        // first page load already uses them.
        return WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Shown behind the page until its content paints.
            setBackgroundColor(Color.parseColor("#022C22"))

            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true          // localStorage
                // Enables the legacy Web SQL database API for the page.
                databaseEnabled = true
                setGeolocationEnabled(true)        // navigator.geolocation
                // Media may start without a tap, so the page can play audio on its own.
                mediaPlaybackRequiresUserGesture = false
                allowFileAccess = false
                allowContentAccess = true
                // Both settings are needed for window.open to reach onCreateWindow below.
                setSupportMultipleWindows(true)
                javaScriptCanOpenWindowsAutomatically = true
                cacheMode = WebSettings.LOAD_DEFAULT
                // The HTTPS asset page is never allowed to load plain-HTTP resources.
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                // Together with overview mode, the page's viewport meta tag is honoured and the
                // content is fitted to the screen width.
                useWideViewPort = true
                loadWithOverviewMode = true
                // Renderer priority, waived while the WebView is not visible
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    runCatching { setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true) }
                }
            }

            // Exposes the bridge as window.AndroidBridge to every page this WebView loads; it
            // appears on the next load, which is why it is added before loadUrl.
            addJavascriptInterface(webAppBridge, "AndroidBridge")

            // Serves the bundled web app from the assets folder and handles load errors, renderer
            // crashes and links to other hosts.
            webViewClient = ConfiguredWebViewClient(this@MainActivity, assetLoader)

            webChromeClient = object : WebChromeClient() {

                // ── getUserMedia / audio permission ───────────────
                override fun onPermissionRequest(request: PermissionRequest?) {
                    // Nothing to grant or deny for a null request.
                    request ?: return
                    // The launcher and the pending field are only touched on the UI thread.
                    runOnUiThread {
                        // Requests without audio, such as video-only ones, are denied at once.
                        val wantsAudio = request.resources.any { it == PermissionRequest.RESOURCE_AUDIO_CAPTURE }
                        if (!wantsAudio) { request.deny(); return@runOnUiThread }
                        val hasMic = ContextCompat.checkSelfPermission(
                            this@MainActivity, Manifest.permission.RECORD_AUDIO
                        ) == PackageManager.PERMISSION_GRANTED
                        if (hasMic) {
                            // Only audio is granted even if video was also asked, because only the
                            // microphone permission is checked here.
                            request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                        } else {
                            // Cancel previous pending request if any
                            pendingWebPermissionRequest?.deny()
                            // Parked until micPermissionLauncher's result handler grants or denies
                            // it.
                            pendingWebPermissionRequest = request
                            micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    }
                }

                override fun onPermissionRequestCanceled(request: PermissionRequest?) {
                    // Cleared only when the cancelled request is the one being held.
                    if (pendingWebPermissionRequest == request) pendingWebPermissionRequest = null
                }

                // ── Geolocation ───────────────────────────────────
                override fun onGeolocationPermissionsShowPrompt(
                    origin: String?,
                    callback: GeolocationPermissions.Callback?
                ) {
                    // Both values are needed to answer the prompt later, so a null in either ends
                    // the prompt unanswered.
                    origin ?: return; callback ?: return
                    // Either fine or coarse permission is enough to allow the origin.
                    val granted = ContextCompat.checkSelfPermission(
                        this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(
                        this@MainActivity, Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                    if (granted) {
                        // retain=false, so the decision is not remembered and later requests
                        // prompt again.
                        callback(origin, true, false)
                    } else {
                        // Parked until locationPermissionLauncher's result handler answers it.
                        pendingGeoOrigin = origin
                        pendingGeoCallback = callback
                        locationPermissionLauncher.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            )
                        )
                    }
                }

                // ── JS Dialogs ────────────────────────────────────
                override fun onJsAlert(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    result: JsResult?
                ): Boolean {
                    // Only one JS dialog is tracked; an older one is cancelled before being
                    // replaced. Returning true tells WebView the app shows the dialog, so the page
                    // stays blocked until the popup confirms or cancels.
                    pendingJsResult?.cancel()
                    pendingJsResult = result
                    viewModel.showPopup(NativePopupState.WebAlert("Informasi", message.orEmpty(), false))
                    return true
                }

                override fun onJsConfirm(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    result: JsResult?
                ): Boolean {
                    // Same single-slot rule as onJsAlert; the page's confirm() returns what the
                    // popup's buttons resolve.
                    pendingJsResult?.cancel()
                    pendingJsResult = result
                    viewModel.showPopup(NativePopupState.WebAlert("Konfirmasi", message.orEmpty(), true))
                    return true
                }

                // ── File Chooser (photo picker) ───────────────────
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: WebChromeClient.FileChooserParams?
                ): Boolean {
                    // A chooser callback left unanswered blocks later choosers, so any earlier one
                    // is answered with null first.
                    pendingFilePathCallback?.onReceiveValue(null)
                    pendingFilePathCallback = filePathCallback

                    val isImageOnly = fileChooserParams?.acceptTypes?.takeIf { it.isNotEmpty() }?.all { type ->
                        type.contains("image", ignoreCase = true)
                    } == true

                    return try {
                        if (isImageOnly) {
                            photoPickerLauncher.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                            )
                        } else {
                            // Fallback: use system document picker for non-image types
                            val intent: Intent = fileChooserParams?.createIntent()
                                ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                                    // The generic fallback limits the choice to files that can be
                                    // opened as streams, of any MIME type.
                                    addCategory(Intent.CATEGORY_OPENABLE)
                                    type = "*/*"
                                }
                            // The launcher's result handler answers pendingFilePathCallback.
                            fileChooserFallbackLauncher.launch(intent)
                        }
                        // true tells WebView the app now owns the callback.
                        true
                    } catch (e: ActivityNotFoundException) {
                        // With no picker available the callback is answered with null and a popup
                        // explains the problem.
                        pendingFilePathCallback?.onReceiveValue(null)
                        pendingFilePathCallback = null
                        viewModel.showPopup(NativePopupState.LoadError("Pemilih file/galeri tidak tersedia di perangkat ini."))
                        false
                    }
                }

                // ── window.open() → launch external browser ───────
                override fun onCreateWindow(
                    view: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message?
                ): Boolean {
                    // hitTestResult.extra holds the URL of the last touched link; when present it
                    // opens externally and no window is created.
                    val href = view?.hitTestResult?.extra
                    if (!href.isNullOrBlank()) {
                        runCatching { openExternalUri(Uri.parse(href)) }
                        return false
                    }
                    // Otherwise WebView expects a new view handed back through the transport
                    // message.
                    val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
                    // The temporary view exists only to catch its first navigation.
                    val tempWebView = runCatching { WebView(this@MainActivity) }.getOrNull() ?: return false
                    // Its first URL is handed to an external app, then the view is destroyed and
                    // the navigation is blocked.
                    tempWebView.webViewClient = TempWindowWebViewClient(tempWebView, this@MainActivity)
                    // The transport must hold the new view before the message is sent back to
                    // WebView.
                    transport.webView = tempWebView
                    resultMsg?.sendToTarget()
                    return true
                }
            }

            // Loaded last, once interception, clients and the bridge are in place.
            loadUrl(START_URL)
        }
    }

    internal fun openExternalUri(uri: Uri) {
        // A missing handler app makes startActivity throw; the failure is swallowed.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, uri).apply {
                // NEW_TASK opens the link in a separate task from this activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }
    }

    companion object {
        /**
         * The default domain of WebViewAssetLoader, reserved for serving local content.
         */
        private const val APP_ASSETS_HOST = WebViewAssetLoader.DEFAULT_DOMAIN
        /**
         * Served by the /assets/ path handler above from the www folder inside the APK assets.
         */
        private const val START_URL = "https://$APP_ASSETS_HOST/assets/www/index.html"
    }
}

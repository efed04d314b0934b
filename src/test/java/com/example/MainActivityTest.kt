/*
 * Drives MainActivity under Robolectric as the host of a WebView page. It covers loading and
 * serving the bundled page, error and offline popups, renderer crashes, outside links, permission
 * prompts, bridge calls, page dialogs, file choosing, window.open, notification taps, back
 * handling and the lifecycle. Assertions read the activity's webView, its popup, the view model's
 * UI state and scripts, the JavaScript the activity evaluated, in order. The tests invoke the
 * platform callbacks themselves on the clients the activity installed, and use idle to let posted
 * work run.
 */
package com.example

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebView
import android.content.ComponentCallbacks2
import android.media.AudioManager
import android.net.ConnectivityManager
import android.app.job.JobScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val startUrl = "https://appassets.androidplatform.net/assets/www/index.html"

    @Before
    fun reset() {
        // A shared count of WebView creations that fail. Set to 1, the first creation fails and
        // the retry succeeds.
        TestWebView.failures = 0
        // A shared flag that resume sets and pause clears, reset so each test starts in the
        // background.
        SessionPrefs.isAppForeground = false
    }

    @After
    fun close() = closeActivities()

    /**
     * A host-lookup error whose description the activity puts into its LoadError popup.
     */
    private fun error(text: String) = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription(): CharSequence = text
    }

    private val crash = object : RenderProcessGoneDetail() {
        override fun didCrash() = true
        override fun rendererPriorityAtExit() = 0
    }

    /** A page dialog's answer: true confirmed, false cancelled, null not answered yet. */
    private class PageDialog {
        private var confirmed = false
        val result = JsResult { confirmed = it.result }
        /**
         * A confirm wins. Otherwise Robolectric's shadow tells a cancelled result apart from one
         * that is still waiting.
         */
        val answer get() = if (confirmed) true else if (shadowOf(result).wasCancelled()) false else null
    }

    /**
     * Returns the chrome client set on the current WebView, and fails if the activity has none.
     */
    private fun MainActivity.chrome(): WebChromeClient = webView!!.shadow.webChromeClient

    @Test
    fun launchLoadsBundledPageWithLoadingBarUntilItFinishes() {
        val activity = launch()
        val webView = activity.webView!!
        assertEquals(startUrl, webView.shadow.lastLoadedUrl)
        assertTrue(activity.viewModel.uiState.value.isPageLoading)
        assertNull(activity.popup)

        webView.shadow.webViewClient.onPageFinished(webView, startUrl)
        assertFalse(activity.viewModel.uiState.value.isPageLoading)
        // Finishing the page clears the loading state and tells the page that permissions may have
        // changed.
        assertTrue(activity.scripts.last().contains("window.onAndroidPermissionChanged()"))
    }

    @Test
    fun webViewThatCannotBeSetUpShowsLoadErrorAndCobaLagiCreatesItAgain() {
        // The failed creation leaves no WebView and shows LoadError without a loading bar. Coba
        // Lagi builds the WebView again and loads the page.
        TestWebView.failures = 1
        val activity = launch()
        assertNull(activity.webView)
        assertTrue(activity.popup is NativePopupState.LoadError)
        assertFalse(activity.viewModel.uiState.value.isPageLoading)

        clickPopupButton("Coba Lagi")
        assertEquals(startUrl, activity.webView!!.shadow.lastLoadedUrl)
        assertNull(activity.popup)
        assertTrue(activity.viewModel.uiState.value.isPageLoading)
    }

    @Test
    fun pageRequestsAreServedFromAssetsAndMainFrameErrorsShowPopups() {
        val activity = launch()
        val webView = activity.webView!!
        val client = webView.shadow.webViewClient
        // The start URL is answered from the app's assets, here the page with the view-landing
        // element. A request to another host gets null and is left to the network.
        val page = client.shouldInterceptRequest(webView, request(startUrl))!!
        assertTrue(page.data.bufferedReader().readText().contains("id=\"view-landing\""))
        assertNull(client.shouldInterceptRequest(webView, request("https://example.org/x.js")))

        // A failed sub-resource shows nothing. Only a main-frame error opens LoadError, carrying
        // the error's description.
        client.onReceivedError(webView, request("$startUrl/img.png", mainFrame = false), error("img"))
        assertNull(activity.popup)
        client.onReceivedError(webView, request(startUrl), error("net::ERR_FAILED"))
        assertEquals(NativePopupState.LoadError("net::ERR_FAILED"), activity.popup)
        assertFalse(activity.viewModel.uiState.value.isPageLoading)

        // Offline, the same kind of main-frame error gives NoInternet instead.
        setOnline(false)
        client.onReceivedError(webView, request(startUrl), error("net::ERR_INTERNET_DISCONNECTED"))
        assertEquals(NativePopupState.NoInternet, activity.popup)
    }

    @Test
    fun rendererCrashRebuildsWebViewAndASecondCrashWithinEightSecondsShowsLoadError() {
        val activity = launch()
        val first = activity.webView!!
        // The first crash is handled and returns true. After idle, the old WebView is destroyed
        // and a new one loads the start page, with the page not yet marked ready.
        assertTrue(first.shadow.webViewClient.onRenderProcessGone(first, crash))
        idle()
        val second = activity.webView!!
        assertNotSame(first, second)
        assertTrue(first.shadow.wasDestroyCalled())
        assertEquals(startUrl, second.shadow.lastLoadedUrl)
        assertFalse(activity.isWebAppReady)

        // A second crash right after the first stops rebuilding: there is no WebView and a
        // LoadError popup shows.
        second.shadow.webViewClient.onRenderProcessGone(second, crash)
        idle()
        assertNull(activity.webView)
        assertTrue(activity.popup is NativePopupState.LoadError)
    }

    @Test
    fun linksToOtherHostsOpenInAnotherApp() {
        val activity = launch()
        val webView = activity.webView!!
        val client = webView.shadow.webViewClient
        // Fragment links on the page and loads outside the main frame stay in the WebView. Only a
        // main-frame load of another host is overridden and handed out as ACTION_VIEW.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("$startUrl#order")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://maps.example.org/", mainFrame = false)))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://maps.example.org/")))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://maps.example.org/", opened.dataString)
    }

    @Test
    fun offlineAtStartShowsNoInternetUntilTheNetworkComesBack() {
        val activity = launch(online = false)
        assertEquals(NativePopupState.NoInternet, activity.popup)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Exactly one network callback is registered, and the test calls it by hand after changing
        // the network state.
        val callbacks = shadowOf(cm).networkCallbacks
        assertEquals(1, callbacks.size)

        setOnline(true)
        callbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        idle()
        // When the network returns, NoInternet closes and the page refreshes its location with
        // false. Losing the network opens the popup again.
        assertNull(activity.popup)
        assertTrue(activity.scripts.last().contains("window.refreshLocation(false)"))

        setOnline(false)
        callbacks.forEach { it.onLost(cm.activeNetwork!!) }
        idle()
        assertEquals(NativePopupState.NoInternet, activity.popup)
    }

    @Test
    fun noInternetButtonsRecheckAndOpenNetworkSettings() {
        val activity = launch(online = false)
        // On NoInternet, Buka Pengaturan opens the internet connectivity panel, and Muat Ulang
        // rechecks the network but keeps the popup while offline.
        clickPopupButton("Buka Pengaturan")
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, shadowOf(activity).nextStartedActivity.action)

        clickPopupButton("Muat Ulang")
        assertEquals(NativePopupState.NoInternet, activity.popup)
        // Only the button may find the network back here.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)!!).setNetworkCallbacksEnabled(false)
        setOnline(true)
        // Once online, Muat Ulang alone closes the popup and triggers the same location refresh as
        // the callback.
        clickPopupButton("Muat Ulang")
        assertNull(activity.popup)
        assertTrue(activity.scripts.last().contains("window.refreshLocation(false)"))
    }

    @Test
    fun startupAsksForMissingPermissionsAndTellsThePage() {
        // answerStartup false leaves the startup permission request open, so the test can inspect
        // and answer it.
        val activity = launch(answerStartup = false)
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet()
        assertEquals(
            setOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS),
            asked
        )
        // Granting tells the page about both location and notifications and records the location
        // permission in the UI state.
        answerPermissions(activity, granted = true)
        val scripts = activity.scripts
        assertTrue(scripts.any { it.contains("window.onAndroidLocationPermissionGranted()") })
        assertTrue(scripts.any { it.contains("window.onAndroidNotifPermissionResult(true)") })
        assertTrue(activity.viewModel.uiState.value.hasLocationPermission)

        // Nothing is missing at the next start, so nothing is asked.
        val again = launch(answerStartup = false)
        assertNull(shadowOf(again).lastRequestedPermission)
    }

    @Test
    fun bridgePermissionRequestsAnswerThePageAndARefusedLocationOffersSettings() {
        val activity = launch()
        // The mic request asks for RECORD_AUDIO alone, and the answer goes back through
        // onAndroidMicPermissionResult.
        activity.bridge.requestMicPermission()
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        answerPermissions(activity, granted = true)
        assertTrue(activity.scripts.any { it.contains("window.onAndroidMicPermissionResult(true)") })

        activity.bridge.requestNotificationPermission()
        answerPermissions(activity, granted = false)
        assertTrue(activity.scripts.any { it.contains("window.onAndroidNotifPermissionResult(false)") })

        activity.bridge.requestLocationPermission()
        // A refused location opens PermissionDenied. There, Buka Pengaturan opens this app's
        // details settings and closes the popup.
        answerPermissions(activity, granted = false)
        assertTrue(activity.popup is NativePopupState.PermissionDenied)
        clickPopupButton("Buka Pengaturan")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.example", settings.dataString)
        assertNull(activity.popup)
    }

    @Test
    fun bridgeVoiceCallKeepsScreenOnAndWebViewRunningAndReleasesAudioOnDestroy() {
        val controller = launchController()
        val activity = controller.get()
        val webView = activity.webView!!
        val audio = app.getSystemService(AudioManager::class.java)!!
        // An active call shows in the UI state, keeps the screen on and switches audio to
        // communication mode.
        activity.bridge.setVoiceCallActive(true)
        idle()
        assertTrue(activity.viewModel.uiState.value.isInVoiceCall)
        assertTrue(webView.keepScreenOn)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)

        // During a call, pausing does not pause the WebView, unlike the plain pause in the
        // lifecycle test. Destroying the activity restores normal audio mode.
        controller.pause()
        assertFalse(webView.shadow.wasOnPauseCalled())
        controller.stop().destroy()
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }

    @Test
    fun bridgeSessionStartsBackgroundPollingAndSignOutStopsIt() {
        val activity = launch()
        // The bridge takes the session as JSON, and its driverBalance seeds the known balance.
        // After the token is set, a periodic job is pending.
        activity.bridge.saveSession("""{"role":"driver","userId":"d1","userName":"Budi","isOnline":true,"activeOrderId":"","activeOrderStatus":"","driverBalance":25000}""")
        activity.bridge.setAuthToken("token-1", System.currentTimeMillis() + 3_600_000L)
        val session = SessionPrefs.getSession(app)
        assertTrue(session.isLoggedIn)
        assertEquals(25000L, SessionPrefs.getKnownDriverBalance(app, "d1"))
        assertEquals("token-1", SessionPrefs.getCachedAuthToken(app)!!.first)
        val jobs = app.getSystemService(JobScheduler::class.java)!!
        assertTrue(jobs.allPendingJobs.any { it.isPeriodic })

        // Sign-out clears the session and the token and cancels every job.
        activity.bridge.signOut()
        assertFalse(SessionPrefs.getSession(app).isLoggedIn)
        assertNull(SessionPrefs.getCachedAuthToken(app))
        assertTrue(jobs.allPendingJobs.isEmpty())
    }

    @Test
    fun pageAlertAndConfirmShowPopupsWhoseButtonsAnswerThePage() {
        val activity = launch()
        val alert = PageDialog()
        // Returning true means the activity takes over the alert and shows it as a WebAlert titled
        // Informasi, whose Mengerti button confirms the JsResult.
        assertTrue(activity.chrome().onJsAlert(activity.webView, startUrl, "Saldo kurang", alert.result))
        idle()
        assertEquals(NativePopupState.WebAlert("Informasi", "Saldo kurang", false), activity.popup)
        clickPopupButton("Mengerti")
        assertEquals(true, alert.answer)
        assertNull(activity.popup)

        val confirm = PageDialog()
        // For a confirm, Batal cancels the JsResult.
        activity.chrome().onJsConfirm(activity.webView, startUrl, "Batalkan order?", confirm.result)
        idle()
        clickPopupButton("Batal")
        assertEquals(false, confirm.answer)
    }

    @Test
    fun getUserMediaAndGeolocationPromptsAskForThePermissions() {
        val activity = launch()
        var granted: List<String>? = null
        val media = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse(startUrl)
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<out String>) { granted = resources.toList() }
            override fun deny() { granted = emptyList() }
        }
        // An audio-capture request asks for RECORD_AUDIO and, once granted, grants the same
        // resources back to the page.
        activity.chrome().onPermissionRequest(media)
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        answerPermissions(activity, granted = true)
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), granted)

        var allowed: Boolean? = null
        // A geolocation prompt asks for location permissions, fine location among them, and a
        // refusal answers with allow false.
        activity.chrome().onGeolocationPermissionsShowPrompt("https://appassets.androidplatform.net", GeolocationPermissions.Callback { _, allow, _ -> allowed = allow })
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        answerPermissions(activity, granted = false)
        assertEquals(false, allowed)
    }

    @Test
    fun fileChooserOpensPhotoPickerForImagesAndDocumentPickerOtherwise() {
        val activity = launch()
        fun params(type: String) = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(type)
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(type)
        }
        // An image type opens the system photo picker. Any other type uses the params' own intent
        // with its action and type, and true tells WebView that the chooser callback is taken.
        assertTrue(activity.chrome().onShowFileChooser(activity.webView, {}, params("image/*")))
        assertEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(activity).nextStartedActivityForResult.intent.action)
        assertTrue(activity.chrome().onShowFileChooser(activity.webView, {}, params("application/pdf")))
        val document = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, document.action)
        assertEquals("application/pdf", document.type)
    }

    @Test
    fun windowOpenHandsTheLinkToAnotherApp() {
        val activity = launch()
        val transport = activity.webView!!.WebViewTransport()
        val msg = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        // window.open gets a temporary WebView through the transport, and that WebView's first
        // link goes to another app as an intent with the same URL.
        assertTrue(activity.chrome().onCreateWindow(activity.webView, false, true, msg))
        val temp: WebView = transport.webView!!
        assertTrue(temp.shadow.webViewClient.shouldOverrideUrlLoading(temp, request("https://wa.example.org/chat")))
        assertEquals("https://wa.example.org/chat", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun notificationTapWaitsForThePageAndIsDeliveredOnce() {
        val tap = Intent(app, MainActivity::class.java)
            .putExtra(NotificationHelper.EXTRA_NOTIF_TAG, "chat-o1-m1")
            .putExtra(NotificationHelper.EXTRA_NOTIF_TITLE, "Pesan Baru")
            .putExtra(NotificationHelper.EXTRA_NOTIF_BODY, "Halo")
            .putExtra(NotificationHelper.EXTRA_NOTIF_TRX_ID, "o1")
        val controller = launchController(tap)
        val activity = controller.get()
        // Counts how often the tap has been passed to the page; it stays at zero until the page
        // reports ready.
        val delivered = { activity.scripts.count { it.contains("window.handleAndroidNotificationClick(") } }
        assertEquals(0, delivered())

        activity.bridge.notifyWebAppReady()
        // The tap is delivered with tag, title, body and trx id, then an empty string. A later
        // pause and resume does not deliver it again.
        assertTrue(activity.scripts.last().contains("""window.handleAndroidNotificationClick("chat-o1-m1", "Pesan Baru", "Halo", "o1", "")"""))
        controller.pause().resume()
        assertEquals(1, delivered())
    }

    @Test
    fun backAsksThePageThenHistoryThenFinishesOnTheLanding() {
        val activity = launch()
        val webView = activity.webView!!
        // Presses back, then feeds each answer to the callback of the last evaluated script, so
        // later answers reach scripts that earlier answers started.
        fun back(vararg answers: String) {
            activity.onBackPressedDispatcher.onBackPressed()
            answers.forEach { webView.shadow.lastEvaluatedJavascriptCallback.onReceiveValue(it) }
        }
        back("true")
        assertEquals(0, webView.shadow.goBackInvocations)

        webView.shadow.setCanGoBack(true)
        // The page declines and history exists, so the WebView goes back once.
        back("false")
        assertEquals(1, webView.shadow.goBackInvocations)

        webView.shadow.setCanGoBack(false)
        // With no history, a second script asks about the landing view, and true there finishes
        // the activity.
        back("false", "true")
        assertTrue(webView.shadow.lastEvaluatedJavascript.contains("view-landing"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun lifecyclePausesResumesAndDestroysTheWebView() {
        val controller = launchController()
        val activity = controller.get()
        val webView = activity.webView!!
        // Pausing clears the foreground flag, pauses the WebView and asks the page to persist its
        // state. Resuming reverses this and asks the page to recheck permissions.
        controller.pause()
        assertFalse(SessionPrefs.isAppForeground)
        assertTrue(webView.shadow.wasOnPauseCalled())
        assertTrue(activity.scripts.any { it.contains("window.persistFullAppState()") })

        controller.resume()
        assertTrue(SessionPrefs.isAppForeground)
        assertTrue(webView.shadow.wasOnResumeCalled())
        assertTrue(activity.scripts.last().contains("window.onAndroidPermissionChanged()"))

        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND)
        assertTrue(webView.shadow.wasClearCacheCalled())

        val pending = PageDialog()
        // A confirm still open at destroy is cancelled, and the WebView is destroyed and released.
        activity.chrome().onJsConfirm(webView, startUrl, "Keluar?", pending.result)
        controller.pause().stop().destroy()
        assertEquals(false, pending.answer)
        assertTrue(webView.shadow.wasDestroyCalled())
        assertNull(activity.webView)
    }
}

package com.example

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper for ms of fake time; Compose frames advance with it. */
fun idle(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun setOnline(online: Boolean) {
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    if (online) {
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/**
 * Launches MainActivity as the launcher does (created, started, resumed, visible), online unless
 * told otherwise; the startup permission request is refused unless told otherwise. Frames wait for idle() so that the loading bar's endless animation ends;
 * a new window (a popup) is attached on the idle after the one that showed it.
 */
fun launchController(intent: Intent? = null, online: Boolean = true, answerStartup: Boolean = true): ActivityController<MainActivity> {
    ShadowChoreographer.setPaused(true)
    setOnline(online)
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    launched += controller
    idle()
    // startupChecks waits 150 ms on a real-time delay before it asks for permissions.
    Thread.sleep(200)
    repeat(2) { idle() }
    // Android answers a second request at once with nothing while the first is open.
    if (answerStartup) answerPermissions(controller.get(), granted = false)
    return controller
}

private val launched = mutableListOf<ActivityController<MainActivity>>()

/**
 * Destroys the activities a test launched and runs what they left queued: Compose's main
 * dispatcher is shared by all tests and stalls if a frame it asked for is dropped.
 */
fun closeActivities() {
    launched.filter { !it.get().isDestroyed }.forEach { c -> runCatching { c.pause() }; runCatching { c.stop() }; c.destroy() }
    launched.clear()
    idle()
}

fun launch(intent: Intent? = null, online: Boolean = true, answerStartup: Boolean = true): MainActivity =
    launchController(intent, online, answerStartup).get()

val MainActivity.popup get() = viewModel.uiState.value.activePopup

val WebView.shadow: ShadowWebView get() = shadowOf(this)

val MainActivity.bridge get() = webView!!.shadow.getJavascriptInterface("AndroidBridge") as WebAppBridge

/** Every script that the activity sent to the page, once posted scripts have run. */
val MainActivity.scripts: List<String> get() { idle(); return Shadow.extract<TestWebView>(webView!!).scripts }

/** WebView shadow that keeps every script sent to the page and can fail to be set up. */
@Implements(WebView::class)
class TestWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }

    @Implementation
    override fun getSettings(): WebSettings {
        if (failures > 0) {
            failures--
            throw IllegalStateException("WebView belum siap")
        }
        return super.getSettings()
    }

    companion object {
        /** How many WebViews fail to be set up from now on. */
        var failures = 0
    }
}

/** Clicks the button labelled text in the popup that is showing, as a tap would. */
fun clickPopupButton(text: String) {
    idle()
    val root = findComposeRoot(ShadowDialog.getShownDialogs().last { it.isShowing }.window!!.decorView)!!
    fun find(n: SemanticsNode): SemanticsNode? =
        if (n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true) n
        else n.children.firstNotNullOfOrNull { find(it) }
    var node = find(root.semanticsOwner.unmergedRootSemanticsNode) ?: error("no '$text' in the popup")
    while (SemanticsActions.OnClick !in node.config) node = node.parent!!
    node.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

private fun findComposeRoot(v: View): ViewRootForTest? = v as? ViewRootForTest
    ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findComposeRoot(g.getChildAt(it)) } }

/** Answers the activity's last permission request, as the system dialog would. */
fun answerPermissions(activity: MainActivity, granted: Boolean) {
    val req = shadowOf(activity).lastRequestedPermission
    if (granted) shadowOf(app).grantPermissions(*req.requestedPermissions)
    val results = Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, req.requestedPermissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(req.requestedPermissions.size) { if (granted) 0 else -1 })
    ReflectionHelpers.callInstanceMethod<Unit>(
        activity, "dispatchRequestPermissionsResult",
        ClassParameter.from(Int::class.java, req.requestCode), ClassParameter.from(Intent::class.java, results)
    )
    idle()
}

fun signIn(context: Context, role: String, userId: String, token: String, activeOrderId: String = "") {
    SessionPrefs.saveSession(context, BackgroundSession(role = role, userId = userId, userName = "Uji", activeOrderId = activeOrderId))
    SessionPrefs.setCachedAuthToken(context, token, System.currentTimeMillis() + 3_600_000L)
}

/** Runs the main looper until cond holds, for work that other threads finish. */
fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        idle(10)
    }
}

/** A GET request as WebView hands it to its client. */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

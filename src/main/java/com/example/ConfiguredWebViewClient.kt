/*
 * Routes a MainActivity WebView's requests and failures. Requests to the asset loader's default
 * domain are served locally and stay inside the WebView, while other main-frame links go to
 * openExternalUri. Main-frame load errors clear the loading flag and show a popup. A renderer
 * crash destroys the old WebView and builds a new one, unless it comes within 8 seconds of the
 * previous crash, in which case the user is asked to reload. Finished pages also clear the loading
 * flag and notify the activity of permission state.
 */
package com.example

import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader

class ConfiguredWebViewClient(
    private val activity: MainActivity,
    private val assetLoader: WebViewAssetLoader,
) : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest?): WebResourceResponse? {
        val url = request?.url ?: return null
        // Other hosts return null, letting the WebView fetch them over the network itself.
        return if (url.host == WebViewAssetLoader.DEFAULT_DOMAIN) {
            assetLoader.shouldInterceptRequest(url)
        } else {
            null
        }
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        activity.runOnUiThread {
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            activity.isWebAppReady = false
            activity.webView?.let {
                // The dead WebView is detached and destroyed before any replacement is built, and
                // errors here are ignored.
                runCatching {
                    (it.parent as? ViewGroup)?.removeView(it)
                    it.destroy()
                }
            }
            val now = System.currentTimeMillis()
            // For example, crashes at 10,000 and 15,000 ms are 5,000 ms apart, so the second
            // counts as rapid and no new WebView is built.
            val rapidCrash = now - activity.lastRenderCrashMs < 8_000L
            activity.lastRenderCrashMs = now
            if (rapidCrash) {
                activity.webView = null
                activity.activeWebViewState = null
                activity.viewModel.setPageLoading(false)
                activity.viewModel.showPopup(
                    NativePopupState.LoadError(
                        "Memori perangkat penuh saat memuat tampilan. Tutup aplikasi lain lalu tekan Muat Ulang.",
                    ),
                )
                return@runOnUiThread
            }
            // A creation failure becomes null, which is stored and then reported as an error
            // popup.
            val recovered = runCatching { activity.createConfiguredWebView() }.getOrNull()
            activity.webView = recovered
            activity.activeWebViewState = recovered
            if (recovered == null) {
                activity.viewModel.setPageLoading(false)
                activity.viewModel.showPopup(
                    NativePopupState.LoadError(
                        "Memori perangkat penuh. Silakan muat ulang halaman aplikasi.",
                    ),
                )
            }
        }
        // Returning true tells WebView the crash was handled, so the app process is not killed
        // with the renderer.
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
        // Subframe navigations are never intercepted, and a null request also falls through to
        // false.
        if (request != null && !request.isForMainFrame) {
            return false
        }
        val url = request?.url ?: return false
        if (url.host == WebViewAssetLoader.DEFAULT_DOMAIN) {
            return false
        }
        activity.openExternalUri(url)
        return true
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        super.onReceivedError(view, request, error)
        // Subresource errors are ignored, so only a failed main page changes the UI.
        if (request?.isForMainFrame == true) {
            activity.viewModel.setPageLoading(false)
            // When offline it shows NoInternet; otherwise it shows the WebView's error text, or a
            // fallback message if that text is blank.
            if (!activity.isNetworkOnline()) {
                activity.viewModel.showPopup(NativePopupState.NoInternet)
            } else {
                activity.viewModel.showPopup(
                    NativePopupState.LoadError(
                        error?.description?.toString()?.takeIf { it.isNotBlank() }
                            ?: "Gagal memuat halaman aplikasi. Periksa koneksi internet Anda lalu coba lagi.",
                    ),
                )
            }
        }
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        activity.viewModel.setPageLoading(false)
        activity.notifyWebPermissionStateChanged()
    }
}

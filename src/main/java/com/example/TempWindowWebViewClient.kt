package com.example

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class TempWindowWebViewClient(
    private val tempWebView: WebView,
    private val activity: MainActivity,
) : WebViewClient() {
    // Opens the requested link outside the app, then disposes of the temporary window.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
        request?.url?.let { activity.openExternalUri(it) }
        // Destroy is posted so it runs after this callback returns rather than during its
        // dispatch.
        tempWebView.post { runCatching { tempWebView.destroy() } }
        return true
    }
}

/*
 * Launches MainActivity with the startup permission request left open, then prints the WebView's
 * last loaded URL, the WebView client's response to a GET for that URL, and the view model's
 * loading-bar and popup state. It then draws the window into a bitmap and saves it as PNG before
 * closing activities.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, not a test: `mvn -q test -Dtest=StartApp` launches MainActivity as the launcher
 * does, prints what the screen holds and saves the window as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val activity = launch(answerStartup = false)
        val webView = activity.webView
        val state = activity.viewModel.uiState.value
        println("Screen of ${activity.getString(R.string.app_name)}:")
        val url = webView?.shadow?.lastLoadedUrl
        println("  WebView: ${url ?: "none"}")
        if (webView != null && url != null) {
            // A null response means the client lets WebView load the URL itself, so both printed
            // fields read null.
            val page = webView.shadow.webViewClient.shouldInterceptRequest(webView, request(url))
            println("  bundled page served locally: ${page?.mimeType}, ${page?.data?.readBytes()?.size} bytes")
        }
        println("  loading bar: ${if (state.isPageLoading) "shown" else "hidden"}")
        println("  popup: ${state.activePopup ?: "none"}")
        val decor = activity.window.decorView
        // createBitmap throws if the decor view measured zero width or height.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  window saved to target/screen.png (${decor.width}x${decor.height}); Robolectric draws no WebView content")
        closeActivities()
    }
}

/*
 * Turns SVG markup into PNG bytes by rendering it in a WebView page loaded from app assets.
 * toImage serializes callers with a mutex, loads the page at most once on the main thread, then
 * passes the SVG to the page's showSvg function. The page answers through the JsResultReceiver
 * bridge, which resumes the waiting coroutine. Any failure or timeout makes every later call
 * return null.
 */
package io.vallavo.engine.render

import android.content.Context
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import io.vallavo.core.utils.Log2
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class SvgRasterizer(context: Context) {

    private val webView = WebView(context)

    private val mutex = Mutex()

    private var pageLoaded = false
    private var initFailed = false

    private var pendingResult: CancellableContinuation<ByteArray>? = null
    init {
        webView.settings.javaScriptEnabled = true

        // Exposed to page scripts under the name Android, through which the page calls onImage.
        webView.addJavascriptInterface(JsResultReceiver(), "Android")
    }

    // Receives the rendered PNG from the page as a data URL
    inner class JsResultReceiver {
        @JavascriptInterface
        fun onImage(dataUrl: String) {
            System.out.println("Message: $dataUrl")
            // Cleared before resuming, so a repeated or late callback from the page has nothing to
            // resume.
            val continuation = pendingResult
            pendingResult = null
            // Any result that is not a PNG data URL fails the waiting call.
            if (dataUrl.startsWith("data:image/png;base64,")) {
                val dataBase64 = dataUrl.substring("data:image/png;base64,".length)
                val png = Base64.decode(dataBase64, Base64.NO_WRAP)
                continuation?.resume(png)
            } else {
                continuation?.resumeWithException(RuntimeException())
            }
        }
    }

    private suspend fun initWebView() {
        if (pageLoaded) return
        withTimeout(10000) {
            webView.loadUrl("file:///android_asset/svgcanvas.html")
            suspendCancellableCoroutine<Unit> {
                webView.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        Log.i(TAG, "svg canvas page finished")
                        pageLoaded = true
                        // The isActive check prevents resuming again after a timeout cancelled the
                        // wait or the page finished again.
                        if (it.isActive) it.resume(Unit)
                    }
                }
            }
        }
    }

    suspend fun toImage(svg: String, width: Int, height: Int): ByteArray? {
        if (initFailed) {
            Log.w(TAG, "Webview initialization failed")
            return null
        }
        mutex.withLock {
            return try {
                // WebView methods must run on the main thread.
                withContext(Dispatchers.Main) {
                    initWebView()
                    // Rendering has its own 10-second limit; if the page never calls onImage, this
                    // call fails.
                    withTimeout(10000) {
                        suspendCancellableCoroutine<ByteArray> { continuation ->
                            pendingResult = continuation
                            // Base64 keeps quotes and newlines in the markup from breaking the
                            // single-quoted script string.
                            val svgInBase64 = Base64.encodeToString(svg.toByteArray(), Base64.NO_WRAP)
                            webView.evaluateJavascript("showSvg('$svgInBase64', $width, $height)",
                                null
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load SVG on webview", e)
                Log2.logMessage("Failed to load SVG on webview")
                Log2.logError(e)
                // Set by any exception, including timeouts, so this instance stops rendering for
                // good.
                initFailed = true
                null
            }
        }
    }

    companion object {
        private const val TAG = "q"
    }

}

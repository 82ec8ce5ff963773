/*
 * Opens a stream to a URL over HTTP with 5-second connect and read timeouts. When the connection
 * fails it returns null and reports the error to Logcat and Crashlytics.
 */
package app.ui

import android.util.Log
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

internal object NetworkHelper {
  private const val TAG = "h"

  fun openStream(url: String): InputStream? =
      URL(url).openConnection().run {
        this as HttpURLConnection
        connectTimeout = 5000
        readTimeout = 5000

        try {
          // Reading inputStream performs the connection, so network errors surface here. The
          // caller owns the returned stream and must close it.
          return@run inputStream
        } catch (e: Exception) {
          Log.e(TAG, "getRemoteResource error=${e.message}", e)
          CrashlyticsLogger.onError(e)
          return@run null
        }
      }
}

/*
 * Routes the engine's Logger output to Logcat under one fixed tag, so engine messages from all
 * four levels can be filtered together.
 */
package app.ui

import android.util.Log
import io.vallavo.core.utils.Logger

internal object PpEngineLogger : Logger.Listener {
  private const val TAG = "PPEngine"

  override fun info(message: String?) {
    // A null message is logged as an empty line, here and in debug.
    Log.d(TAG, message ?: "")
  }

  override fun error(message: String?, e: Exception?) {
    Log.w(TAG, message, e)
  }

  override fun warn(message: String?, e: Exception?) {
    Log.e(TAG, message, e)
  }

  override fun debug(message: String?) {
    Log.i(TAG, message ?: "")
  }
}

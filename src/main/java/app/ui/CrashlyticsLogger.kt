/*
 * Forwards Log2 output to Crashlytics, where messages become log lines and throwables are recorded
 * as non-fatal exceptions.
 */
package app.ui

import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.vallavo.core.utils.Log2

internal object CrashlyticsLogger : Log2.Listener {
  override fun onMessage(message: String) {
    FirebaseCrashlytics.getInstance().log(message)
  }

  override fun onError(t: Throwable) {
    FirebaseCrashlytics.getInstance().recordException(t)
  }
}

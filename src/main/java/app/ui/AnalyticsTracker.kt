/*
 * Sends analytics events through the analytics instance held by AppContainer. Plain string maps
 * are turned into the parameter bundle the logging call takes, and screen views get a fixed event
 * name with screen name and class parameters.
 */
package app.ui

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import io.vallavo.companion.app.AppContainer

internal object AnalyticsTracker {
  fun logEvent(
    eventName: String,
    params: Map<String, String>? = null
  ) {
    // A null map sends the event with no bundle, while an empty map still builds and sends an
    // empty bundle.
    if (params == null) {
      AppContainer.instance.analytics.logEvent(eventName, null)
    } else {
      AppContainer.instance.analytics.logEvent(eventName, ParametersBuilder().apply {
        for (entry in params) {
          param(entry.key, entry.value)
        }
      }.bundle)
    }
  }

  fun logScreenView(screenName: String, className: String) {
    AppContainer.instance.analytics.logEvent(
      "screen_view", ParametersBuilder().apply {
        param(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
        param(FirebaseAnalytics.Param.SCREEN_CLASS, className)
      }.bundle
    )
  }
}

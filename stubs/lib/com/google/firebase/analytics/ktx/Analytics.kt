// Stand-in for firebase-analytics-ktx (not served): the Firebase.analytics extension and the
// ParametersBuilder that builds an event's parameter Bundle.
package com.google.firebase.analytics.ktx

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.getInstance()

class ParametersBuilder {
    val bundle = Bundle()

    // Real builder also takes Long and Double values.
    fun param(key: String, value: String) {
        bundle.putString(key, value)
    }
}

// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which is not served.
// Only the members the app calls: each event goes to the Android log, with its parameters.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    /**
     * Only logs the event; real Firebase Analytics queues it for upload.
     */
    fun logEvent(name: String, params: Bundle?) {
        Log.i(TAG, if (params == null) name else "$name ${params.keySet().associateWith { params.get(it) }}")
    }

    object Param {
        const val SCREEN_NAME = "screen_name"
        const val SCREEN_CLASS = "screen_class"
    }

    companion object {
        private const val TAG = "Analytics"
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(): FirebaseAnalytics = instance
    }
}

// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which is not served.
// It has only the members the app calls, plus the real API's setDefaultsAsync for putting values
// in: nothing is fetched, and getString returns the value set for the key ("" when none).
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {
    private val values = mutableMapOf<String, Any>()

    /**
     * Fetches nothing, always true; real one reports whether fetched values got activated.
     */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(true)

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void?> {
        values.putAll(defaults)
        return Tasks.forResult(null)
    }

    fun getString(key: String): String = values[key]?.toString() ?: ""

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}

/*
 * Sets up the engine flag and the preferences before the normal application start-up in VallaVoApp
 * runs.
 */
package io.vallavo.companion.app

import androidx.preference.PreferenceManager
import io.vallavo.engine.VallaVoEngine
import standin.freePort

/**
 * Test-only Application: starts the app as if the engine's licence check had passed;
 * nothing here makes or checks a key. Each test's app listens for the USB
 * studio on a free port (pref usbPort), so apps of earlier tests or other runs do not collide on 9981.
 */
class TestVallaVoApp : VallaVoApp() {
    override fun onCreate() {
        // VallaVoEngine is passed as the receiver because it is a Kotlin object. Reflection
        // reaches its private configured field.
        VallaVoEngine::class.java.getDeclaredField("configured").apply {
            isAccessible = true
            setBoolean(VallaVoEngine, true)
        }
        // The port is written before super.onCreate, so start-up code already reads the new value.
        // apply() updates the in-memory preferences at once.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("usbPort", freePort().toString()).apply()
        super.onCreate()
    }
}

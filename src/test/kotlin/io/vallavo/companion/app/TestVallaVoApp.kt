package io.vallavo.companion.app

import io.vallavo.engine.VallaVoEngine

/**
 * Test-only Application: starts the app as if the engine's licence check had passed (PLAN.md,
 * "The licence check"); nothing here makes or checks a key.
 */
class TestVallaVoApp : VallaVoApp() {
    override fun onCreate() {
        VallaVoEngine::class.java.getDeclaredField("configured").apply {
            isAccessible = true
            setBoolean(VallaVoEngine, true)
        }
        super.onCreate()
    }
}

/*
 * Splits a debug QR payload after the prefix into semicolon-separated key=value pairs and writes
 * each to AppSettings, logging it first.
 */
package io.vallavo.companion.app

import android.util.Log
import app.pie.AppSettings

/**
 * Debug commands scanned as QR codes: `vallavo-debug:key=value[;key=value...]` stores each pair
 * as a string preference.
 */
class DebugCommandHandler(private val config: AppSettings) {
    fun isDebugCommand(qr: String): Boolean = qr.startsWith(PREFIX)

    fun execute(qr: String) {
        for (pair in qr.removePrefix(PREFIX).split(';')) {
            val at = pair.indexOf('=')
            // Skips pairs without '=' or with an empty key; the value may be empty or contain '=',
            // so a=b=c stores b=c under a.
            if (at <= 0) continue
            val key = pair.substring(0, at)
            val value = pair.substring(at + 1)
            Log.i(TAG, "Debug command: $key=$value")
            config.setPreference(key, value)
        }
    }

    companion object {
        private const val TAG = "DebugCommandHandler"
        private const val PREFIX = "vallavo-debug:"
    }
}

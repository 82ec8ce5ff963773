/*
 * Adapts an Android Handler to Executor, so each command runs later on the handler's looper
 * thread.
 */
package io.vallavo.engine.util

import android.os.Handler
import java.util.concurrent.Executor

/**
 * Runs commands on the handler's thread.
 */
class HandlerExecutor(private val handler: Handler) : Executor {
    override fun execute(command: Runnable) {
        handler.post(command)
    }
}

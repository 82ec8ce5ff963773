/*
 * Wraps a CountDownLatch with a count of one, so every await after the first signal returns at
 * once and later signals change nothing.
 */
package io.vallavo.engine.util

import java.util.concurrent.CountDownLatch

/**
 * A one-shot latch: await blocks until signal has been called once.
 */
class Gate {
    private val latch = CountDownLatch(1)

    fun signal() {
        latch.countDown()
    }

    @Throws(InterruptedException::class)
    fun await() {
        latch.await()
    }

    companion object {
        /** An already-signalled gate, for work that needs no waiting. */
        val instance = Gate().apply { signal() }
    }
}

/*
 * Turns change notifications into batched work. register puts a PendingAction on the target that
 * records the pair, and forEachPending later hands the recorded pairs out in the order they were
 * first queued.
 */
package app.engine.core.event

import app.binding.ChangeObservable
import app.binding.PendingAction

/**
 * Queues registered (trigger, target) pairs whose target reported a change, until the next
 * forEachPending. A pair is queued once however often its target changes in between.
 */
class EventQueue<T> {
    private val pending = LinkedHashSet<Pair<T, ChangeObservable>>()

    fun register(trigger: T, target: ChangeObservable) {
        val entry = Pair(trigger, target)
        // Each call adds a new action, but equal Pairs collapse in the set, so registering a pair
        // twice still queues it once.
        target.listeners.add(object : PendingAction {
            override fun execute() {
                pending.add(entry)
            }
        })
    }

    /** Hands each queued pair to fn and empties the queue; pairs queued by fn wait for the next call. */
    fun forEachPending(fn: (T, ChangeObservable) -> Unit) {
        if (pending.isEmpty()) return
        val batch = pending.toList()
        pending.clear()
        for ((trigger, target) in batch) fn(trigger, target)
    }
}

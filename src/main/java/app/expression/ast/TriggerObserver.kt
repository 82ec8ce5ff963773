/*
 * Tracks the timing events of one trigger and acts as the error and response scope for its
 * conditions and responses. Each event is a TimingStats with a fresh IdGenerator id, is sent to
 * the notifier's listener and is kept as currentEvent. For a repeatable trigger, later times
 * inside the merge window extend that event instead of firing a new one. Events are created only
 * when errorNotifier.observer is non-null, and reported errors go straight to the notifier without
 * tagging.
 */
package app.expression.ast

import app.scene.player.TimingStats

class TriggerObserver constructor(
    private val parentObserver: SceneContext,
    override val namespace: String,
    private val triggerId: String,
    private val repeatable: Boolean
) : ResponseScope, ErrorObserver {

    var handled: Boolean = false
    var currentEvent: TimingStats? = null

    // Events closer than 50 time units to the last one are merged into it
    private fun isRecent(time: Int): Boolean {
        return (currentEvent?.lastValue?.let { last ->
            time - last < 50
        } ?: false)
    }

    private fun dispatchEvent(start: Int, end: Int) {
        errorNotifier.observer?.let {
            val event = createEvent(start, end)
            currentEvent = event
            it.onEvent(event)
        }
    }

    /**
     * Every caller passes the same time for start and end, so each new event has avg 0 and a
     * single sample.
     */
    private fun createEvent(start: Int, end: Int): TimingStats {
        return TimingStats(
            startValue = IdGenerator.next(),
            initialCount = 0,
            initialValue = start,
            maxValue = end,
            sceneId = parentObserver.sceneId,
            namespace = namespace,
            targetType = "TRIGGER",
            targetId = triggerId,
            sampleCount = 1,
            avg = end - start,
            value = null
        )
    }

    /**
     * True only when an event is open and has been extended at least once, so its sampleCount is
     * above 1.
     */
    fun hasMultipleEntries(): Boolean = currentEvent?.sampleCount?.compareTo(1)?.let { it > 0 }
        ?: false

    /**
     * Starts an event only when none is open; endEvent must clear it before another beginEvent can
     * start a new one.
     */
    fun beginEvent(time: Int) {
        if (currentEvent == null) {
            dispatchEvent(time, time)
        }
    }

    /**
     * Sets the close time on the open event, then drops it, so the next extendOrFire sees no
     * recent event.
     */
    fun endEvent(time: Int) {
        currentEvent?.maxValue = time
        currentEvent = null
    }

    fun fireEvent(time: Int) {
        dispatchEvent(time, time)
    }

    /**
     * Example: a repeatable trigger whose event was last at 100 gets time 140, which adds a sample
     * and moves maxValue to 140; time 160, or any time on a non-repeatable trigger, fires a new
     * event instead.
     */
    fun extendOrFire(time: Int) {
        if (repeatable && isRecent(time)) {
            currentEvent?.let { event ->
                event.lastValue = time
                event.maxValue = time
                event.sampleCount = event.sampleCount + 1
            }
        } else {
            dispatchEvent(time, time)
        }
    }

    /**
     * Long.toInt keeps the low 32 bits, so times beyond the Int range wrap around.
     */
    fun extendOrFireAt(time: Long) = extendOrFire(time.toInt())

    fun createCondition(conditionId: String): ConditionObserver = ConditionObserver(this, conditionId)

    override fun getTracker(responseId: String): ResponseTracker = ResponseTracker(this, responseId)

    override val errorNotifier: ErrorNotifier get() = parentObserver.parentObserver

    override val scene: SceneContext get() = parentObserver

    override val state: TriggerObserver get() = this

    override fun reportError(error: ExpressionError) = errorNotifier.notifyError(error)
}

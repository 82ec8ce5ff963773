package app.gesture

import app.expression.ast.TriggerObserver
import app.input.touch.TouchTracker
import app.interaction.effect.ResponseList
import app.layer.Layer
import app.model.enums.PointerGesture
import app.model.enums.TriggerType
import app.trigger.VariableMessage

/**
 * Fires finish after durationMs when exactly fingerCount pointers go down and no other down or up
 * follows. A timer message is posted through the handler, and its tick fires only if the state is
 * still PRESSING. Moves are ignored. Once fired or canceled, the recognizer waits for all pointers
 * to lift before it can start again.
 */
class LongPressRecognizer internal constructor(ctx: TriggerObserver, layer: Layer, responses: ResponseList) : GestureBase(TriggerType.LONG_PRESS, ctx, layer, responses) {
    /**
     * PRESSING means a timer is pending. FIRED and CANCELED wait for every pointer to lift.
     */
    private enum class State {
        NONE, PRESSING, FIRED, CANCELED
    }

    override val descriptor: PointerGesture
        get() = PointerGesture.LONG_PRESS
    /**
     * Compared for exact equality with the pointer count on down and up events.
     */
    var fingerCount: Int = 0
    /**
     * The delay, in milliseconds, before the posted timer ticks.
     */
    var durationMs: Int = 500

    private var state2: LongPressRecognizer.State = LongPressRecognizer.State.NONE

    override fun reset() {
        // A timer still posted does nothing when it ticks, because the state is no longer
        // PRESSING.
        this.state2 = LongPressRecognizer.State.NONE
    }

    override fun handle(event: TouchTracker) {
        when (event.phase) {
            TouchTracker.Phase.DOWN, TouchTracker.Phase.UP ->
                this.updateState(event)

            else -> {}
        }
    }

    /**
     * From NONE, a down or up with exactly fingerCount pointers starts the timer, and more pointers
     * cancel. Any further down or up while PRESSING stops the timer. FIRED and CANCELED return to
     * NONE only once no pointers remain.
     */
    private fun updateState(event: TouchTracker) {
        if (this.state2 === LongPressRecognizer.State.NONE) {
            if (event.pointerCount == this.fingerCount) {
                this.state2 = LongPressRecognizer.State.PRESSING
                startTimer(event.timestamp)
            } else if (event.pointerCount > this.fingerCount)
                this.state2 = LongPressRecognizer.State.CANCELED
        } else if (this.state2 === LongPressRecognizer.State.PRESSING) {
            cancelTimer()
            this.state2 = if (event.pointerCount != 0)
                LongPressRecognizer.State.CANCELED
            else
                LongPressRecognizer.State.NONE
        } else {
            if (event.pointerCount == 0) this.state2 = LongPressRecognizer.State.NONE
        }
    }

    private fun startTimer(timestamp: Long) {
        // With no handler, nothing is posted, and the state stays PRESSING until the next down or
        // up.
        getHandler()?.post(this.timer, null, this.durationMs.toLong())
    }

    private fun cancelTimer() {
        getHandler()?.cancelMessage(this.timer)
    }

    /**
     * With fingerCount 1 and one finger held for 500 ms, the tick finds PRESSING, moves to FIRED
     * and finishes. Lifting earlier cancels the timer and returns to NONE.
     */
    private val timer: VariableMessage = object : VariableMessage(null, null, false) {
        override
        fun onTick(timestamp: Long) {
            // This check stops a tick that arrives after a cancel or reset from firing.
            if (this@LongPressRecognizer.state2 === LongPressRecognizer.State.PRESSING) {
                this@LongPressRecognizer.state2 = LongPressRecognizer.State.FIRED
                this@LongPressRecognizer.finish(timestamp)
            }
        }
    }
}

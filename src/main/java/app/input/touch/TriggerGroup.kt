/*
 * Coordinates a set of layer triggers for one touch session. Each touch event goes to every
 * trigger not yet done, and the triggers report back through onActivated, onEnded and
 * onTriggerReleased. Activating one trigger resets the others it matches and marks them done. Once
 * every trigger is done, whether by its own release, by being ready when the last pointer lifts,
 * or by cancellation, the listener gets onReleased with the timestamp and whether anything fired.
 */
package app.input.touch

import app.layer.Layer
import app.trigger2.LayerTrigger
import io.vallavo.core.utils.Logger

class TriggerGroup(
    triggers: List<LayerTrigger>,
    private val listener: TriggerListener,
) {
    interface TriggerListener {
        fun onReleased(timestamp: Long, fired: Boolean)
    }

    /**
     * Holds one state per trigger, in constructor order. Triggers marked done stop receiving touch
     * events.
     */
    private val states = mutableListOf<TriggerState>()
    private var fired = false

    init {
        for (trg in triggers) {
            states.add(TriggerState(trg))
            // Each trigger is given this group through setSession before any event arrives.
            trg.setSession(this)
        }
    }

    fun containsLayer(layer: Layer): Boolean =
        states.any { it.trigger.layer === layer }

    fun markFired() {
        fired = true
    }

    fun onTouchEvent(tracker: TouchTracker) {
        for (state in states) {
            if (!state.done) {
                state.trigger.handle(tracker)
            }
        }
        // 모든 포인터를 뗀 시점에 Ready 상태인 트리거를 완료로 처리
        if (tracker.phase == TouchTracker.Phase.UP &&
            tracker.pointerCount == 0
        ) {
            for (state in states) {
                if (!state.done && state.trigger.isReady()) {
                    state.done = true
                }
            }
            // With an empty trigger list allDone is true, so every final lift reports at once.
            if (allDone()) {
                listener.onReleased(tracker.timestamp, fired)
            }
        }
    }

    fun onActivated(trigger: LayerTrigger) {
        val layer = trigger.layer
        Logger.debug(
            "Touch trigger activated. type=${trigger.type}, layer=${layer.name}"
        )
        cancelOthers(trigger)
        // fired becomes true here, in onEnded and in markFired, and nothing in this class sets it
        // back to false.
        fired = true
    }

    fun onTriggerReleased(trigger: LayerTrigger, timestamp: Long) {
        for (state in states) {
            if (state.trigger === trigger && !state.done) {
                state.done = true
                // The listener is told only on the call that completes the last remaining state.
                if (allDone()) {
                    listener.onReleased(timestamp, fired)
                }
            }
        }
    }

    fun onEnded(trigger: LayerTrigger) {
        val layer = trigger.layer
        Logger.debug(
            "Touch trigger ended. type=${trigger.type}, layer=${layer.name}"
        )
        fired = true
    }

    private fun cancelOthers(activated: LayerTrigger) {
        for (state in states) {
            val other = state.trigger
            // LayerTrigger.matches decides which triggers conflict, and the activated trigger
            // itself is never canceled.
            if (other !== activated && activated.matches(other)) {
                val otherLayer = other.layer
                Logger.debug(
                    "Touch trigger canceled. type=${other.type}, layer=${otherLayer.name}, " +
                    "by=${activated.type}"
                )
                other.reset()
                state.done = true
            }
        }
    }

    private fun allDone(): Boolean = states.all { it.done }

    private class TriggerState(val trigger: LayerTrigger) {
        var done = false
    }
}

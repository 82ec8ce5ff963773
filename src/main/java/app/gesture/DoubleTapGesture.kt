/*
 * Turns single taps reported by a TapDetector into a double-tap trigger. Each detected tap either
 * completes the gesture, if it follows a first tap within timeoutMs, or becomes the first tap and
 * schedules a CancelTask on the engine's scheduler. If no second tap arrives in time, that task
 * reports the trigger as released to the session. handle feeds every touch event to the detector
 * and reports a release itself only when no second tap is being waited for. setContext must run
 * first, because the touch slop and the scheduler both come from the engine context.
 */
package app.gesture

import app.expression.ast.TriggerObserver
import app.input.touch.TouchTracker
import app.input.touch.TriggerGroup
import app.interaction.effect.ResponseList
import app.layer.Layer
import app.model.enums.PointerGesture
import app.model.enums.TriggerType
import app.scene.player.EngineHandle
import app.trigger.Message2
import app.trigger.VariableMessage
import io.vallavo.core.utils.DeviceUtils

class DoubleTapGesture(ctx: TriggerObserver?, layer: Layer, responses: ResponseList) :
    GestureBase(TriggerType.DOUBLE_TAP, ctx, layer, responses) {
    /**
     * Holds 1 after a first tap and 0 after a completed double tap; together with lastTapTime it
     * decides whether the next tap finishes the gesture.
     */
    private var tapCount = 0
    private var lastTapTime: Long = 0
    private var pendingTask: Message2? = null
    /**
     * Serves both as the largest gap allowed between the two taps and as the delay before
     * CancelTask runs.
     */
    private val timeoutMs = 300

    private val detector = TapDetector(TapDetectorListener())

    init {
        setActive(false)
    }

    fun setFingerCount(value: Int) {
        detector.setFingerCount(value)
    }

    override fun setContext(context: EngineHandle) {
        super.setContext(context)
        detector.setTouchSlop(context.engineContext.touchSlop)
    }

    /**
     * Cancelling the pending task keeps a CancelTask left over from before the reset from
     * reporting a release afterwards.
     */
    public override fun reset() {
        detector.reset()
        if (pendingTask != null) {
            getHandler()?.cancelDeferred(pendingTask!!)
            pendingTask = null
        }
    }

    override fun handle(event: TouchTracker) {
        detector.dispatch(event)
        // While a second tap is awaited, the release is left to CancelTask, so the session gets
        // one release report, not one per lifted finger.
        if (event.isReleased && pendingTask == null) {
            currentSession?.onTriggerReleased(this, event.timestamp)
        }
    }

    private inner class TapDetectorListener : TapDetector.Listener {
        override fun onFire(timestamp: Long) {
            val now = DeviceUtils.getTimeMillis()
            // A second tap within the timeout completes the gesture; otherwise wait for it
            if (tapCount == 1 && (now - lastTapTime <= timeoutMs)) {
                // Example: a first tap at 1000 ms and a second at 1250 ms gives 250 ≤ 300, so the
                // gesture finishes here. A second tap at 1350 ms gives 350, so it is taken as a
                // new first tap instead. The pending cancel is dropped so a finished gesture is
                // not also reported released.
                if (pendingTask != null) {
                    getHandler()?.cancelDeferred(pendingTask!!)
                    pendingTask = null
                }
                finish(timestamp)
                tapCount = 0
            } else {
                tapCount = 1
                lastTapTime = now

                // The session is captured now, so CancelTask reports to the group that was current
                // at the first tap even if currentSession changes later.
                val group = currentSession
                val task = CancelTask(group, this@DoubleTapGesture)
                this@DoubleTapGesture.pendingTask = task
                getHandler()?.postDeferred(task, timeoutMs)
            }
        }

        override fun onCancel(timestamp: Long) {
            currentSession?.onTriggerReleased(this@DoubleTapGesture, timestamp)
        }

        internal inner class CancelTask(
            private val session: TriggerGroup?,
            private val trigger: DoubleTapGesture
        ) : VariableMessage(null, null, false) {
            /**
             * Runs only if no second tap cancelled it within timeoutMs. It releases the trigger
             * and clears pendingTask, so the next release in handle is reported directly again.
             */
            override fun onTick(timestamp: Long) {
                println("Cancel working!")
                session?.onTriggerReleased(trigger, timestamp)
                trigger.pendingTask = null
            }
        }
    }

    override val descriptor: PointerGesture
        get() = PointerGesture.TAP
}

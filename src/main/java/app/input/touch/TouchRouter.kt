/*
 * Routes each gesture's touch events to the triggers hit at its DOWN point and mirrors position,
 * velocity and pointer count into timeline variables. The first DOWN hit-tests the scene for
 * available, non-occluded layer triggers and opens a TriggerGroup, and every event then goes to
 * that group. Release or cancel closes the session, processes the touch and posts an idle tick
 * that zeroes velocities.
 */
package app.input.touch

import app.layer.Layer
import app.trigger.VariableMessage
import app.trigger2.LayerTrigger
import io.vallavo.core.model.Scene
import io.vallavo.core.utils.Logger
import kotlin.math.sqrt

class TouchRouter(
    private val scene: Scene,
    private var isEnabled: Boolean
) : TriggerGroup.TriggerListener {

    private val observers: MutableList<TouchObserver> = mutableListOf()
    private var triggerGroup: TriggerGroup? = null
    /**
     * Posted to the scene ticker with zero delay when a gesture ends; its tick zeroes the three
     * velocity variables but leaves position and pointer count.
     */
    private val idleTimer: VariableMessage = object : VariableMessage(null, null, false) {
        override fun onTick(timestamp: Long) {
            resetTransform()
        }
    }

    fun onTouch(touch: TouchTracker) {
        if(touch.phase == TouchTracker.Phase.DOWN) {
            // A further DOWN while a session is open keeps the existing targets.
            if(triggerGroup == null) {
                triggerGroup = TriggerGroup(collectTouchTargets(touch), this)
            }
        }

        updateTransform(touch)

        // Observers see the group before it handles the release, so KeyboardHeightController can
        // inspect and mark the still-open session.
        if(touch.isReleased) {
            triggerGroup?.let {
                for(observer in observers) {
                    observer.observe(it, touch)
                }
            }

        }

        triggerGroup?.onTouchEvent(touch)

        if(touch.isReleased || touch.isCanceled) {
            triggerGroup = null

            touch.process()

            scene.ticker.post(idleTimer, null, 0L)
        }
    }

    fun addObserver(observer: TouchObserver) {
        observers.add(observer)
    }

    private fun collectTouchTargets(touch: TouchTracker): List<LayerTrigger> {
        val targets = mutableListOf<LayerTrigger>()
        val hitLayers: MutableList<Layer> = mutableListOf<Layer>()

        // Requires a non-null centroid on DOWN; a scene without a root layer yields no targets.
        scene.rootLayer?.hitTestChildren(touch.centroid!!, hitLayers)

        for (layer: Layer in hitLayers) {
            for (touchTrigger in layer.touchTriggers) {
                if (touchTrigger.isOccluded(targets)) {
                    continue
                }

                if (!touchTrigger.isAvailable()) {
                    continue
                }

                targets.add(touchTrigger)
                Logger.info("Touch target added: ${touchTrigger.type} ${touchTrigger.layer?.name}")
            }
        }

        return targets
    }

    private fun updateTransform(touch: TouchTracker) {
        val timeline = scene.timeline ?:
            return

        touch.centroid?.let {
            timeline.touchX.setValue(it.x.toFloat())
            timeline.touchY.setValue(it.y.toFloat())
        }

        val point = touch.velocity
        timeline.touchVelocityX.setValue(point.x.toFloat())
        timeline.touchVelocityY.setValue(point.y.toFloat())
        // Speed is the Euclidean length of the velocity, for example (3, 4) gives 5.
        timeline.touchVelocity.setValue(sqrt(point.x * point.x + point.y * point.y).toFloat())
        timeline.touchPointerCount.setValue(touch.pointerCount.toFloat())
    }

    private fun resetTransform() {
        scene.timeline?.let {
            it.touchVelocityX.setValue(0f)
            it.touchVelocityY.setValue(0f)
            it.touchVelocity.setValue(0f)
        }
    }

    /**
     * Enabled triggers are never occluded. A disabled trigger is occluded when a target collected
     * earlier on a different layer has a compatible descriptor, so hit order decides which one is
     * kept.
     */
    private fun LayerTrigger.isOccluded(projection: List<LayerTrigger>): Boolean {
        if (this.isEnabled()) {
            return false
        }

        for (other in projection) {
            if (other != this && other.layer != layer) {
                if (other.descriptor.isCompatibleWith(descriptor)) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Only affects onReleased; touches are still routed when disabled.
     */
    public fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    /**
     * Updates the scene's highlight at the release time only when the release wasn't selected and
     * routing is enabled.
     */
    override fun onReleased(timestamp: Long, selected: Boolean) {
        if(!selected && isEnabled) {
            scene.updateHighlight(timestamp)
        }
    }

    public interface TouchObserver
    {
        fun observe(touchSession: TriggerGroup, event: TouchTracker)
    }
}

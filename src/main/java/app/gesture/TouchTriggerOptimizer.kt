package app.gesture

import app.trigger2.LayerTrigger
import io.vallavo.core.utils.Logger

/**
 * Post-processing service to optimize trigger combinations.
 * Replaces multiple separate pinch/rotate/drag triggers with a single
 * FreeTransformRecognizer when beneficial.
 */
object TouchTriggerOptimizer {
    /**
     * Merges compatible triggers into FreeTransformRecognizer when appropriate.
     *
     * Criteria for merging:
     * 1. At least 2 transform triggers (pinch, rotate, drag) qualify
     * 2. Pinch and rotate each have exactly one response
     * 3. That response is an enabled ScaleBehavior / RotateBehavior on the trigger's own layer
     * 4. Drag qualifies when it is a single free drag
     *
     * @param touchTriggers List of triggers to optimize (modified in-place)
     */
    fun mergeTriggers(touchTriggers: MutableList<LayerTrigger>) {
        var pinch: PinchTrigger? = null
        var rotate: RotateTrigger? = null
        var drag: DragRecognizer? = null
        var numTransforms = 0

        // Only the first qualifying trigger of each kind is taken. Later ones of the same kind
        // stay in the list.
        touchTriggers.forEach {
            when {
                pinch == null && it is PinchTrigger && it.isPinchable() -> {
                    numTransforms++
                    pinch = it
                }
                rotate == null && it is RotateTrigger && it.isRotatable() -> {
                    numTransforms++
                    rotate = it
                }
                drag == null && it is DragRecognizer && it.isSingleFreeDrag() -> {
                    numTransforms++
                    drag = it
                }
            }
        }

        // Needs at least two kinds. Any kind that was not found is passed as null.
        if (numTransforms >= 2) {
            val newTrigger = FreeTransformRecognizer.create(drag, pinch, rotate)
            // The merged trigger is appended before removal. Removal compares by identity, so it
            // survives.
            touchTriggers.add(newTrigger)

            var i = 0
            while (i < touchTriggers.size) {
                if (touchTriggers[i] === drag || touchTriggers[i] === pinch || touchTriggers[i] === rotate) {
                    touchTriggers.removeAt(i)
                    // Steps back so the element that shifted into index `i` is checked next.
                    i--
                }
                i++
            }

            Logger.debug("Two finger transform optimized to one from $numTransforms")
        }
    }
}

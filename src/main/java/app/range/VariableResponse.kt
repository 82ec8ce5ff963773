/*
 * Drives a number variable instead of a layer property, so it has no layer and reports no change
 * targets.
 */
package app.range

import app.expression.ast.ResponseTracker
import app.layer.ChangeTarget
import app.variables.NumberVariable

class VariableResponse(
    private val variable: NumberVariable,
    updater: ResponseTracker?
) : KeyframeResponse<FloatKeyframe>(null, updater) {

    override fun collectProperties(out: MutableSet<ChangeTarget>) {}

    override fun update(position: Float, time: Long): Boolean {
        val keyframe = entries.select(position)
        if (keyframe == null) return false

        // The value is set directly, not through applyFloat, so any easing set on this response
        // has no effect.
        variable.setValue(keyframe.getValue(position))

        updater?.advanceToLong(time)
        return true
    }

}

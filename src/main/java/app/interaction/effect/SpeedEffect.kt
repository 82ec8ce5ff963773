/*
 * Spins a layer in 3D by registering its rotation3dProperty as a keyframe property whose rotation
 * sense comes from the RotationDirection. When the response runs, execute first writes the
 * rotation axis, the pivot and the depth onto the layer, and then hands over to PropertyResponse.
 * setPivot must be called before execute. The depth stays at 300 unless setDepth supplies a value.
 */
package app.interaction.effect

import app.expression.ast.Expression
import app.expression.ast.ResponseTracker
import app.layer.Layer
import app.layout.Point2
import app.model.enums.AdjustMode
import app.model.enums.RotationDirection
import ui.animation.timeline.TimingParams

class SpeedEffect(
    layer: Layer,
    value: Expression?,
    operation: AdjustMode,
    private val direction: RotationDirection,
    timing: TimingParams,
    tracker: ResponseTracker?,
) : PropertyResponse(layer, timing, tracker) {

    init {
        addKeyframeProperty(
            property = layer.rotation3dProperty,
            expression = value,
            operation = operation,
            direction = direction.toRotationSense(),
        )
    }

    /**
     * Stays at 300 until setDepth gets a non-null value.
     */
    private var depth = DEFAULT_DEPTH

    private var pivot: Point2? = null

    override fun execute(time: Long) {
        val layer = layer ?: return
        layer.r3Axis = direction.toAxis()
        // The pivot must already have been set through setPivot, otherwise the !! throws before
        // the animation starts.
        layer.pivotX = pivot!!.x
        layer.pivotY = pivot!!.y
        layer.depth = depth
        // The layer is set up first so that the inherited execute runs with the axis, pivot and
        // depth already in place.
        super.execute(time)
    }

    fun setDepth(value: Float?) {
        // A null value keeps the current depth.
        if (value != null) {
            depth = value
        }
    }

    fun setPivot(pivot: Point2) {
        this.pivot = pivot
    }

    companion object {
        private const val DEFAULT_DEPTH = 300f
    }
}

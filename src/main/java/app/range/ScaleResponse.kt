/*
 * Resizes or scales a layer from size range keyframes. scaleType decides whether each value pair
 * feeds width and height or the x and y scale factors.
 */
package app.range

import app.animation.PropertyKey
import app.expression.ast.ResponseTracker
import app.layer.ChangeTarget
import app.layer.Layer
import app.model.enums.ScaleMode

class ScaleResponse(
    layer: Layer,
    private val scaleType: ScaleMode,
    updater: ResponseTracker?
) : KeyframeResponse<SizeRange>(layer, updater) {

    override fun collectProperties(out: MutableSet<ChangeTarget>) {
        val layer = layer ?: return
        // A ScaleMode other than SIZE or FACTOR reports nothing here and writes nothing in update.
        if (scaleType == ScaleMode.SIZE) {
            out.add(ChangeTarget(layer.qualifiedName, PropertyKey.W))
            out.add(ChangeTarget(layer.qualifiedName, PropertyKey.H))
        } else if (scaleType == ScaleMode.FACTOR) {
            out.add(ChangeTarget(layer.qualifiedName, PropertyKey.SCALE_X))
            out.add(ChangeTarget(layer.qualifiedName, PropertyKey.SCALE_Y))
        }
    }

    override fun update(position: Float, time: Long): Boolean {
        val keyframe = entries.select(position)
        if (keyframe == null) return false

        val sizes = keyframe.value(position)

        // The first component is the width or x scale and the second is the height or y scale.
        // Each is applied only when non-null, so a pair with just a height leaves the width
        // untouched.
        sizes.first?.let { width ->
            if (scaleType == ScaleMode.SIZE) {
                applyFloat(layer!!.widthProperty, width, time)
            } else if (scaleType == ScaleMode.FACTOR) {
                applyFloat(layer!!.scaleXProperty, width, time)
            }

        }
        sizes.second?.let { height ->
            if (scaleType == ScaleMode.SIZE) {
                applyFloat(layer!!.heightProperty, height, time)
            } else if (scaleType == ScaleMode.FACTOR) {
                applyFloat(layer!!.scaleYProperty, height, time)
            }

        }
        // The tracker advances even if neither component was applied.
        updater?.advanceToLong(time)
        return true
    }
}

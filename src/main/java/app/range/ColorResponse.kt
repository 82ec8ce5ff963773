/*
 * Drives one layer's color and opacity from color keyframes. The constructor picks a color
 * property and an opacity timeline by ColorTarget and throws if either is missing. Each update
 * selects the keyframe for the position, blends it, and pushes color and opacity through the
 * inherited easing-aware setters.
 */
package app.range

import ui.animation.AnimationException
import app.animation.ColorProperty
import app.animation.FloatProperty
import app.animation.PropertyKey
import app.expression.ast.ResponseTracker
import app.layer.ChangeTarget
import app.layer.Layer
import app.model.enums.ColorTarget

class ColorResponse(
    layer: Layer,
    colorType: ColorTarget,
    updater: ResponseTracker?,
) : KeyframeResponse<ColorKeyframe>(layer, updater) {

    private val colorProperty: ColorProperty?
    private val opacityProperty: FloatProperty?

    init {
        when (colorType) {
            ColorTarget.FILL -> {
                colorProperty = layer.findProperty("fillColor")
                opacityProperty = layer.findTimeline("fillOpacity")
            }

            ColorTarget.BORDER -> {
                colorProperty = layer.findProperty("borderColor")
                opacityProperty = layer.findTimeline("borderOpacity")
            }

            ColorTarget.TEXT -> {
                colorProperty = layer.findProperty("textColor")
                opacityProperty = layer.findTimeline("textOpacity")
            }

            ColorTarget.SHADOW -> {
                colorProperty = layer.findProperty("shadowColor")
                opacityProperty = layer.findTimeline("shadowOpacity")
            }
        }
        // Checking both here lets update dereference them with no further null handling.
        if (colorProperty == null || opacityProperty == null) throw AnimationException("Layer doesn't have color property")
    }


    override fun collectProperties(out: MutableSet<ChangeTarget>) {
        // Only PropertyKey.O is reported, whichever ColorTarget was chosen.
        out.add(ChangeTarget(layer!!.qualifiedName, PropertyKey.O))
    }

    override fun update(position: Float, time: Long): Boolean {
        val keyframe = entries.select(position)
        // When no keyframe covers the position, nothing is written and the tracker is not
        // advanced.
        if (keyframe == null) return false

        val colorWaypoint = keyframe.getValue(position)

        // Each part is applied only when present, so a stop with just an opacity leaves the color
        // property untouched.
        colorWaypoint.color?.let { color2 -> applyColor(colorProperty!!, color2, time) }
        colorWaypoint.opacity?.let { opacity -> applyFloat(opacityProperty!!, opacity, time) }
        updater?.advanceToLong(time)
        return true
    }
}

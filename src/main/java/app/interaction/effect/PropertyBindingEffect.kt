/*
 * Returns a layer to its default property values as one timed PropertyResponse. Every float
 * property is set to its default with AdjustMode.SET, and every colour property is set to its
 * default colour. Properties of any other type are skipped. When the animation completes, the
 * completion time is passed to a TimeSetter for the same layer.
 */
package app.interaction.effect

import app.animation.ColorProperty
import app.animation.FloatProperty
import app.expression.ast.ColorExpression
import app.expression.ast.NumberExpr
import app.expression.ast.ResponseTracker
import app.layer.Layer
import app.model.enums.AdjustMode
import ui.animation.timeline.TimingParams

class PropertyBindingEffect(
    layer: Layer,
    timing: TimingParams,
    tracker: ResponseTracker?,
) : PropertyResponse(layer, timing, tracker) {

    init {
        layer.forEachProperty { property ->
            when (property) {
                is FloatProperty -> addRelativeProperty(
                    property = property,
                    expression = NumberExpr(property.defaultValue.toFloat(), null),
                    operation = AdjustMode.SET,
                )
                is ColorProperty -> addProperty(
                    property = property,
                    expression = ColorExpression(property.defaultValue, null),
                )
            }
        }
        // The bound reference evaluates TimeSetter(layer) once here, so a single TimeSetter serves
        // every completion.
        addOnComplete(TimeSetter(layer)::setTime)
    }
}

/*
 * Despite the general name, it changes only the layer's opacity property, through PropertyResponse
 * with the given AdjustMode and timing. The value expression may be null.
 */
package app.interaction.effect

import app.expression.ast.Expression
import app.expression.ast.ResponseTracker
import app.layer.Layer
import app.model.enums.AdjustMode
import ui.animation.timeline.TimingParams

class SinglePropertyEffect(
    layer: Layer,
    operation: AdjustMode,
    value: Expression?,
    timing: TimingParams,
    tracker: ResponseTracker?,
) : PropertyResponse(layer, timing, tracker) {

    init {
        addRelativeProperty(
            property = layer.opacityProperty,
            expression = value,
            operation = operation,
        )
    }
}

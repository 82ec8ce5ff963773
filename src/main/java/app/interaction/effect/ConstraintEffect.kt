/*
 * Animates a layer's width, height and horizontal and vertical scale, each by the given adjust
 * mode, using the shared property-response timing.
 */
package app.interaction.effect

import app.expression.ast.Expression
import app.expression.ast.ResponseTracker
import app.layer.Layer
import app.model.enums.AdjustMode
import ui.animation.timeline.TimingParams

class ConstraintEffect(
    layer: Layer,
    operation: AdjustMode,
    widthValue: Expression?,
    heightValue: Expression?,
    scaleXValue: Expression?,
    scaleYValue: Expression?,
    timing: TimingParams,
    updater: ResponseTracker?
) : PropertyResponse(layer, timing, updater) {
    /**
     * All four properties get the same `operation`; each value expression may be null.
     */
    init {
        addRelativeProperty(layer.widthProperty, widthValue, operation)
        addRelativeProperty(layer.heightProperty, heightValue, operation)
        addRelativeProperty(layer.scaleXProperty, scaleXValue, operation)
        addRelativeProperty(layer.scaleYProperty, scaleYValue, operation)
    }
}

/*
 * Changes a layer's x and y properties together under one timing. The init block registers each
 * axis with PropertyResponse through addRelativeProperty. The two axes share the same AdjustMode
 * but each takes its own expression, and either expression may be null.
 */
package app.interaction.effect

import app.expression.ast.Expression
import app.expression.ast.ResponseTracker
import app.layer.Layer
import app.model.enums.AdjustMode
import ui.animation.timeline.TimingParams

class DualPropertyEffect(
    layer: Layer,
    operation: AdjustMode,
    xValue: Expression?,
    yValue: Expression?,
    timing: TimingParams,
    tracker: ResponseTracker,
) : PropertyResponse(
    layer = layer,
    definition = timing,
    tracker = tracker,
) {

    init {
        addRelativeProperty(
            property = layer.xProperty,
            expression = xValue,
            operation = operation,
        )

        addRelativeProperty(
            property = layer.yProperty,
            expression = yValue,
            operation = operation,
        )
    }
}

/*
 * Animates a layer's rotation as a keyframe property with the given adjust mode and rotation
 * sense, using the shared property-response timing.
 */
package app.interaction.effect

import app.expression.ast.Expression
import app.expression.ast.ResponseTracker
import app.layer.Layer
import app.model.enums.AdjustMode
import app.model.enums.RotationSense
import ui.animation.timeline.TimingParams

class DirectionalEffect(
    layer: Layer,
    expression: Expression?,
    operation: AdjustMode,
    direction: RotationSense,
    timing: TimingParams,
    updater: ResponseTracker
) : PropertyResponse(layer, timing, updater) {
    init {
        addKeyframeProperty(layer.rotationProperty, expression, operation, direction)
    }
}

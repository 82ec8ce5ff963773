/*
 * Animates a container's scroll offset relative to its current value, using the shared
 * property-response timing.
 */
package app.interaction.effect

import app.expression.ast.Expression
import app.expression.ast.ResponseTracker
import app.layer.ContainerLayer
import app.model.enums.AdjustMode
import ui.animation.AnimationException
import ui.animation.timeline.TimingParams

class ScrollEffect(
    layer: ContainerLayer,
    operation: AdjustMode,
    expression: Expression?,
    timing: TimingParams,
    updater: ResponseTracker?
) : PropertyResponse(layer, timing, updater) {
    init {
        val scrollOffset = layer.scrollOffsetProperty
        // A container with no scroll offset property makes the constructor throw, so the effect is
        // never built for it.
        if (scrollOffset == null) {
            throw AnimationException("Scroll can't applied to a static container")
        }
        addRelativeProperty(scrollOffset, expression, operation)
    }
}

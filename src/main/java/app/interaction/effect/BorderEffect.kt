/*
 * Animates a layer's border width, color and opacity as named properties using the shared
 * property-response timing. The stroke alignment is not animated and is set only once the
 * animation completes.
 */
package app.interaction.effect

import app.expression.ast.Expression
import app.expression.ast.ResponseTracker
import app.layer.Layer
import app.model.enums.StrokeAlignment
import ui.animation.timeline.TimingParams

class BorderEffect(
    layer: Layer,
    borderWidth: Expression?,
    borderColor: Expression?,
    borderOpacity: Expression?,
    private val borderStyle: StrokeAlignment?,
    timing: TimingParams,
    updater: ResponseTracker?
) : PropertyResponse(layer, timing, updater) {
    init {
        setPropertyByName("borderWidth", borderWidth)
        setPropertyByName("borderColor", borderColor)
        setPropertyByName("borderOpacity", borderOpacity)

        // With no alignment given, no completion step is added and the border position stays as it
        // is.
        if (borderStyle != null) {
            addOnComplete {
                layer.borderPosition = borderStyle
                layer.notifyChanged()
            }
        }
    }
}

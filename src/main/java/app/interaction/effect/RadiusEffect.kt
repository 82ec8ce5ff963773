/*
 * Adjusts the four corner radii of a layer, all with one AdjustMode and one timing. Each corner is
 * looked up by its property name through setPropertyByName, so these strings must match the
 * layer's property names. Any corner expression may be null.
 */
package app.interaction.effect

import app.expression.ast.Expression
import app.expression.ast.ResponseTracker
import app.layer.Layer
import app.model.enums.AdjustMode
import ui.animation.timeline.TimingParams

class RadiusEffect(
    layer: Layer,
    operation: AdjustMode,
    topLeft: Expression?,
    topRight: Expression?,
    bottomRight: Expression?,
    bottomLeft: Expression?,
    timing: TimingParams,
    tracker: ResponseTracker?,
) : PropertyResponse(layer, timing, tracker) {

    init {
        setPropertyByName("radiusTopLeft",     topLeft,     operation)
        setPropertyByName("radiusTopRight",    topRight,    operation)
        setPropertyByName("radiusBottomRight", bottomRight, operation)
        setPropertyByName("radiusBottomLeft",  bottomLeft,  operation)
    }
}

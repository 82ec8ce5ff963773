/*
 * Animates a layer's shadow as one property response. Each supplied expression is matched by name
 * to a shadow property on the layer, and a null expression or a property the layer lacks is
 * skipped.
 */
package app.interaction.effect

import app.expression.ast.Expression
import app.expression.ast.ResponseTracker
import app.layer.Layer
import ui.animation.timeline.TimingParams

class ShadowResponse(
    layer: Layer,
    shadowColor: Expression?,
    shadowOpacity: Expression?,
    shadowOffsetX: Expression?,
    shadowOffsetY: Expression?,
    shadowBlur: Expression?,
    shadowSpread: Expression?,
    fdde: TimingParams,
    u: ResponseTracker?
) : PropertyResponse(layer, fdde, u) {

    init {
        // Float shadow properties use the default SET mode here.
        setPropertyByName("shadowColor", shadowColor)
        setPropertyByName("shadowOpacity", shadowOpacity)
        setPropertyByName("shadowOffsetX", shadowOffsetX)
        setPropertyByName("shadowOffsetY", shadowOffsetY)
        setPropertyByName("shadowBlur", shadowBlur)
        setPropertyByName("shadowSpread", shadowSpread)
    }
}

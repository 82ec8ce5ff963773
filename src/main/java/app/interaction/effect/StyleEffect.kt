/*
 * Gathers colour and opacity changes for a layer's border, fill, shadow and text into one timed
 * PropertyResponse, addressing each property by name. Nothing is registered at construction. Each
 * setter adds its pair only when it is called, and the setters can be combined freely.
 */
package app.interaction.effect

import app.expression.ast.Expression
import app.expression.ast.NumberExpr
import app.expression.ast.ResponseTracker
import app.layer.Layer
import ui.animation.timeline.TimingParams

class StyleEffect(
    layer: Layer,
    timing: TimingParams,
    tracker: ResponseTracker?,
) : PropertyResponse(layer, timing, tracker) {

    fun setBorder(color: Expression?, opacity: Expression?) {
        setPropertyByName("borderColor", color)
        setPropertyByName("borderOpacity", opacity)
    }

    fun setFill(color: Expression?, opacity: Expression?) {
        setPropertyByName("fillColor", color)
        setPropertyByName("fillOpacity", opacity)
        // Setting a fill also moves fillSolidRate to 1 and fillImageRate to 0, with fixed
        // NumberExpr values bound to the inherited updater.
        setPropertyByName("fillSolidRate", NumberExpr(1f, updater))
        setPropertyByName("fillImageRate", NumberExpr(0f, updater))
    }

    fun setShadow(color: Expression?, opacity: Expression?) {
        setPropertyByName("shadowColor", color)
        setPropertyByName("shadowOpacity", opacity)
    }

    fun setText(color: Expression?, opacity: Expression?) {
        setPropertyByName("textColor", color)
        setPropertyByName("textOpacity", opacity)
    }
}

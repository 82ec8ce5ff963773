/*
 * Resolves a named property on a layer that a child expression computes, and picks the lookup from
 * the node's data type: timelines for numbers, properties for colors and triggers for strings.
 * Each getter first evaluates fLayer, so a null layer or a missing property yields null silently.
 * Errors are reported only when trigger text fails to parse as a number or a color. Type
 * combinations with no direct lookup fall back to the base class coercions.
 */
package app.expression.ast

import app.layout.Color2
import app.binding.VariableBinding

/**
 * Reads the property [propName] of the layer that [fLayer] evaluates to.
 *
 * The [DataType] recorded on this node chooses the getter family; when another
 * type is requested, the value is converted through [ValueConverter] or coerced.
 */
class PropertyExpr(
    private val fLayer: Expression,
    private val propName: String,
    dataType: DataType,
    observer: ErrorObserver,
) : Expression(dataType, observer) {

    override fun evaluateLayer(): Scope? = coerceToLayer()

    /**
     * Example: a NUMBER node named x returns the timeline's live value, while a COLOR or LAYER
     * node goes through coerceToNumber instead of doing any lookup.
     */
    override fun evaluateNumber(): Float? {
        return when (dataType) {
            DataType.NUMBER -> {
                // Any null step ends evaluation with null and no error report.
                val target = fLayer.evaluateLayer() ?: return null
                val prop = target.findTimeline(propName) ?: return null
                prop.liveValue
            }

            DataType.COLOR -> {
                return coerceToNumber()
            }

            DataType.LAYER -> {
                return coerceToNumber()
            }

            DataType.STRING -> {
                val target = fLayer.evaluateLayer() ?: return null
                val prop = target.findTrigger(propName) ?: return null
                val raw = prop.computeText()
                // The raw text is passed to the error so that the message shows what failed to
                // parse; null is returned either way.
                val num = ValueConverter.parseNumber(raw)
                if (num == null) {
                    reportError(ExpressionError.castStringToNumberError(raw))
                }
                num
            }
        }
    }

    override fun evaluateColor(): Color2? {
        return when (dataType) {
            DataType.COLOR -> {
                val target = fLayer?.evaluateLayer() ?: return null
                val p = target.findProperty(propName) ?: return null
                p.liveValue
            }

            DataType.NUMBER -> {
                return coerceToColor()
            }

            DataType.LAYER -> {
                return coerceToColor()
            }

            DataType.STRING -> {
                val target = fLayer.evaluateLayer() ?: return null
                val prop = target.findTrigger(propName) ?: return null
                val raw = prop.computeText()
                // Mirrors the number branch: trigger text is parsed as a color, and a failed parse
                // is reported but still returns null.
                val color = ValueConverter.parseColor(raw)
                if (color == null) {
                    reportError(ExpressionError.castStringToColorError(raw))
                }
                color
            }
        }
    }

    override fun evaluateString(): String? {
        return when (dataType) {
            DataType.NUMBER -> {
                val target = fLayer?.evaluateLayer() ?: return null
                val prop = target.findTimeline(propName) ?: return null
                val num = prop.liveValue
                // A NUMBER node therefore yields the same text as formatting the result of
                // evaluateNumber.
                ValueConverter.formatNumber(num)
            }

            DataType.COLOR -> {
                val target = fLayer?.evaluateLayer() ?: return null
                val p = target.findProperty(propName) ?: return null
                // Colors become text through the property's hex form, not through ValueConverter.
                p.toHexString()
            }

            DataType.LAYER -> {
                return coerceToString()
            }

            DataType.STRING -> {
                val target = fLayer?.evaluateLayer() ?: return null
                val p = target.findTrigger(propName) ?: return null
                p.computeText()
            }
        }
    }

    /**
     * The binding source follows the node's data type. Timelines, properties and triggers all
     * expose handle. A LAYER node has nothing to bind.
     */
    override fun getVariableBinding(): VariableBinding<*>? {
        // The layer is evaluated before the type is checked, so even a LAYER node triggers that
        // evaluation before it returns null.
        val target = fLayer?.evaluateLayer() ?: return null
        return when (dataType) {
            DataType.NUMBER -> target.findTimeline(propName)?.handle
            DataType.COLOR -> target.findProperty(propName)?.handle
            DataType.STRING -> target.findTrigger(propName)?.handle
            DataType.LAYER -> null
        }
    }

    /**
     * Passes this node and then fLayer to fn. fn is also applied to the nodes below fLayer.
     */
    override fun forEachNode(fn: (Expression) -> Unit) {
        fn(this)
        fLayer.forEachNode(fn)
    }
}

/*
 * Updates a text layer's content and style after a delay. Each execute posts the same tick
 * message. On tick, applyText evaluates the optional text expression into the shared attributes
 * and may resolve the line height. It then pushes the attributes into the layer's style and
 * notifies only when something changed.
 */
package app.interaction.effect

import app.animation.PropertyKey
import app.expression.ast.Expression
import app.expression.ast.ResponseTracker
import app.layer.ChangeTarget
import app.layer.TextElement
import app.layer.TextStyle
import app.trigger.Message2
import app.trigger.VariableMessage
import io.vallavo.core.model.FontInfo

class TextResponse(
    textLayer: TextElement,
    private val attributes: TextStyle,
    private val fonts: Map<String, FontInfo>,
    fDelay: Expression,
    u: ResponseTracker?
) : DelayedResponse(textLayer, fDelay, u) {

    private var text: Expression? = null

    /**
     * Created once and returned by every createAction call, so repeated executions post one
     * object.
     */
    private val callback = object : VariableMessage(textLayer.qualifiedName, null, false) {
        override fun onTick(time: Long) = applyText()
    }

    override fun collectProperties(out: MutableSet<ChangeTarget>) {
        val target = layer ?: return
        out.add(ChangeTarget(target.qualifiedName, PropertyKey.TEXT))
    }

    override fun createAction(time: Long): Message2? = callback

    /**
     * Applies text content and typography attributes to the layer and, when auto line
     * height is enabled, fills in the font's line height.
     */
    private fun applyText() {
        val target = layer as? TextElement ?: return
        // Without a text expression, the previous text in the attributes is kept.
        text?.let { attributes.text = it.evaluateString() }
        if (target.style.isAutoLineHeight) {
            val fontFamily = attributes.fontFamily
            // An existing line height is kept; otherwise the font's size is used, or 1.2 when the
            // family is missing from the map.
            if (fontFamily != null && attributes.lineHeight == null) {
                val fontInfo = fonts[fontFamily]
                attributes.lineHeight = fontInfo?.size ?: 1.2f
            }
            // The attributes persist across ticks, so once a line height exists, later ticks skip
            // the font lookup.
            if (attributes.lineHeight != null) {
                attributes.isAutoLineHeight = false
            }
        }
        if (target.style.updateFrom(attributes)) {
            target.notifyChanged()
        }
    }

    fun setText(text: Expression?) { this.text = text }
}

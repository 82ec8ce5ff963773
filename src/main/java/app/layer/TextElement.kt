/*
 * A text layer that owns a live TextStyle and a saved copy of it, so its style can be snapshotted
 * and later restored. commitBorderPosition copies style into appliedStyle, and applyBorderPosition
 * copies it back and calls notifyChanged only when some field differed. Style changes are
 * forwarded to the layer's changeListener with this layer as the source. textProperty exposes the
 * current text and is the only trigger findTrigger returns.
 */
package app.layer

import app.animation.ColorProperty
import app.animation.FloatProperty
import app.animation.PropertyKey
import app.animation.StringProperty
import app.layout.Color2
import app.model.enums.HorizontalAlign
import app.model.enums.MeasureUnit
import app.model.enums.VerticalAlign

abstract class TextElement(
    namespace: String, nsId: String, type: LayerType, parent: ContainerLayer?,
) : Layer(namespace, nsId, type, parent, true, true, true, true) {

    /**
     * Padding is changed only through the setters below; TextInputElement.updateHeight adds top
     * and bottom padding when sizing.
     */
    var paddingBottom = 0f
        private set
    var paddingLeft = 0f
        private set
    var paddingRight = 0f
        private set
    var paddingTop = 0f
        private set
    val style = TextStyle()
    /**
     * Holds the snapshot taken by commitBorderPosition, which applyBorderPosition copies back into style.
     */
    private val appliedStyle = TextStyle()


    val textColorProperty = ColorProperty(
        qualifiedName, "textColor", PropertyKey.FILL_COLOR,
        Color2.defaultColor(), propertyListener,
    )
    val textOpacityProperty = FloatProperty(
        qualifiedName, "textOpacity", PropertyKey.FILL_OPACITY,
        100f, MeasureUnit.PERCENT, listener = propertyListener,
    )
    /**
     * Refreshes through style.changeNotifier, which fires only when the text changes; a null text
     * reads as an empty string, both live and in the fallback from the saved style.
     */
    val textProperty: StringProperty = object : StringProperty(
        "prop-$qualifiedName-text", style.changeNotifier,
    ) {
        override fun computeText(): String = style.text.orEmpty()

        override fun getFallbackText(): String = appliedStyle.text.orEmpty()
    }

    init {

        registerProperty(textColorProperty)
        registerProperty(textOpacityProperty)
        // These defaults are assigned before the style listener is attached, so initialization
        // sends no change events to the layer.
        style.text = ""
        style.styleName = ""
        style.fontSize = 16f
        style.lineHeight = 1.2f
        style.textAlign = HorizontalAlign.LEFT
        style.verticalAlign = VerticalAlign.TOP
        style.fontFamily = "SYSTEM_DEFAULT-Regular"
        style.setChangeListener { property, oldValue, newValue ->
            changeListener?.invoke(this, property, oldValue, newValue)
        }
    }

    override fun commitBorderPosition() {
        super.commitBorderPosition()
        // Runs after the base commit, so the snapshot holds the style as it stands at commit time.
        appliedStyle.updateFrom(style)
    }

    override fun applyBorderPosition(time: Long) {
        super.applyBorderPosition(time)
        // restore the saved style values
        if(style.updateFrom(appliedStyle)) notifyChanged()
    }

    override fun findTrigger(propertyName: String): StringProperty? {
        return when (propertyName) {
            "text" -> textProperty
            else -> null
        }
    }

    fun setPaddingBottom(value: Float) {
        this.paddingBottom = value
    }

    fun setPaddingLeft(value: Float) {
        this.paddingLeft = value
    }

    fun setPaddingRight(value: Float) {
        this.paddingRight = value
    }

    fun setPaddingTop(value: Float) {
        this.paddingTop = value
    }

}

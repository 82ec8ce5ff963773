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

    private var paddingBottom = 0f
    private var paddingLeft = 0f
    private var paddingRight = 0f
    private var paddingTop = 0f
    /**
     * Holds the live values that the setters change.
     */
    private val style = TextStyle()
    /**
     * Holds the snapshot taken by saveState, which resetState copies back into style.
     */
    private val appliedStyle = TextStyle()


    private val textColorProperty = ColorProperty(
        qualifiedName, "textColor", PropertyKey.FILL_COLOR,
        Color2.defaultColor(), propertyListener = propertyListener,
    )
    private val textOpacityProperty = FloatProperty(
        qualifiedName, "textOpacity", PropertyKey.FILL_OPACITY,
        0f, MeasureUnit.PERCENT, propertyListener = propertyListener,
    )
    /**
     * Recomputed when style's change notifier fires, which only setText triggers. The fallback
     * reads the saved snapshot, not the live style.
     */
    private val textProperty: StringProperty = object : StringProperty(
        "prop-$qualifiedName-text", style.getChangeNotifier(),
    ) {
        override fun computeText(): String = style.getText().orEmpty()

        override fun getFallbackText(): String = appliedStyle.getText().orEmpty()
    }

    /**
     * Defaults are set before the change listener is installed, so none of them reach
     * changeListener.
     */
    init {

        registerProperty(textColorProperty)
        registerProperty(textOpacityProperty)
        style.setText("")
        style.setStyleName("")
        style.setFontSize(16f)
        style.setLineHeight(1.2f)
        style.setTextAlign(HorizontalAlign.LEFT)
        style.setVerticalAlign(VerticalAlign.TOP)
        style.setFontFamily("SYSTEM_DEFAULT-Regular")
        style.setChangeListener { property, oldValue, newValue ->
            changeListener?.invoke(this, property, oldValue, newValue)
        }
    }

    override fun saveState() {
        super.saveState()
        appliedStyle.updateFrom(style)
    }

    /**
     * Only fields that were non-null at save time are restored. A field that was null then keeps
     * its current value.
     */
    override fun resetState(time: Long) {
        super.resetState(time)
        // restore the saved style values
        if(style.updateFrom(appliedStyle)) notifyChanged()
    }

    /**
     * Only "text" has a trigger property; any other name gives null.
     */
    override fun findTrigger(propertyName: String): StringProperty? {
        return when (propertyName) {
            "text" -> textProperty
            else -> null
        }
    }

    fun getPaddingBottom(): Float = paddingBottom

    fun getPaddingLeft(): Float = paddingLeft

    fun getPaddingRight(): Float = paddingRight

    fun getPaddingTop(): Float = paddingTop

    fun getStyle(): TextStyle = style

    fun getTextColorProperty(): ColorProperty = textColorProperty

    fun getTextOpacityProperty(): FloatProperty = textOpacityProperty

    fun getTextProperty(): StringProperty = textProperty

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

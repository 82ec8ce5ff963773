package app.layer

import app.animation.PropertyKey2
import app.model.enums.HorizontalAlign
import app.model.enums.VerticalAlign
import app.binding.ChangeNotifier

class TextStyle {
    private var autoLineHeight = false
    private val changeNotifier = ChangeNotifier()
    private var fontFamily: String? = null
    private var fontSize: Float? = null
    private var letterSpacing: Float? = null
    private var lineHeight: Float? = null
    private var text: String? = null
    private var textAlign: HorizontalAlign? = null
    private var verticalAlign: VerticalAlign? = null
    private var styleName: String? = null
    private var changeListener: ((PropertyKey2, String, String) -> Unit)? = null

    fun getChangeNotifier(): ChangeNotifier {
        return changeNotifier
    }

    fun getAutoLineHeight(): Boolean = autoLineHeight

    fun getFontFamily(): String? = fontFamily

    fun getFontSize(): Float? = fontSize

    fun getLetterSpacing(): Float? = letterSpacing

    fun getLineHeight(): Float? = lineHeight

    fun getText(): String? = text

    fun getTextAlign(): HorizontalAlign? = textAlign

    fun getVerticalAlign(): VerticalAlign? = verticalAlign

    /**
     * Copies every non-null field of other into this style and returns whether anything changed.
     * Null fields in other never clear values here. autoLineHeight is a plain Boolean and is
     * always copied. Fields go through their setters, so listeners fire per field. styleName is
     * assigned directly, so its change is not reported.
     */
    fun updateFrom(other: TextStyle): Boolean {
        var changed = false
        if (other.styleName != null && styleName != other.styleName) {
            styleName = other.styleName
            changed = true
        }
        if (other.text != null && this.text!= other.text) {
            setText(other.text)

            changed = true
        }
        if (other.fontSize != null && fontSize != other.fontSize) {
            setFontSize(other.fontSize)
            changed = true
        }
        if (other.letterSpacing != null && letterSpacing != other.letterSpacing) {
            setLetterSpacing(other.letterSpacing)
            changed = true
        }
        if (other.lineHeight != null && lineHeight != other.lineHeight) {
            setLineHeight(other.lineHeight)
            changed = true
        }
        if (autoLineHeight != other.autoLineHeight) {
            setAutoLineHeight(other.autoLineHeight)
            changed = true
        }
        if (other.textAlign != null && textAlign != other.textAlign) {
            setTextAlign(other.textAlign)
            changed = true
        }
        if (other.verticalAlign != null && verticalAlign !=
            other.verticalAlign) {
            setVerticalAlign(other.verticalAlign)
            changed = true
        }
        if (other.fontFamily != null && fontFamily != other.fontFamily) {
            setFontFamily(other.fontFamily)
            changed = true
        }
        return changed
    }

    /**
     * Returns null when no size is set. For example, 16 at scale 1.5 gives 24.
     */
    fun getScaledFontSize(scale: Float): Float? {
        val fontSize = this.fontSize ?: return null
        return fontSize * scale
    }

    /**
     * A null value is reported as 0, so clearing a size of 16 reports "16.0" to "0".
     */
    fun setFontSize(fontSize: Float?) {
        val oldValue = this.fontSize
        this.fontSize = fontSize
        changeListener?.invoke(
            PropertyKey2.FONT_SIZE,
            (oldValue ?: 0).toString(),
            (fontSize ?: 0).toString()
        )
    }

    /**
     * The listener is told only when both the old and the new family are non-null. Setting the
     * first family, or clearing it, is silent.
     */
    fun setFontFamily(fontFamily: String?) {
        val oldValue = this.fontFamily
        this.fontFamily = fontFamily
        if(oldValue !=null && fontFamily != null) {
            changeListener?.invoke(PropertyKey2.FONT, oldValue, fontFamily)
        }

    }

    fun setLetterSpacing(letterSpacing: Float?) {
        val oldValue = this.letterSpacing
        this.letterSpacing = letterSpacing
        changeListener?.invoke(
            PropertyKey2.LETTER_SPACING,
            (oldValue ?: 0).toString(),
            (letterSpacing ?: 0).toString()
        )
    }

    fun setLineHeight(lineHeight: Float?) {
        val oldValue = this.lineHeight
        this.lineHeight = lineHeight
        changeListener?.invoke(PropertyKey2.LINE_HEIGHT, (oldValue ?: 0).toString(), (lineHeight ?: 0).toString())
    }
    /**
     * Like setFontFamily, this reports only a change between two non-null values.
     */
    fun setTextAlign(textAlign: HorizontalAlign?) {
        val oldValue = this.textAlign
        this.textAlign = textAlign
        if(oldValue !=null && textAlign != null) {
            changeListener?.invoke(PropertyKey2.TEXT_ALIGN, oldValue.toString(), textAlign.toString())
        }
    }
    /**
     * Reports only a change between two non-null values.
     */
    fun setVerticalAlign(verticalAlign: VerticalAlign?) {
        val oldValue = this.verticalAlign
        this.verticalAlign = verticalAlign
        if(oldValue !=null && verticalAlign != null) {
            changeListener?.invoke(PropertyKey2.VERTICAL_ALIGN, oldValue.toString(), verticalAlign.toString())
        }
    }

    fun setAutoLineHeight(autoLineHeight: Boolean) {
        val old = this.autoLineHeight
        this.autoLineHeight = autoLineHeight
        changeListener?.invoke(PropertyKey2.AUTO_LINE_HEIGHT, old.toString(), this.autoLineHeight.toString())
    }

    /**
     * Style name changes never reach the change listener.
     */
    fun setStyleName(styleName: String?) {
        this.styleName = styleName
    }

    fun setChangeListener(changeListener: ((PropertyKey2, String, String) -> Unit)?) {
        this.changeListener = changeListener
    }

    /**
     * Does nothing when the text is unchanged. changeNotifier fires before the listener, and null
     * text is reported as an empty string.
     */
    fun setText(text: String?) {
        if(text == this.text) return
        val old = this.text
        this.text = text
        changeNotifier.notifyChanged()
        changeListener?.invoke(PropertyKey2.TEXT, old ?: "", this.text ?: "")
    }
}

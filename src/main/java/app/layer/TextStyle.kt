/*
 * A mutable set of text formatting values whose setters report to one optional listener as key,
 * old value and new value strings, plus a ChangeNotifier that fires for text only. The setters
 * report differently: isAutoLineHeight and the numeric fields report every assignment, with null
 * shown as 0, while text reports only real changes. updateFrom copies another style through these
 * same setters, so a copy raises the same events as direct assignments, and its result tells
 * TextElement whether to call notifyChanged.
 */
package app.layer

import app.animation.PropertyKey2
import app.model.enums.HorizontalAlign
import app.model.enums.VerticalAlign
import app.binding.ChangeNotifier

class TextStyle {
    /**
     * Reports even an unchanged value, so assigning false over false still sends "false" and
     * "false".
     */
    var isAutoLineHeight = false
        set(autoLineHeight) {
            val old = field
            field = autoLineHeight
            changeListener?.invoke(PropertyKey2.AUTO_LINE_HEIGHT, old.toString(), field.toString())
        }
    /**
     * Fires before changeListener and only when text actually changes; TextElement's textProperty
     * subscribes to it.
     */
    val changeNotifier = ChangeNotifier()
    var fontFamily: String? = null
        set(fontFamily) {
            val oldValue = field
            field = fontFamily
            // A change from or to null is silent, so the first assignment in TextElement's init
            // reports nothing.
            if(oldValue !=null && fontFamily != null) {
                changeListener?.invoke(PropertyKey2.FONT, oldValue, fontFamily)
            }
        }
    var fontSize: Float? = null
        set(fontSize) {
            val oldValue = field
            field = fontSize
            // A null side prints as the Int 0, so going from null to 16f reports "0" and "16.0".
            changeListener?.invoke(
                PropertyKey2.FONT_SIZE,
                (oldValue ?: 0).toString(),
                (fontSize ?: 0).toString()
            )
        }
    var letterSpacing: Float? = null
        set(letterSpacing) {
            val oldValue = field
            field = letterSpacing
            changeListener?.invoke(
                PropertyKey2.LETTER_SPACING,
                (oldValue ?: 0).toString(),
                (letterSpacing ?: 0).toString()
            )
        }
    var lineHeight: Float? = null
        set(lineHeight) {
            val oldValue = field
            field = lineHeight
            changeListener?.invoke(PropertyKey2.LINE_HEIGHT, (oldValue ?: 0).toString(), (lineHeight ?: 0).toString())
        }
    var text: String? = null
        set(text) {
            // Assigning equal text returns early, so neither the notifier nor the listener fires.
            if(text == field) return
            val old = field
            field = text
            changeNotifier.notifyChanged()
            // A null text is reported as an empty string.
            changeListener?.invoke(PropertyKey2.TEXT, old ?: "", field ?: "")
        }
    /**
     * Like fontFamily, this reports only a change between two non-null values.
     */
    var textAlign: HorizontalAlign? = null
        set(textAlign) {
            val oldValue = field
            field = textAlign
            if(oldValue !=null && textAlign != null) {
                changeListener?.invoke(PropertyKey2.TEXT_ALIGN, oldValue.toString(), textAlign.toString())
            }
        }
    var verticalAlign: VerticalAlign? = null
        set(verticalAlign) {
            val oldValue = field
            field = verticalAlign
            if(oldValue !=null && verticalAlign != null) {
                changeListener?.invoke(PropertyKey2.VERTICAL_ALIGN, oldValue.toString(), verticalAlign.toString())
            }
        }
    var styleName: String? = null
    private var changeListener: ((PropertyKey2, String, String) -> Unit)? = null

    /**
     * Copies every non-null field of other into this style and returns whether anything changed.
     * Null fields in other never clear values here. autoLineHeight is a plain Boolean and is
     * always copied. Fields go through their setters, so listeners fire per field. styleName's
     * change is not reported.
     */
    fun updateFrom(other: TextStyle): Boolean {
        var changed = false
        if (other.styleName != null && styleName != other.styleName) {
            styleName = other.styleName
            changed = true
        }
        if (other.text != null && this.text!= other.text) {
            text = other.text

            changed = true
        }
        if (other.fontSize != null && fontSize != other.fontSize) {
            fontSize = other.fontSize
            changed = true
        }
        if (other.letterSpacing != null && letterSpacing != other.letterSpacing) {
            letterSpacing = other.letterSpacing
            changed = true
        }
        if (other.lineHeight != null && lineHeight != other.lineHeight) {
            lineHeight = other.lineHeight
            changed = true
        }
        if (isAutoLineHeight != other.isAutoLineHeight) {
            isAutoLineHeight = other.isAutoLineHeight
            changed = true
        }
        if (other.textAlign != null && textAlign != other.textAlign) {
            textAlign = other.textAlign
            changed = true
        }
        if (other.verticalAlign != null && verticalAlign !=
            other.verticalAlign) {
            verticalAlign = other.verticalAlign
            changed = true
        }
        // A copied family raises an event only when this style already had a non-null family.
        if (other.fontFamily != null && fontFamily != other.fontFamily) {
            fontFamily = other.fontFamily
            changed = true
        }
        return changed
    }

    fun getScaledFontSize(scale: Float): Float? {
        // A null font size gives null rather than 0; otherwise 16 at scale 1.5 gives 24.
        val fontSize = this.fontSize ?: return null
        return fontSize * scale
    }

    /**
     * Only one listener is kept: a new one replaces the old, and null detaches it.
     */
    fun setChangeListener(changeListener: ((PropertyKey2, String, String) -> Unit)?) {
        this.changeListener = changeListener
    }
}

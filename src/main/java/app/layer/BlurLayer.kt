/*
 * Keeps the blur style of an effect layer. applyBlurStyle reports only real changes to
 * changeListener, while setBlurStyle also calls notifyChanged and any blur listeners with the
 * time.
 */
package app.layer

import app.animation.PropertyKey2
import app.model.enums.BlurStyle

class BlurLayer(namespace: String, nsId: String, parent: ContainerLayer, style: BlurStyle) :
    Layer(
        namespace,
        nsId,
        LayerType.IOS_EFFECT,
        parent,
        true,
        false,
        false,
        false
    ) {
    private val initialBlurStyle = style
    private var blurStyle = BlurStyle.NONE
    private var blurListeners: MutableList<(BlurLayer, BlurStyle, Long) -> Unit>? = null

    init {
        applyBlurStyle(style)
    }

    private fun applyBlurStyle(style: BlurStyle) {
        // A repeat of the current style ends here, so a NONE style at construction reports
        // nothing.
        if (style == blurStyle) return

        val old = blurStyle
        blurStyle = style
        changeListener?.invoke(this, PropertyKey2.BLUR_STYLE, old.name, style.name)
    }

    fun setBlurStyle(blurStyle: BlurStyle, time: Long) {
        applyBlurStyle(blurStyle)
        // Runs even when applyBlurStyle returned early, so listeners see every request.
        notifyChanged()

        blurListeners?.forEach {it(this, blurStyle, time)}
    }

    override fun applyBorderPosition(time: Long) {
        super.applyBorderPosition(time)
        // Each applyBorderPosition restores the style given at construction.
        setBlurStyle(initialBlurStyle, time)
    }
}

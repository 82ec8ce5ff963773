package app.layer

import app.animation.BindableProperty
import app.animation.FloatProperty
import app.animation.PropertyKey2
import app.animation.TimedAnimation
import app.easing.LinearEasing
import app.model.enums.SizingMode
import app.scene.player.EngineHandle

/**
 * Text layer that can resize itself to its rendered text. A manual edit to its width or height
 * changes sizeMode away from auto sizing.
 */
class TextLayer(
    namespace: String,
    id: String,
    parent: ContainerLayer,
) : TextElement(namespace, id, LayerType.TEXT, parent) {

    // ── Auto Size ───────────────────────────────────────────────────

    /** How this text layer is sized. */
    var sizeMode: SizingMode = SizingMode.FIXED_SIZE
        set(value) {
            // Assigning the same mode is ignored, so the listener only ever sees a real change
            // from old to new.
            if (value == field) return
            val old = field.name
            field = value
            changeListener?.invoke(this, PropertyKey2.SIZE_MODE, old, value.name)
        }

    /**
     * Holds the mode recorded by commitBorderPosition, which applyBorderPosition puts back.
     */
    private var pendingSizeMode: SizingMode = SizingMode.FIXED_SIZE

    private var autoHeight = 0f
    private var autoWidth = 0f

    /**
     * Set in applyTriggers. While true, edits to width or height never change sizeMode.
     */
    private var isPreview = false

    /**
     * A zero-length linear animation sets the value at time. It is skipped when the live value
     * already matches.
     */
    private fun setPropertyIfChanged(property: FloatProperty, value: Float, time: Long) {
        if (property.liveValue != value) {
            property.animate(TimedAnimation(value, 0L, LinearEasing.getInstance()), time)
        }
    }

    fun setAutoSizeEnabled(enabled: Boolean) {
        // no-op
    }

    override fun applyTriggers(context: EngineHandle) {
        super.applyTriggers(context)
        isPreview = context.engineContext.isPreview()
    }

    /**
     * Updates auto-size dimensions based on the rendered text bounds.
     * Adjusts this layer's width/height when auto-sizing is active.
     *
     * @param renderedWidth The rendered text width (excluding padding).
     * @param renderedHeight The rendered text height (excluding padding).
     * @param time The time for property animation.
     */
    fun updateAutoSize(renderedWidth: Float, renderedHeight: Float, time: Long) {
        if (sizeMode.isAuto()) {
            autoHeight = renderedHeight + paddingTop + paddingBottom + getInsideBorderWidth() * 2
            setPropertyIfChanged(heightProperty, autoHeight, time)
        }

        if (sizeMode.isAutoWidth()) {
            autoWidth = renderedWidth + paddingLeft + paddingRight + getInsideBorderWidth() * 2
            setPropertyIfChanged(widthProperty, autoWidth, time)
        }
    }

    override fun onPropertyChanged(property: BindableProperty<*>) {
        super.onPropertyChanged(property)

        // In preview, size changes never turn auto sizing off.
        if (isPreview) return

        if (sizeMode == SizingMode.FIXED_SIZE) return

        val height = property == heightProperty
        if (height) {
            // Any height other than the value updateAutoSize last wrote counts as a manual edit,
            // so sizing becomes fixed.
            if (heightProperty.liveValue != autoHeight) {
                sizeMode = SizingMode.FIXED_SIZE
            }
        } else {
            // A manual width edit switches to AUTO_HEIGHT rather than fixed sizing.
            if (property == widthProperty && widthProperty.liveValue != autoWidth) {
                sizeMode = SizingMode.AUTO_HEIGHT
            }
        }
    }

    override fun applyBorderPosition(time: Long) {
        super.applyBorderPosition(time)

        // Restores the captured mode. The setter notifies only if it differs.
        sizeMode = pendingSizeMode
    }

    override fun commitBorderPosition() {
        super.commitBorderPosition()

        pendingSizeMode = sizeMode
    }
}

/*
 * Keeps a color as three FloatProperty channels, each clamped to 0..255, so every channel can be
 * animated on its own. A channel's value change only reaches listener2, which sets dirty. Each
 * public method touches all three channels first and then checks dirty, so it rebuilds
 * currentValue from the rounded channel values and sends one notifyValueChanged. Changing and
 * settled events from the channels are passed straight on.
 */
package app.animation

import app.easing.Easing
import app.expression.ast.NumberExpr
import app.layout.Color2
import app.layout.Timing
import app.model.enums.MeasureUnit
import kotlin.math.round

class ColorProperty(
    parentId: String,
    name: String,
    key: PropertyKey,
    initial: Color2,
    listener: BindableProperty.Listener?
) :
    BindableProperty<Color2>(parentId, name, key, initial, listener) {

    private val redChannel: FloatProperty
    private val greenChannel: FloatProperty
    private val blueChannel: FloatProperty

    /**
     * Set by a channel's value change and cleared once the combined color has been published.
     */
    private var dirty = false
    /**
     * A channel attach only sets dirty, so the color sends one notifyValueChanged after all three
     * channels are applied instead of up to three.
     */
    private val listener2 = object : BindableProperty.Listener {
        override fun onValueChanged(property: BindableProperty<*>) {
            markDirty(true)
        }

        override fun onChanging(property: BindableProperty<*>) {
            // Not batched: each channel's animate calls notifyChanging, so one color animation
            // raises it once per channel.
            notifyChanging()
        }

        override fun onSettled(property: BindableProperty<*>) {
            notifySettled()
        }
    }

    init {
        // listener2 must be declared above this block so it is already initialized when it is
        // passed here.
        redChannel = FloatProperty(parentId, "fillColorRed", null, 255f, MeasureUnit.NONE, 0F, 255F, listener2)
        greenChannel = FloatProperty(parentId, "fillColorGreen", null, 255f, MeasureUnit.NONE, 0F, 255F, listener2)
        blueChannel = FloatProperty(parentId, "fillColorBlue", null, 255f, MeasureUnit.NONE, 0F, 255F, listener2)
        // Replaces the 255 placeholders with the initial color as the default of the color and of
        // each channel.
        setColorImmediate(initial)
    }

    override val value: Color2
        get() = currentColor()

    override fun advance(time: Long): Boolean {
        // The channels' own notifications only set dirty here; the one notification for the color
        // comes below.
        redChannel.advance(time)
        greenChannel.advance(time)
        blueChannel.advance(time)
        var hasChanged = false
        if (dirty) {
            currentValue = currentColor()
            dirty = false
            hasChanged = true
            notifyValueChanged()
        }
        return hasChanged
    }

    override fun reset() {
        // A channel whose value differed from its default notifies on reset, which sets dirty;
        // reset leaves currentValue as super.reset set it.
        super.reset()
        redChannel.reset()
        greenChannel.reset()
        blueChannel.reset()
        if (dirty) {
            dirty = false
            notifyValueChanged()
        }
    }

    override fun update() {
        // This re-syncs any running channel animation to its current value, which stops it.
        redChannel.update()
        greenChannel.update()
        blueChannel.update()
    }

    fun currentColor(): Color2 {
        // kotlin.math.round sends ties to the even integer, so 126.5 gives 126 and 127.5 gives
        // 128.
        val red = round(redChannel.liveValue).toInt()
        val green = round(greenChannel.liveValue).toInt()
        val blue = round(blueChannel.liveValue).toInt()
        return Color2(red, green, blue)
    }

    fun toHexString(): String? {
        val red = round(redChannel.liveValue).toInt()
        val green = round(greenChannel.liveValue).toInt()
        val blue = round(blueChannel.liveValue).toInt()
        // Uses the same rounding as currentColor, so the hex string and the color agree.
        return Color2.toHex(red, green, blue)
    }

    fun setColor(color: Color2) {
        // A channel's setImmediate notifies only when its value differs or an animation was
        // running; that is the only case where dirty gets set.
        currentValue = color
        redChannel.setImmediate(color.red.toFloat())
        greenChannel.setImmediate(color.green.toFloat())
        blueChannel.setImmediate(color.blue.toFloat())
        if (dirty) {
            currentValue = currentColor()
            dirty = false
            notifyValueChanged()
        }
    }

    fun setColorImmediate(color: Color2) {
        setDefault(color)
        redChannel.setDefault(color.red.toFloat())
        greenChannel.setDefault(color.green.toFloat())
        blueChannel.setDefault(color.blue.toFloat())
    }

    fun markDirty(dirty: Boolean) {
        this.dirty = dirty
    }

    fun animate(color: Color2, time: Long, timing: Timing) {
        // FloatProperty.animate drops the animation while the channel has tracked changes, and it
        // changes the value at once only for a zero duration. So in most cases dirty stays false
        // here and advance publishes later.
        redChannel.animate(
            TimedAnimation(
                NumberExpr(color.red.toFloat()),
                timing
            ), time
        )
        greenChannel.animate(
            TimedAnimation(
                NumberExpr(color.green.toFloat()),
                timing
            ), time
        )
        blueChannel.animate(
            TimedAnimation(
                NumberExpr(color.blue.toFloat()),
                timing
            ), time
        )
        if (dirty) {
            currentValue = currentColor()
            dirty = false
            notifyValueChanged()
        }
    }

    fun animateWithEasing(color: Color2, time: Long, duration: Long, easing: Easing) {
        // Works the same as animate, but takes the duration and easing directly instead of a
        // Timing.
        redChannel.animate(
            TimedAnimation(
                NumberExpr(color.red.toFloat()),
                duration,
                easing
            ), time
        )
        greenChannel.animate(
            TimedAnimation(
                NumberExpr(color.green.toFloat()),
                duration,
                easing
            ), time
        )
        blueChannel.animate(
            TimedAnimation(
                NumberExpr(color.blue.toFloat()),
                duration,
                easing
            ), time
        )
        if (dirty) {
            currentValue = currentColor()
            dirty = false
            notifyValueChanged()
        }
    }
}

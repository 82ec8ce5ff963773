/*
 * Holds a float that is driven either by an AnimatedValue or by a ValueChangeTracker; both are
 * created on first use. While the tracker holds any change it has priority: new animations are
 * dropped, and advance recomputes from the tracker. Otherwise advance steps the animation. When
 * control passes from one to the other, setValueImmediate re-syncs the animation to currentValue.
 * The two share one range transform.
 */
package app.animation

import app.math.range.AngleNormalizer
import app.math.range.FloatTransform
import app.math.range.RangeClamp
import app.model.enums.MeasureUnit

class FloatProperty(
    parentId: String,
    name: String,
    key: PropertyKey?,
    value: Float,
    val unit: MeasureUnit,
    min: Float? = null,
    max: Float? = null,
    listener: BindableProperty.Listener?,
) : BindableProperty<Float>(parentId, name, key, value, listener) {

    private var animation: AnimatedValue? = null
    private var changeTracker: ValueChangeTracker? = null
    /**
     * DEGREE wins even when min or max are given; with neither, values pass through unchanged.
     */
    private val range: FloatTransform? = when {
        unit == MeasureUnit.DEGREE -> AngleNormalizer.getInstance()
        min != null || max != null -> RangeClamp.obtain(min, max)
        else -> null
    }

    private fun getChangeTracker(): ValueChangeTracker {
        var tracker = changeTracker
        if (tracker == null) {
            tracker = ValueChangeTracker(range)
            changeTracker = tracker
        }
        return tracker
    }

    private fun getAnimation(): AnimatedValue {
        var anim = animation
        if (anim == null) {
            // Seeded with liveValue at first use, so the first animation starts from the value
            // shown.
            anim = AnimatedValue(liveValue, range)
            animation = anim
        }
        return anim
    }

    fun setImmediate(value: Float) {
        // A running animation counts as a change even when the value is equal, since
        // setValueImmediate cancels it.
        val hasChanged = currentValue != value || animation?.isActive == true
        currentValue = value
        animation?.setValueImmediate(value)
        if (hasChanged) {
            notifyValueChanged()
        }
    }

    fun animate(timeline: Timeline, time: Long) {
        val tracker = changeTracker
        // Changes tracked by the ValueChangeTracker have priority, so the animation is ignored.
        if (tracker?.hasChanges() == true) {
            return
        }
        val animation = getAnimation()
        val hasChanged = animation.play(timeline, time)
        if (hasChanged) {
            currentValue = animation.value
            notifyValueChanged()
        }
        // Sent even when play produced no visible change, because an animation with a duration
        // only moves in later advance calls.
        notifyChanging()
    }

    fun applyChange(change: ValueLimits, time: Long) {
        val tracker = getChangeTracker()
        // Only for the first change: the running animation is sampled at this time, so the tracker
        // starts from the value on screen and not from a stale one.
        if (!tracker.hasChanges() && animation?.isActive == true) {
            val animation = animation!!
            val hasUpdated = animation.update(time)
            if (hasUpdated) {
                currentValue = animation.value
            }
        }
        val hasChanged = tracker.addChange(currentValue, change)
        if (hasChanged) {
            currentValue = tracker.currentValue
            notifyValueChanged()
        }
        // Pins the animation to the tracked value, which stops any running animation.
        animation?.setValueImmediate(currentValue)
        notifyChanging()
    }

    fun removeChange(change: ValueLimits) {
        val tracker = changeTracker
        if (tracker != null) {
            val hasChanged = tracker.removeChange(change)
            if (hasChanged) {
                currentValue = tracker.currentValue
                notifyValueChanged()
            }
            // Only once the last change is gone does the animation get re-synced, so later
            // animations start from the final value.
            if (!tracker.hasChanges()) {
                animation?.setValueImmediate(currentValue)
            }
        }
    }

    override fun advance(time: Long): Boolean {
        val tracker = changeTracker
        val animation = animation
        if (tracker?.hasChanges() == true) {
            if (tracker.recompute()) {
                currentValue = tracker.currentValue
                notifyValueChanged()
                return true
            }
        } else if (animation?.update(time) == true) {
            currentValue = animation.value
            notifyValueChanged()
            return true
        }
        // Sent on every advance that changes nothing while neither the tracker nor the animation
        // is active, not only once.
        if (!isAnimating()) {
            notifySettled()
        }
        return false
    }


    override fun reset() {
        // Computed before super.reset, which presumably sets currentValue back to the default.
        val changed = currentValue != defaultValue
        super.reset()
        changeTracker?.reset()
        animation?.setValueImmediate(currentValue)
        if (changed) {
            notifyValueChanged()
        }
    }

    override fun update() {
        if (animation?.isActive == true) {
            animation?.setValueImmediate(currentValue)
        }
    }

    fun scaleValue(scale: Float): Float {
        // A liveValue of 40 with scale 0.5 returns 20; the stored value is not modified.
        return liveValue * scale
    }

    fun isAnimating(): Boolean {
        return changeTracker?.hasChanges() == true || animation?.isActive == true
    }

    override val value: Float
        get() = liveValue
}

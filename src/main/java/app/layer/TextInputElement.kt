/*
 * A text input layer that stores input settings such as text, input type, IME action, read-only
 * and focusability, and passes focus requests, focus-state reports and return-key firings to its
 * registered listeners and triggers. Its auto-grow mode sets the height from the content height
 * plus padding and borders, clamped between minHeight and maxHeight. Auto-grow switches itself off
 * when something else changes the height while the keyboard is closed. commitBorderPosition makes
 * the current height the new minHeight and saves the autoGrow flag, which applyBorderPosition
 * restores. applyTriggers records the keyboard state and hands the engine handle to every
 * return-key trigger.
 */
package app.layer

import app.animation.BindableProperty
import app.animation.FloatProperty
import app.animation.TimedAnimation
import app.easing.LinearEasing
import app.layout.Color2
import app.scene.player.EngineHandle
import app.trigger.input.ReturnKeyTrigger

class TextInputElement(
    namespace: String, id: String, parent: ContainerLayer?,
) : TextElement(namespace, id, LayerType.TEXT_INPUT, parent) {

    enum class Theme { DARK, LIGHT }
    enum class InputType { TEXT, URL, EMAIL, NUMBER, TEXT_PASSWORD, NUMBER_PASSWORD }
    enum class ImeAction { DONE, GO, NEXT, SEND, SEARCH, NEW_LINE }

    fun interface FocusRequestListener {
        fun onFocusRequest(element: TextInputElement, requestFocus: Boolean, requestKeyboard: Boolean)
    }

    interface FocusStateListener {
        fun onFocusState(element: TextInputElement, hasFocus: Boolean, time: Long)
    }

    /**
     * Refreshed only in applyTriggers; while it is true, height changes never switch auto-grow
     * off.
     */
    private var keyboardOpen = false
    var text = ""
        private set
    var color = Color2.defaultColor()
        private set
    var placeholderOpacity = 100f
        private set
    var inputType = InputType.TEXT
    var imeAction = ImeAction.DONE
    private var multiline = false
    private var focusable = true
    private var readOnly = false

    private var autoGrow = false
    private var minHeight = 0f
    private var maxHeight: Float? = null
    private var autoGrowState = false
    /**
     * The last height target set by updateHeight, which onPropertyChanged uses to tell its own
     * height changes from outside ones.
     */
    private var computedHeight = 0f

    private val focusRequestListeners = ArrayList<FocusRequestListener>()
    private val focusStateListeners = ArrayList<FocusStateListener>()

    private val triggers2 = ArrayList<ReturnKeyTrigger>()

    fun isMultiline(): Boolean = multiline

    fun isReadOnly(): Boolean = readOnly

    fun getMinHeight(): Float = minHeight

    fun isFocusable(): Boolean = focusable

    fun addTrigger(trigger: ReturnKeyTrigger) {
        triggers2.add(trigger)
    }

    fun addFocusRequestListener(focusRequestListener: FocusRequestListener) {
        focusRequestListeners.add(focusRequestListener)
    }

    fun removeFocusRequestListener(focusRequestListener: FocusRequestListener) {
        focusRequestListeners.remove(focusRequestListener)
    }

    /**
     * Listeners are called in registration order, and requestKeyboard defaults to false.
     */
    fun notifyFocusRequest(requestFocus: Boolean, requestKeyboard: Boolean = false) {
        for (listener in focusRequestListeners) {
            listener.onFocusRequest(this, requestFocus, requestKeyboard)
        }
    }

    fun notifyFocusState(hasFocus: Boolean, time: Long) {
        for (listener in focusStateListeners) {
            listener.onFocusState(this, hasFocus, time)
        }
    }

    /**
     * Fires every return-key trigger with the same time, in the order the triggers were added.
     */
    fun notifyTriggers(time: Long) {
        for (trigger in triggers2) {
            trigger.fire(time)
        }
    }

    /**
     * Triggers are reset with the layer and receive the new context on the next applyTriggers.
     */
    override fun resetState() {
        super.resetState()
        for (trigger in triggers2) {
            trigger.reset()
        }
    }

    fun addFocusStateListener(focusStateListener: FocusStateListener) {
        focusStateListeners.add(focusStateListener)
    }

    override fun applyTriggers(context: EngineHandle) {
        super.applyTriggers(context)
        // The keyboard state is read here once per call and stays fixed until the next
        // applyTriggers.
        keyboardOpen = context.engineContext.isKeyboardOpen()
        triggers2.forEach { it.setContext(context) }
    }

    /**
     * Restores the autoGrow flag captured by commitBorderPosition, undoing a switch-off caused by an outside
     * height change.
     */
    override fun applyBorderPosition(time: Long) {
        super.applyBorderPosition(time)
        this.autoGrow = autoGrowState
    }

    /**
     * The current height becomes the floor for auto-growing, maxHeight is raised to at least that
     * floor, and the autoGrow flag is kept for applyBorderPosition.
     */
    override fun commitBorderPosition() {
        super.commitBorderPosition()
        minHeight = heightProperty.liveValue
        applyMaxHeight()
        autoGrowState = autoGrow
    }

    private fun animateValue(property: FloatProperty, target: Float, time: Long) {
        // Equal values start no animation; otherwise a zero-length linear animation moves the
        // property straight to the target at the given time.
        if (property.liveValue != target) {
            property.animate(TimedAnimation(target, 0L, LinearEasing.getInstance()), time)
        }
    }

    override fun onPropertyChanged(property: BindableProperty<*>) {
        super.onPropertyChanged(property)
        // With the keyboard open, any height change leaves auto-growing on.
        if (keyboardOpen) return

        // A height change from outside ends auto-growing
        if (autoGrow && property == heightProperty &&
            heightProperty.liveValue != computedHeight
        ) {
            this.autoGrow = false
        }
    }

    fun updateHeight(height: Float, time: Long) {
        // When auto-grow is off, nothing happens and computedHeight keeps its previous value.
        if (autoGrow) {
            // For example, height 40 with padding 8 and 8 and an inside border of 2 gives 40 + 16
            // + 4 = 60; a minHeight of 50 keeps 60, and a maxHeight of 55 then caps it at 55.
            val raw = height + paddingTop + paddingBottom + getInsideBorderWidth() * 2
            computedHeight = maxOf(raw, minHeight)
            val max = maxHeight
            if (max != null) computedHeight = minOf(computedHeight, max)
            animateValue(heightProperty, computedHeight, time)
        }
    }

    fun setTheme(value: Theme) {
        // The theme is not stored.
    }

    fun setColor(value: Color2) {
        this.color = value
    }

    fun setPlaceholderOpacity(value: Float) {
        this.placeholderOpacity = value
    }

    fun setReadOnly(value: Boolean) {
        this.readOnly = value
    }

    fun setAutoGrow(value: Boolean) {
        this.autoGrow = value
    }

    fun setMaxHeight(value: Float?) {
        // Null removes the cap; the value is only raised to minHeight on the next
        // commitBorderPosition.
        this.maxHeight = value
    }

    fun setFocusable(value: Boolean) {
        this.focusable = value
    }

    fun setText(value: String) {
        this.text = value
    }

    fun setMultiline(value: Boolean) {
        this.multiline = value
    }

    private fun applyMaxHeight() {
        // Raises a cap that is below the floor, so maxHeight 40 with minHeight 60 becomes 60; a
        // null maxHeight stays null.
        maxHeight?.let { setMaxHeight(maxOf(it, minHeight)) }
    }
}

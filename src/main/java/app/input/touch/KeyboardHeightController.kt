/*
 * Tracks the focused text input element and publishes the keyboard height to every height variable
 * once focus settles. A focus request posts a delayed publication. Whichever comes first of a
 * visible-keyboard report, another focus or the delay publishes the height and marks the layer
 * focused. A released touch whose session does not contain the focused layer drops its focus.
 */
package app.input.touch

import app.layer.TextInputElement
import app.variables.NumberVariable
import io.vallavo.core.utils.TaskDispatcher

public class KeyboardHeightController(
    private val keyboardHeightVariables: MutableList<NumberVariable>,
    private val delayRunner: TaskDispatcher,
):TouchRouter.TouchObserver
{
    private var keyboardHeight:Int = 0
    // Non-null only while a focus is waiting for its height; the posted lambda compares itself to
    // this field by identity.
    private var pendingCallback: (() -> Unit)? = null
    private var activeLayer:TextInputElement? = null

    override fun observe(touchSession: TriggerGroup, event: TouchTracker) {
        val layer = activeLayer ?: return
        if(layer.isFocusable() && !touchSession.containsLayer(layer))
        {
            setActiveLayer(layer, false, event.timestamp)
            touchSession.markFired()
        }
    }

    // Clearing the pending callback stops its delayed publication from running.
    private fun cancelPendingCallback() {
        pendingCallback = null
    }

    private fun applyKeyboardHeight(layer: TextInputElement, timestamp:Long)
    {
        for(variable in keyboardHeightVariables)
        {
            variable.setValue(keyboardHeight.toFloat())
        }
        layer.notifyFocusState(true, timestamp)
    }

    // Cancels the pending publication before notifying, so a delayed publication cannot report the
    // dismissed layer focused afterwards.
    private fun dismissActiveLayer(timestamp: Long) {
        val currentLayer = this.activeLayer ?: return
        this.activeLayer = null
        cancelPendingCallback()
        currentLayer.notifyFocusRequest(false)

        currentLayer.notifyFocusState(false, timestamp)

    }



    public fun onKeyboardVisibility(
        isVisible: Boolean,
        height: Int,
        timestamp: Long
    ) {
        if (isVisible) {
            this.keyboardHeight = height

            // A focus still waiting is completed at once with this report's timestamp; otherwise
            // the height is only stored for later publications.
            if (pendingCallback != null) {
                cancelPendingCallback()
                val currentLayer = activeLayer
                if (currentLayer != null) {
                    applyKeyboardHeight(currentLayer, timestamp)
                }
            }
        }
    }

    public fun setActiveLayer(layer: TextInputElement, isFocused: Boolean, timestamp: Long) {
        if (isFocused) {
            if (this.activeLayer == layer) return

            // A previous focus still waiting is completed first, so that layer receives focus true
            // just before dismissal reports false.
            if (this.pendingCallback != null) {
                cancelPendingCallback()
                val currentLayer = this.activeLayer
                if (currentLayer != null) {
                    applyKeyboardHeight(currentLayer, timestamp)
                }
            }

            if (this.activeLayer != null) {
                dismissActiveLayer(timestamp)
            }

            this.activeLayer = layer

            // Declared before assignment so the lambda can refer to itself. Example: a focus at
            // 2000 with no keyboard report publishes at 2500; if another focus replaced it
            // meanwhile, the field holds a different lambda and this one does nothing.
            lateinit var callback: () -> Unit
            callback = {
                if (this.pendingCallback === callback) {
                    this.pendingCallback = null
                    applyKeyboardHeight(layer, timestamp + KEYBOARD_HEIGHT_DELAY_MS)
                }
            }
            this.pendingCallback = callback

            delayRunner.postDelayed(pendingCallback!!, KEYBOARD_HEIGHT_DELAY_MS)
            layer.notifyFocusRequest(true)
        } else {
            if (layer == this.activeLayer) {
                dismissActiveLayer(timestamp)
            }
        }
    }

    companion object {
        private val KEYBOARD_HEIGHT_DELAY_MS: Int = 500
    }

}

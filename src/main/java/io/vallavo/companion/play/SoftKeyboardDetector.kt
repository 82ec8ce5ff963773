/*
 * Measures the soft keyboard's height with an invisible, zero-width popup window shown over the
 * activity's content view, watching how far the popup's visible display frame is pushed up. Each
 * global layout of the popup recomputes the height from the usable screen size, the real display
 * size and that frame. The listener is called only when the value changes. On Android R and later,
 * a window insets listener pads the popup's content by the IME inset; on older releases, the
 * popup's soft input mode asks for resizing instead. release drops the activity and listener and
 * dismisses the popup.
 */
package io.vallavo.companion.play

import android.app.Activity
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.annotation.RequiresApi

class SoftKeyboardDetector(activity: Activity, keyboardHeightListener: KeyboardHeightListener?) :
    PopupWindow() {

    companion object {
        private val TAG = SoftKeyboardDetector::class.java.simpleName

        @RequiresApi(Build.VERSION_CODES.R)
        fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
            applyImeInsets(view, insets)
            return insets
        }

        @RequiresApi(Build.VERSION_CODES.R)
        private fun applyImeInsets(view: View, insets: WindowInsets): WindowInsets {
            // Only the IME inset is applied, as bottom padding, and the other three paddings keep
            // their current values.
            val i = insets.getInsets(WindowInsets.Type.ime())
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, i.bottom)
            return insets
        }
    }

    fun interface KeyboardHeightListener {
        fun onKeyboardHeightChanged(virtualKeyboardHeight: Int)
    }

    private var anchorView: View? = null
    private var popupContentView: View? = null
    private var activity: Activity? = activity
    private var listener: KeyboardHeightListener? = keyboardHeightListener
    /**
     * Last height reported to the listener; it starts at 0, so no callback fires while the
     * keyboard stays hidden.
     */
    private var keyboardHeight = 0
    private val realSize = Point()
    private val screenSize = Point()
    private val visibleFrame = Rect()

    init {
        anchorView = activity.findViewById(android.R.id.content)
        // A zero-width, full-height popup whose visible frame shrinks when the keyboard shows
        popupContentView = View(activity)
        setContentView(popupContentView)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            contentView.setOnApplyWindowInsetsListener { view, insets -> onApplyWindowInsets(view, insets) }
        } else {
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        }
        // INPUT_METHOD_NEEDED lets the popup window interact with the input method, so the
        // keyboard affects the popup's window.
        inputMethodMode = INPUT_METHOD_NEEDED
        width = 0
        height = WindowManager.LayoutParams.MATCH_PARENT
        popupContentView?.viewTreeObserver?.addOnGlobalLayoutListener { onGlobalLayout() }
        // Showing is posted to the anchor's queue so it runs after the current pass, once the
        // content view can host a window.
        anchorView?.post { showPopup() }
    }

    private fun onGlobalLayout() {
        updateKeyboardHeight()
    }

    private fun showPopup() {
        Log.d(TAG, "Attaching PopupView ${anchorView?.x}, ${anchorView?.y}")
        try {
            anchorView?.let { showAtLocation(it, 0, 0, 0) }
        } catch (e: RuntimeException) {
            Log.d(TAG, "Ignoring an error while initializing SoftKeyboardDetector", e)
        }
    }

    private fun updateKeyboardHeight() {
        // After release the activity is null, so late layout callbacks do nothing.
        val activity = activity ?: return
        val windowManager = activity.windowManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = windowManager.currentWindowMetrics
            val insets = metrics.windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars() or WindowInsets.Type.displayCutout()
            )
            screenSize.x = metrics.bounds.width()
            // The usable height leaves out the bottom navigation bar and cutout insets, which is
            // where the visible frame ends when no keyboard is up.
            screenSize.y = metrics.bounds.height() - insets.bottom
            // The largest window is the real display size. activity.display throws
            // UnsupportedOperationException where the activity's context is not associated with a
            // display (as under Robolectric).
            windowManager.maximumWindowMetrics.bounds.let { realSize.set(it.width(), it.height()) }
        } else {
            val display = windowManager.defaultDisplay
            display.getSize(screenSize)
            display.getRealSize(realSize)
        }
        popupContentView?.getWindowVisibleDisplayFrame(visibleFrame)
        // No keyboard when the visible frame reaches the bottom of the usable screen
        val keyboardHeight = if (screenSize.y - visibleFrame.bottom == 0) {
            0
        } else {
            realSize.y - visibleFrame.bottom
        }

        Log.d(
            TAG,
            "OnGlobalLayout screen=$screenSize full=$realSize view=$visibleFrame height=$keyboardHeight"
        )

        if (keyboardHeight != this.keyboardHeight) {
            this.keyboardHeight = keyboardHeight
            listener?.onKeyboardHeightChanged(keyboardHeight)
        }
    }

    fun release() {
        Log.d(TAG, "Dismissing")
        listener = null
        activity = null
        // The listener and activity are cleared before dismissing, so any layout pass that follows
        // returns early without calling the listener.
        dismiss()
    }
}

/*
 * Window helpers built on the deprecated system UI flags and window inset getters, hence the
 * suppressions.
 */
package app.ui

import android.content.res.Resources
import android.view.View
import android.view.Window

object SystemBars {
    /**
     * Hides the status and navigation bars; they come back for a moment on a swipe from the edge.
     */
    @Suppress("DEPRECATION")
    fun applyImmersiveMode(window: Window?) {
        window ?: return
        // Assigns the whole flag set rather than adding to it, so other system UI flags set
        // earlier are cleared.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    /**
     * The bottom inset of the window, or the platform's navigation bar height before the window
     * is attached.
     */
    @Suppress("DEPRECATION")
    fun getNavigationBarHeight(window: Window, resources: Resources): Int {
        window.decorView.rootWindowInsets?.let { return it.systemWindowInsetBottom }
        val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        // getIdentifier returns 0 when no such dimen exists, and the height is then 0.
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }
}

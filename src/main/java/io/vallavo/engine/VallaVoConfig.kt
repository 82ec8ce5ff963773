/*
 * Collects per-app engine settings from a Context and a license string: the package name, cache
 * and font directories named vallavo under the app's cache and files dirs, a bitmap slice size,
 * and a memory budget for drawables. VallaVoEngine.initialize reads these to check the license and
 * to size its image cache, drawable factory and resource manager.
 */
package io.vallavo.engine

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.view.WindowInsets
import android.view.WindowManager
import androidx.annotation.Keep
import java.io.File

/**
 * Configuration for initializing the VallaVo engine.
 */
@Keep
class VallaVoConfig(context: Context, val licenseStr: String) {
    internal val appPackageName: String = context.packageName
    internal var cacheDir: File = File(context.cacheDir, "vallavo")
    internal var fontDir: File = File(context.filesDir, "vallavo")
    /**
     * Evaluated once, in the constructor, from the window size at that moment.
     */
    internal var bitmapSliceSize: Int = detectBitmapSliceSize(context)
    /**
     * Seven tenths of the heap limit; a 512 MB maximum heap gives about 358 MB.
     */
    internal var drawableCacheMemorySize: Long = Runtime.getRuntime().maxMemory() * 7 / 10

    var controlGestureEnabled = false

    private fun detectBitmapSliceSize(context: Context): Int {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = windowManager.currentWindowMetrics
            val insets = metrics.windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars() or WindowInsets.Type.displayCutout(),
            )
            val barWidth = insets.right + insets.left
            val barHeight = insets.top + insets.bottom
            val rect = metrics.bounds
            // Uses the shorter usable side after subtracting navigation-bar and cutout insets; a
            // 1080x2400 window with 200 px of vertical insets gives min(1080, 2200) = 1080.
            Math.min(rect.width() - barWidth, rect.height() - barHeight)
        } else {
            val display = windowManager.defaultDisplay
            val point = Point()
            display.getSize(point)
            Math.min(point.x, point.y)
        }
    }
}

/*
 * Blurs a bitmap with the RenderScript intrinsic blur. Each call creates its own RenderScript
 * context, input and output allocations and script, writes the result into a new bitmap of the
 * same size and config, and then destroys all four objects.
 */
package io.vallavo.engine.blur

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import kotlin.math.min

class RenderScriptBlur(private val context: Context): Blurer {
    private val maxRadius = 25f

    override val maxBlurRadius get() = maxRadius
    override fun blur(inBitmap: Bitmap, radius: Float): Bitmap {
        val rs = RenderScript.create(context)
        val input = Allocation.createFromBitmap(rs, inBitmap)
        val outBitmap = Bitmap.createBitmap(inBitmap.width, inBitmap.height, inBitmap.config!!)
        val output = Allocation.createFromBitmap(rs, outBitmap)
        val script = ScriptIntrinsicBlur.create(rs, Element.RGBA_8888(rs))

        // Radii above 25 are clamped, so 40 becomes 25, matching maxBlurRadius.
        script.setRadius(min(radius, maxRadius))
        script.setInput(input)
        script.forEach(output)

        output.copyTo(outBitmap)

        output.destroy()
        input.destroy()
        rs.destroy()
        script.destroy()

        return outBitmap
    }
}

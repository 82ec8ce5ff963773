/*
 * Picks the quickReject overload by SDK level: from API 30 it passes only the rect, and below that
 * it also passes Canvas.EdgeType.BW.
 */
package io.vallavo.engine.graphics

import android.graphics.Canvas
import android.graphics.RectF
import android.os.Build

object CanvasCompat {
    fun isRectRejected(canvas: Canvas, rectF: RectF): Boolean {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> canvas.quickReject(rectF)
            else -> canvas.quickReject(rectF, Canvas.EdgeType.BW)
        }
    }
}

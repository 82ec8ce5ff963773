/*
 * Splits the bitmap once, at construction, into a row-major grid of tiles, each kept with its
 * source rectangle. draw maps every source rectangle into the destination with one x and one y
 * scale.
 */
package io.vallavo.engine.play.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

/**
 * A decoded bitmap cut into tiles of at most sliceSize x sliceSize pixels, so that no single
 * bitmap drawn is larger than the screen's shorter side. draw scales the tiles into rect.
 */
class FrameCache(bitmap: Bitmap, sliceSize: Int) {
    private val width = bitmap.width
    private val height = bitmap.height
    private val tiles = mutableListOf<Pair<RectF, Bitmap>>()
    private val tileRect = RectF()

    init {
        // A sliceSize of 0 or less gives one tile for the whole bitmap; the 1 keeps size positive
        // for an empty bitmap.
        val size = if (sliceSize <= 0) maxOf(width, height, 1) else sliceSize
        if (width <= size && height <= size) {
            tiles.add(RectF(0f, 0f, width.toFloat(), height.toFloat()) to bitmap)
        } else {
            for (y in 0 until height step size) {
                for (x in 0 until width step size) {
                    // Edge tiles are cut short: a 250 x 100 bitmap with size 100 gives tiles 100,
                    // 100 and 50 wide.
                    val w = minOf(size, width - x)
                    val h = minOf(size, height - y)
                    tiles.add(
                        RectF(x.toFloat(), y.toFloat(), (x + w).toFloat(), (y + h).toFloat()) to
                            Bitmap.createBitmap(bitmap, x, y, w, h)
                    )
                }
            }
        }
    }

    fun draw(canvas: Canvas, rect: RectF, paint: Paint?) {
        // Example: a bitmap 200 wide drawn 100 wide gives sx 0.5, so the tile from x 100 lands at
        // rect.left + 50.
        val sx = rect.width() / width
        val sy = rect.height() / height
        for ((source, tile) in tiles) {
            tileRect.set(
                rect.left + source.left * sx,
                rect.top + source.top * sy,
                rect.left + source.right * sx,
                rect.top + source.bottom * sy
            )
            canvas.drawBitmap(tile, null, tileRect, paint)
        }
    }
}

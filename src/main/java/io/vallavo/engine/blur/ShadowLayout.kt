/*
 * Lays out a shadow bitmap and maps it onto the shadow's on-screen area, stretching the middle of
 * an axis when that axis is long enough. update is the entry point: updateCache records the new
 * inputs and decides whether the cached bitmap is stale, and updateLayout derives the scale,
 * radii, padding and bitmap width and height. updateInnerRect then sets size and innerRect.
 * renderCells reads all of this stored state, including lastX and lastY, so it must run after
 * update.
 */
package io.vallavo.engine.blur

import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import app.layout.FloatQuad
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

class ShadowLayout(
    private val maxSize: Float,
    private val overflowMargin: Int = 1,
    private val overflowThreshold: Int = 10,
) {
    private var scaledSpread: Float = 0f
    private var lastSpread: Float = 0f

    private var lastX = 0f
    private var lastY = 0f

    /**
     * These are per-axis flags: leftOverflow applies to width and topOverflow to height. When
     * true, only the edges of that axis are kept in the bitmap and the middle is stretched.
     */
    private var leftOverflow = false
    private var topOverflow = false

    private var spread = 0f
    private var inset = 0
    private var width = 0
    private var height = 0

    /**
     * padding is in layout units, while intPadding is the same padding scaled and rounded up to
     * bitmap pixels.
     */
    private val padding = FloatEdge(0f, 0f, 0f, 0f)
    private val intPadding = IntEdge(0, 0, 0, 0)

    val size = Point()

    private val clipRect = Rect()
    private val clipRectF = RectF()

    /**
     * These are parallel lists: stops are source edges in bitmap pixels, and coords are the
     * matching destination edges in layout units.
     */
    private val xStops = ArrayList<Int>()
    private val yStops = ArrayList<Int>()

    private val xCoords = ArrayList<Float>()
    private val yCoords = ArrayList<Float>()

    val innerRect = RectF()
    val radii = FloatQuad()
    private val lastRadii = FloatQuad()

    fun getScaledSpread(): Float {
        return scaledSpread
    }

    /**
     * Reads lastSpread, so updateCache must run first. Example: lastSpread 40, maxSize 16 gives
     * 0.25.
     */
    private fun computeScale(): Float {
        var scale = 1f
        while (lastSpread * scale > maxSize) {
            scale *= 0.5f
        }
        return scale
    }

    private fun updateInnerRect() {
        // Example: width 20 and inset 3 give size.x 26 and an inner rect from 3 to 23.
        size.x = inset + width + inset
        size.y = inset + height + inset
        innerRect.left = inset.toFloat()
        innerRect.top = inset.toFloat()
        innerRect.right = (size.x - inset).toFloat()
        innerRect.bottom = (size.y - inset).toFloat()
    }

    // Returns true when an axis stops overflowing, so the cached bitmap must be cleared.
    private fun updateLayout(
        radius: FloatQuad,
        spread: Float,
        innerWidth: Float,
        innerHeight: Float,
    ): Boolean {
        val scale = computeScale()
        radii.convertFrom(radius) { it * scale }

        scaledSpread = spread * scale
        this.spread = spread

        // The value is rounded up, so a spread of 2.5 at scale 1 gives an inset of 3.
        inset = ceil(spread * scale).toInt()

        // Each side gets the spread plus the larger of two radii: first and second for top, third
        // and fourth for bottom, first and fourth for left, and second and third for right.
        padding.top = spread + max(radius.getFirst(), radius.getSecond())
        padding.bottom = spread + max(radius.getThird(), radius.getFourth())
        padding.left = spread + max(radius.getFirst(), radius.getFourth())
        padding.right = spread + max(radius.getSecond(), radius.getThird())

        intPadding.top = ceil(padding.top * scale).toInt()
        intPadding.bottom = ceil(padding.bottom * scale).toInt()
        intPadding.left = ceil(padding.left * scale).toInt()
        intPadding.right = ceil(padding.right * scale).toInt()

        var needsClear = false
        // Example at scale 1 with spread 4 and all radii 8: padding.horizontal is 24, so
        // innerWidth 200 leaves 176, which is over the threshold. width then becomes 24 + 1 = 25
        // instead of 200.
        if (innerWidth - padding.horizontal > overflowThreshold) {
            leftOverflow = true
            width = intPadding.horizontal + overflowMargin
        } else {
            if (leftOverflow) {
                needsClear = true
            }
            leftOverflow = false
            width = (innerWidth * scale).roundToInt()
        }

        if (innerHeight - padding.vertical > overflowThreshold) {
            topOverflow = true
            height = intPadding.vertical + overflowMargin
        } else {
            if (topOverflow) {
                needsClear = true
            }
            topOverflow = false
            height = (innerHeight * scale).roundToInt()
        }

        return needsClear
    }

    /**
     * Changes in radii or spread always invalidate. A size change on an overflowing axis does not,
     * since that axis is stretched. The overflow flags here still hold the previous layout's
     * state.
     */
    private fun updateCache(
        radius: FloatQuad,
        spread: Float,
        innerWidth: Float,
        innerHeight: Float,
    ): Boolean {
        var cacheInvalidated = false
        if (!radius.hasSameValues(lastRadii)) {
            lastRadii.convertFrom(radius) { it }
            cacheInvalidated = true
        }
        if (spread != lastSpread) {
            lastSpread = spread
            cacheInvalidated = true
        }
        if (innerWidth != lastX) {
            // lastX is still stored on an overflowing axis because renderCells uses it for the
            // destination coordinates.
            cacheInvalidated = cacheInvalidated || !leftOverflow
            lastX = innerWidth
        }
        if (innerHeight != lastY) {
            cacheInvalidated = cacheInvalidated || !topOverflow
            lastY = innerHeight
        }
        return cacheInvalidated
    }

    // Splits the shadow into a grid of cells; with overflow, the middle cells are stretched.
    fun renderCells(renderFn: (srcRect: Rect, dstRectF: RectF) -> Unit) {
        xStops.clear()
        yStops.clear()
        xCoords.clear()
        yCoords.clear()

        xStops.add(0)
        xCoords.add(-spread)

        // Overflow adds two inner stops, which gives three cells on this axis instead of one, so
        // renderFn runs 1, 3 or 9 times in total.
        if (leftOverflow) {
            xStops.add(inset + intPadding.left)
            // Continuing the example with inset 4, size.x is 33, so xStops are 0, 16, 17, 33 and
            // xCoords are -4, 12, 188, 204. The single middle source column is stretched over 176
            // units.
            xStops.add(size.x - inset - intPadding.right)
            xCoords.add(padding.left)
            xCoords.add(lastX - padding.right)
        }

        xStops.add(size.x)
        xCoords.add(lastX + spread)

        yStops.add(0)
        yCoords.add(-spread)

        if (topOverflow) {
            yStops.add(inset + intPadding.top)
            yStops.add(size.y - inset - intPadding.bottom)
            yCoords.add(padding.top)
            yCoords.add(lastY - padding.bottom)
        }

        yStops.add(size.y)
        yCoords.add(lastY + spread)

        // The same clipRect and clipRectF objects are overwritten for every cell, so renderFn must
        // use them before returning and must not keep them.
        for (xi in 1 until xStops.size) {
            clipRect.left = xStops[xi - 1]
            clipRect.right = xStops[xi]
            clipRectF.left = xCoords[xi - 1]
            clipRectF.right = xCoords[xi]
            for (yi in 1 until yStops.size) {
                clipRect.top = yStops[yi - 1]
                clipRect.bottom = yStops[yi]
                clipRectF.top = yCoords[yi - 1]
                clipRectF.bottom = yCoords[yi]
                renderFn(clipRect, clipRectF)
            }
        }
    }

    fun update(
        widthPixel: Float,
        heightPixel: Float,
        radius: FloatQuad,
        spread: Float,
    ): Boolean {

        if (
            widthPixel == lastX &&
            heightPixel == lastY &&
            radius.hasSameValues(lastRadii) &&
            spread == lastSpread
        ) {
            return false
        }

        // updateCache runs first because updateLayout's computeScale reads lastSpread. needsClear
        // covers the switch out of overflow, which updateCache cannot see.
        var shouldLayout = updateCache(radius, spread, widthPixel, heightPixel)
        // updateLayout runs on every change, so the flags, padding and scaledSpread follow the new
        // inputs. size and innerRect are refreshed only when the result is true.
        val needsClear = updateLayout(radius, spread, widthPixel, heightPixel)
        shouldLayout = shouldLayout || needsClear

        if (shouldLayout) {
            updateInnerRect()
        }

        return shouldLayout
    }
}

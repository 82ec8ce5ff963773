/*
 * Single-method contract for drawing onto a canvas with an optional paint.
 */
package io.vallavo.engine.render

import android.graphics.Canvas
import android.graphics.Paint

fun interface ContentRenderer {

    fun draw(canvas: Canvas, paint: Paint?)

}

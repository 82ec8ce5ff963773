/*
 * An open shape of type LINE that stores the floats x1, y1, x2 and y2.
 */
package app.shape

import app.model.enums.ShapeType

class Line(val x1: Float, val y1: Float, val x2: Float, val y2: Float) : Shape(ShapeType.LINE, false)

/*
 * A closed shape of type RECT that stores x, y, width, height, rx and ry.
 */
package app.shape

import app.model.enums.ShapeType

class Rect2(val x: Float, val y: Float, val width: Float, val height: Float, val rx: Float, val ry: Float) :
    Shape(ShapeType.RECT, true)

/*
 * A closed shape of type ELLIPSE that stores the floats cx, cy, rx and ry.
 */
package app.shape

import app.model.enums.ShapeType

class Ellipse(val cx: Float, val cy: Float, val rx: Float, val ry: Float) : Shape(ShapeType.ELLIPSE, true)

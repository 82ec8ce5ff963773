/*
 * A closed shape of type POLYGON that holds a mutable list of Point2 values.
 */
package app.shape

import app.layout.Point2
import app.model.enums.ShapeType

class Polygon(pointsString: String, val points: MutableList<Point2>) : Shape(ShapeType.POLYGON, true)

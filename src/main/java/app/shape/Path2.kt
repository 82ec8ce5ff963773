/*
 * A closed shape of type PATH that holds a mutable list of nullable path segments.
 */
package app.shape

import app.action.parser.PathSegment
import app.model.enums.ShapeType

class Path2(d: String, val segmentData: MutableList<PathSegment?>) : Shape(ShapeType.PATH, true)

/*
 * The base for shapes; it pairs a ShapeType with a fixed closed flag that is read through
 * isClosed.
 */
package app.shape

import app.model.enums.ShapeType

abstract class Shape(val type: ShapeType, private val closed: Boolean) {
    val isClosed: Boolean get() {
        return this.closed
    }
}

/*
 * Stores named float values, mirrors the two designated axis names into a point vector, and
 * exposes one chosen attribute as the main value.
 */
package app.input.touch

import app.layout.Point2

class ValueTracker {
    var timestamp: Long = 0L
    val intTimestamp: Int get() = timestamp.toInt()

    private var xName: String? = null
    private var yName: String? = null
    private val values = LinkedHashMap<String, Float>()
    val vector: Point2 = Point2()

    fun getValue(name: String?): Float? {
        return values[name]
    }

    fun setAxisNames(xName: String, yName: String) {
        this.xName = xName
        this.yName = yName
    }

    fun putValue(name: String, value: Float) {
        values[name] = value
        // A name equal to both axes updates only x; values stored before setAxisNames are not
        // copied into the vector.
        if (name == xName) {
            vector.x = value
        } else if (name == yName) {
            vector.y = value
        }
    }

    var mainAttributeName: String? = null
    val mainValue: Float get() = getValue(mainAttributeName) ?: 0f
}

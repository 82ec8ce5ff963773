/*
 * Holds four floats that start at zero, can be compared value by value and can be expanded into a
 * paired array.
 */
package app.layout

class FloatQuad : Quad<Float>(0.0f, 0.0f, 0.0f, 0.0f) {
    private val buffer: FloatArray by lazy { FloatArray(8) }

    fun hasSameValues(other: FloatQuad): Boolean =
            getFirst() == other.getFirst() &&
            getSecond() == other.getSecond() &&
             getThird() == other.getThird() &&
             getFourth() == other.getFourth()

    /**
     * Writes each value twice, in order, giving [a, a, b, b, c, c, d, d]. The same array comes
     * back on every call, so each call overwrites the previous result.
     */
    fun fillBuffer(): FloatArray {
        buffer[0] = getFirst()
        buffer[1] = getFirst()
        buffer[2] = getSecond()
        buffer[3] = getSecond()
        buffer[4] = getThird()
        buffer[5] = getThird()
        buffer[6] = getFourth()
        buffer[7] = getFourth()
        return buffer
    }
}

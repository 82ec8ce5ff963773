/*
 * Parses a point list such as "10,20 30-5" into Point2 values by collecting every number in order
 * and pairing them as x and y.
 */
package app.action.parser

import app.layout.Point2

object PointsParser {

    fun parsePoints(points : String): MutableList<Point2> {

        val numbers = arrayListOf<Float>()

        // A space is inserted before each minus so that "30-5" splits into 30 and -5. Commas and
        // whitespace both separate values, and tokens that are not floats are ignored.
        val tokens = points.replace("-", " -").split(Regex("\\s+"))
        for (token in tokens) {

            for (value in token.split(",")) {
                if (value.toFloatOrNull() != null)
                    numbers.add(value.toFloat())
            }
        }

        // drop the trailing coordinate that has no partner
        if (numbers.size % 2 == 1) {
            numbers.removeAt(numbers.lastIndex)
        }

        val result = ArrayList<Point2>()
        // With fewer than two numbers the range 0..-2 is empty, so an empty list is returned.
        for (i in 0..numbers.size - 2 step 2) {
            result.add(Point2(numbers[i], numbers[i + 1]))
        }

        return result
    }

}

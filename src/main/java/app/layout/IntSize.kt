/*
 * Mutable integer width and height, printed as "width x height".
 */
package app.layout

class IntSize(
    var width: Int,
    var height: Int,
) {
    override fun toString(): String {
        return "$width x $height"
    }
}

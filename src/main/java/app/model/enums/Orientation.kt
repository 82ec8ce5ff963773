/*
 * Lists layout orientations and maps horizontal to the X axis and vertical to Y.
 */
package app.model.enums

/** Layout orientation */
enum class Orientation {
    HORIZONTAL,
    VERTICAL,

    ;

    fun toAxis(): Axis =
        when (this) {
            HORIZONTAL -> Axis.X
            VERTICAL -> Axis.Y
        }
}

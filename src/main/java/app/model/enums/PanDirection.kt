/*
 * Lists pan directions; fromAxis maps X to HORIZONTAL and Y to VERTICAL, and never yields FREE.
 */
package app.model.enums

/** Pan direction */
enum class PanDirection {
    HORIZONTAL,
    VERTICAL,
    FREE,

    ;

    companion object {
        fun fromAxis(axis2D: Axis): PanDirection =
            when (axis2D) {
                Axis.X -> HORIZONTAL
                Axis.Y -> VERTICAL
            }
    }
}

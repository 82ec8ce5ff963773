/*
 * Breaks a swipe direction into its axis, its sign along that axis and its pan direction.
 */
package app.model.enums

/** Swipe direction */
enum class SwipeDirection {
    UP,
    DOWN,
    LEFT,
    RIGHT,

    ;

    fun toAxis(): Axis =
        when (this) {
            UP, DOWN -> Axis.Y
            LEFT, RIGHT -> Axis.X
        }

    /**
     * Combined with toAxis, a LEFT swipe gives X with DECREASE, so applySign turns a distance of
     * 40 into -40.
     */
    fun toDirection(): Direction =
        when (this) {
            UP, LEFT -> Direction.DECREASE
            DOWN, RIGHT -> Direction.INCREASE
        }

    fun toPanDirection(): PanDirection =
        when (this) {
            UP, DOWN -> PanDirection.VERTICAL
            LEFT, RIGHT -> PanDirection.HORIZONTAL
        }
}

package app.model.enums

/** 2D axis (X or Y) for dimension targeting and movement */
enum class Axis {
    /**
     * X pairs with WIDTH and horizontal moves, Y with HEIGHT and vertical moves.
     */
    X,
    Y,
    ;

    /** Get corresponding Dimension */
    fun toDimension(): Dimension = if (this == X) Dimension.WIDTH else Dimension.HEIGHT

    /** Get corresponding PointerGesture (MOVE_HORIZONTAL for X axis, MOVE_VERTICAL for Y axis) */
    fun toMoveType(): PointerGesture = if (this == X) PointerGesture.MOVE_HORIZONTAL else PointerGesture.MOVE_VERTICAL
}

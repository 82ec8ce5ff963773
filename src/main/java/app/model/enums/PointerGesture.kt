package app.model.enums

/** Pointer/gesture semantic for trigger behaviour */
enum class PointerGesture {
    TAP,
    LONG_PRESS,
    TOUCH_UP,
    FLING,
    MOVE_FREE,
    MOVE_VERTICAL,
    MOVE_HORIZONTAL,
    PINCH,
    ROTATE,
    ;

    /** Check if this gesture is the same as [other] or, for MOVE_FREE, covers a single-axis move */
    fun isCompatibleWith(other: PointerGesture): Boolean {
        // The check is one-way: MOVE_FREE accepts single-axis moves, but a single-axis move does
        // not accept MOVE_FREE.
        if (this == other) return true
        if (this == MOVE_FREE && other == MOVE_VERTICAL) return true
        if (this == MOVE_FREE && other == MOVE_HORIZONTAL) return true
        return false
    }

    /**
     * The two move axes pair with each other, while long press pairs with tap only in one
     * direction.
     */
    fun isPairedWith(otherType: PointerGesture): Boolean =
        when (this) {
            MOVE_VERTICAL -> otherType == MOVE_HORIZONTAL
            MOVE_HORIZONTAL -> otherType == MOVE_VERTICAL
            LONG_PRESS -> otherType == TAP
            else -> false
        }
}

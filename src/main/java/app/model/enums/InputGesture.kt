package app.model.enums

/** Input gesture types for various inputs */
enum class InputGesture {
    NORMAL,
    KEYBOARD_PRESS,
    KEYBOARD_TAP,
    LONG_PRESS,
    VIRTUAL_KEY,
    /**
     * NONE is a value of its own, separate from NORMAL.
     */
    NONE,
}

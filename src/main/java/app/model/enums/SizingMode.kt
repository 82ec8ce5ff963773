package app.model.enums

/** Size adjustment mode: fixed frame, or auto-grow based on content */
enum class SizingMode {
    /**
     * isAuto and isContentSized give the same result; AUTO_HEIGHT counts as auto but not as
     * auto-width.
     */
    AUTO_WIDTH,
    AUTO_HEIGHT,
    FIXED_SIZE,

    ;

    /** Grows with content in either axis (auto-width OR auto-height) */
    fun isAuto(): Boolean = this != FIXED_SIZE

    /** Width grows with content */
    fun isAutoWidth(): Boolean = this == AUTO_WIDTH

    /** Frame derived from measured content (the inverse of fixed layout) */
    fun isContentSized(): Boolean = this != FIXED_SIZE

    /** Width is a fixed authored value */
    fun isNotAutoWidth(): Boolean = this != AUTO_WIDTH
}

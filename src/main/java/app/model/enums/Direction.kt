/*
 * Gives a signed direction for value changes: flipping a value's sign, finding the opposite, and
 * testing whether a value or delta has passed a limit.
 */
package app.model.enums

/** Direction for value change and comparison */
enum class Direction {
    INCREASE,
    DECREASE,
    ;

    fun applySign(value: Float): Float =
        when (this) {
            INCREASE -> value
            DECREASE -> -value
        }

    fun exceeds(
        target: Float,
        current: Float,
    ): Boolean =
        when (this) {
            INCREASE -> current > target
            DECREASE -> current < target
        }

    fun opposite(): Direction =
        when (this) {
            INCREASE -> DECREASE
            DECREASE -> INCREASE
        }

    /**
     * For DECREASE the threshold is mirrored: with threshold 10, a delta of -12 passes while -8
     * does not.
     */
    fun beyondThreshold(
        delta: Float,
        threshold: Float,
    ): Boolean =
        when (this) {
            INCREASE -> delta > threshold
            DECREASE -> delta < -threshold
        }
}

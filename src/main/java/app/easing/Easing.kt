/*
 * Base easing curve mapping progress to a value, with a settable time.
 */
package app.easing

abstract class Easing {
    var time = 0L
    abstract fun valueAt(time: Float): Float
        open fun isFinite() = false
}

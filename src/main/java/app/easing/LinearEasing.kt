/*
 * Identity easing; getInstance hands out one shared instance, though the constructor stays public.
 */
package app.easing

class LinearEasing : Easing() {
    companion object {
        private val instance = LinearEasing()

        fun getInstance(): LinearEasing {
            return instance
        }
    }

    override fun valueAt(t: Float): Float {
        return t
    }
}

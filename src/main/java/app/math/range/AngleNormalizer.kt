package app.math.range

/** Normalizes the angle to [0, 360), this also handles negative angles. */
class AngleNormalizer : FloatTransform {
    /**
     * Kotlin's % keeps the sign of the dividend, so -30 % 360 is -30 and adding 360 gives 330; 720
     * gives 0.
     */
    override fun transform(value: Float): Float {
        val num = value % 360
        return if (num < 0) num + 360 else num
    }

    companion object {
        private val INSTANCE = AngleNormalizer()

        /** Returns an instance of the [AngleNormalizer]. */
        fun getInstance(): AngleNormalizer {
            return INSTANCE
        }
    }
}

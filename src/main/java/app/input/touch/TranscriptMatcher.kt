package app.input.touch

/**
 * transcript 문자열이 조건에 맞는지 판별한다.
 */
sealed class TranscriptMatcher {
    /**
     * Sealed: every subclass must sit in this package and module.
     */
    abstract fun matches(transcript: String): Boolean
}

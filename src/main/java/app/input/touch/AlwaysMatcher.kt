/*
 * Matcher that accepts every transcript, including empty ones, unchanged.
 */
package app.input.touch

/**
 * 항상 매칭
 */
object AlwaysMatcher : TranscriptMatcher() {
    override fun matches(transcript: String) = true
}

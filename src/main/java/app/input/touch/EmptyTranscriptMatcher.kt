/*
 * Matches a transcript only when it has no characters at all.
 */
package app.input.touch

object EmptyTranscriptMatcher : TranscriptMatcher() {
    override fun matches(transcript: String): Boolean {
        return transcript.isEmpty()
    }
}

/*
 * Wraps another matcher and passes exactly the transcripts it rejects.
 */
package app.input.touch

class NegatedMatcher(private val inner: TranscriptMatcher) : TranscriptMatcher() 
{
    override fun matches(transcript: String): Boolean = !inner.matches(transcript)
}

package app.input.touch

/**
 * 정규화 후 정확히 일치하는 문구 목록에서 하나라도 맞으면 통과.
 */
class ExactPhraseMatcher(private val phrases: List<String>) : TranscriptMatcher() {
    /**
     * The list constructor uses phrases as given, so they must already be normalized.
     */
    constructor(lines: String) : this(TranscriptUtils.toPhraseList(lines))

    override fun matches(transcript: String): Boolean {
        val normalized = TranscriptUtils.normalize(transcript)
        return phrases.any { normalized == it }
    }
}

package app.input.touch

/**
 * 정규화 후 부분 문자열 일치하는 문구 목록에서 하나라도 포함하면 통과.
 */
class ContainsPhraseMatcher(private val phrases: List<String>) : TranscriptMatcher() {
    constructor(lines: String) : this(TranscriptUtils.toPhraseList(lines))

    override fun matches(transcript: String): Boolean {
        val normalized = TranscriptUtils.normalize(transcript)
        // An empty phrase would match everything; the String constructor drops empty lines.
        return phrases.any { normalized.contains(it) }
    }
}

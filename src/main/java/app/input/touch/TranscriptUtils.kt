package app.input.touch

import java.util.Locale

/**
 * transcript / phrases 공용 정리 함수.
 * 앞뒤 공백 제거 + 소문자 + 일부 문장부호·공백 제거.
 */
object TranscriptUtils {

    /**
     * Strips the listed punctuation and all whitespace: "Hello, World!" becomes "helloworld".
     */
    private val REGEX = "[.,!?\"';:><\\-()\\s]".toRegex()

    /** transcript 단일 문자열을 정리 */
    fun normalize(s: String): String = cleanText(s)

    /** 개행으로 구분된 phrase 목록을 정리 (빈 항목 제거) */
    fun toPhraseList(s: String): List<String> = splitLines(s)

    private fun cleanText(s: String): String {
        // Lowercasing follows the device locale, so results can differ between locales.
        return s.trim()
            .lowercase(Locale.getDefault())
            .replace(REGEX, "")
    }

    /**
     * Lines left empty after cleaning, such as "?!", are dropped.
     */
    private fun splitLines(s: String): List<String> =
        s.split("\n")
            .map { cleanText(it) }
            .filter { it.isNotEmpty() }
}

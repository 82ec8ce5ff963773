package io.vallavo.core.utils

object UrlNormalizer {
    fun normalize(s: String?): String? {
        if (s == null) return null
        val trimmed = s.trim()
        if (trimmed.isEmpty()) return null
        return if (s.contains(":")) trimmed else "http://$trimmed"
    }
}

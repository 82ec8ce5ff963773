/*
 * Joins strings with a separator and splits strings by a regex. Null input gives an empty string
 * or an empty list.
 */
package app.widget.common

object StringUtils {

    fun join(collection: Collection<String>?, separator: String): String {
        if (collection == null) return ""
        var builder: StringBuilder? = null
        for (string in collection) {
            // The separator goes only between elements, so an empty collection yields an empty
            // string.
            if (builder == null) {
                builder = StringBuilder()
            } else {
                builder.append(separator)
            }
            builder.append(string)
        }
        return builder?.toString().orEmpty()
    }

    fun split(str: String?, regex: String): List<String> {
        val matchList = ArrayList<String>()
        if (str != null && str.length > 0) {
            val pattern = Regex(regex)
            val matches = pattern.split(str)

            // Trailing empty pieces are removed, so "a,b,," split on "," gives [a, b].
            matchList.addAll(matches.dropLastWhile { it.isEmpty() }.toTypedArray())
        }
        return matchList
    }
}

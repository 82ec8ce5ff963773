/*
 * Joins a parent and a name with a slash, or returns the name alone when the parent is null or
 * empty.
 */
package io.vallavo.core.utils

object PathUtils {
    fun joinPath(parent: String?, name: String): String {
        return if (parent.isNullOrEmpty()) name else "$parent/$name"
    }
}

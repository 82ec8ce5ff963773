/*
 * Exposes a single log tag: the simple name of ViewTransition.
 */
@file:JvmName("LogTags")

package io.vallavo.companion.view

private val TAG = ViewTransition::class.java.simpleName

fun getTag(): String {
    return TAG
}

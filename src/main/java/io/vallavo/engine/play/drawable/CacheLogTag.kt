/*
 * Holds the log tag shared by the disk cache's log calls.
 */
package io.vallavo.engine.play.drawable

internal object CacheLogTag {
    val tag = PPImageDiskCache::class.java.simpleName
}

/*
 * Holds one disk-cache record and converts it to and from a tab-separated line of id, size and
 * last-access time.
 */
package io.vallavo.engine.play.drawable

import android.util.Log
import java.io.File

internal class CacheEntry(
    val cacheId: String,
    val cachedFile: File,
    val size: Long,
    var lastAccess: Long
) {

    fun serialize(): String = "$cacheId\t$size\t$lastAccess\n"

    companion object Parser {

        fun parse(line: String, cacheDir: File): CacheEntry? {
            // Trailing empty fields are dropped and fields past the third are ignored. For example
            // "abc\t42\t7" yields id abc, size 42 and lastAccess 7, with the file abc inside
            // cacheDir; a non-numeric size or time returns null.
            val data = line.split("\t".toRegex()).dropLastWhile { it.isEmpty() }

            if (data.size < 3) {
                return null
            }

            try {
                val cacheId = data[0]
                return CacheEntry(
                    cacheId,
                    File(cacheDir, cacheId),
                    data[1].toLong(),
                    data[2].toLong()
                )
            } catch (exception: RuntimeException) {
                Log.w(CacheLogTag.tag, "Invalid cache data entry", exception)
                return null
            }
        }
    }
}

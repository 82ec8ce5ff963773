/*
 * DiskCache stores each revision's string as a file at rootDir/<two-digit
 * bucket>/<pieKey>/<revisionNo>. Each write notifies every registered listener, which is how
 * CacheCleaner learns to schedule eviction.
 */
package app.pie.cache

import io.vallavo.core.utils.PPIOUtils

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class DiskCache(private val rootDir: File) {

    interface WriteListener {
        fun onBytesWritten(bytes : Int)
    }

    private val listeners = mutableSetOf<WriteListener>()

    private fun keyDir(pieKey: String): File {
        // The bucket is the sum of the key's character codes mod 100; for example, "AB" gives 65 +
        // 66 = 131 and so bucket "31".
        val digit = pieKey.fold(0) { acc, c -> acc + c.code } % 100
        val dir = File(rootDir, "%02d".format(digit))
        return File(dir, pieKey)
    }

    private fun fileFor(pieKey: String, revisionNo: Int): File {
        return File(keyDir(pieKey), "$revisionNo")
    }

    fun addListener(listener : WriteListener) {
        listeners.add(listener)
    }

    fun remove(pieKey: String, revisionNo: Int) {
        val dir = keyDir(pieKey)

        File(dir, "$revisionNo").takeIf { it.exists() }?.delete()

        // Removes the pie's directory once its last revision is gone; the bucket directory is
        // kept.
        val files = dir.listFiles()

        if (files?.isEmpty() == true) {
            dir.delete()
        }
    }

    fun read(pieKey: String, revisionNo: Int): String? {
        val file = fileFor(pieKey, revisionNo)
        if (file.exists()) {
            return PPIOUtils.toString(FileInputStream(file))
        } else {
            return null
        }
    }

    fun write(pieKey: String, revisionNo: Int, data: String) {
        val dir = keyDir(pieKey)

        if (!dir.exists()) {
            dir.mkdirs()
        }

        FileOutputStream(File(dir, "$revisionNo")).use { PPIOUtils.write(data, it) }

        for (listener in listeners) {
            // Reports the string's character count, which can differ from the encoded file size.
            listener.onBytesWritten(data.length)
        }
    }

}

/*
 * isRooted returns at the first hit and checks the file system on every call, with nothing cached.
 */
package app.kit.companion.util

import android.os.Build
import java.io.File

/**
 * The app's own root check: a build signed with test keys, or an su binary (or Superuser) on one
 * of Android's usual paths.
 */
object DeviceSecurity {
    private val SU_PATHS = arrayOf(
        "/system/bin/su", "/system/xbin/su", "/system/sd/xbin/su",
        "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
        "/su/bin/su", "/system/app/Superuser.apk"
    )

    fun isRooted(): Boolean {
        // When Build.TAGS is null the comparison is false and the path checks decide.
        if (Build.TAGS?.contains("test-keys") == true) return true
        return SU_PATHS.any { File(it).exists() }
    }
}

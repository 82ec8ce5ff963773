/*
 * Checks whether an app package is covered by a signed license string. isPackageLicensed calls
 * parseBundleIds, which Base64-decodes the string and passes the bytes through
 * LicenseCodec.decryptStream into a buffer. It then reads the result as UTF-8 lines, verifies the
 * first line against the second with LicenseCodec.verifySignature, and parses the bundleIds array
 * from the first line as JSON. Every failure is thrown rather than reported as false.
 */
package io.vallavo.engine.manager

import android.util.Base64
import licensing.LicenseCodec
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException

object LicenseChecker {
    private fun parseBundleIds(licenseStr: String): List<String> {

        val inputstream = ByteArrayInputStream(Base64.decode(licenseStr, Base64.DEFAULT))
        val outstream = ByteArrayOutputStream(4000)
        try {
            LicenseCodec.decryptStream(inputstream, outstream)
        } catch (e: IOException) {
            // Stream failures surface as IllegalStateException; bad content further down surfaces
            // as IllegalArgumentException.
            throw IllegalStateException()
        }

        val temp = outstream.toByteArray()
        val str = String(temp, Charsets.UTF_8)
        // Trailing empty lines are dropped, so a final newline is harmless. Line one must be the
        // JSON payload and line two its signature; any further lines are ignored.
        val array = str.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (array.size < 2) {
            throw IllegalArgumentException("Invalid license string")
        }
        val payloadJsonStr = array[0].trim { it <= ' ' }
        val signature = array[1].trim { it <= ' ' }
        if (!LicenseCodec.verifySignature(payloadJsonStr, signature)) {
            throw IllegalArgumentException("Invalid license string - Wrong signature")
        }
        try {
            val jsobObj = JSONObject(payloadJsonStr)
            val array = jsobObj.getJSONArray("bundleIds")
            val list: MutableList<String> = ArrayList()
            for (i in 0 until array.length()) {
                list.add(array.getString(i))
            }
            return list
        } catch (e: JSONException) {
            throw IllegalArgumentException("Invalid license string - Wrong format")
        }
    }

    fun isPackageLicensed(appPackageName: String, licenseStr: String): Boolean {
        for (bundleId in parseBundleIds(licenseStr)) {
            // Matching is by substring, not equality: bundle id a.b licenses a.b, a.b.c and xa.by
            // alike.
            if (appPackageName.contains(bundleId)) {
                return true
            }
        }
        return false
    }
}

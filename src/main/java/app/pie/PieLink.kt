/*
 * Parser turns an incoming Uri into a PieLink, or into null when the link is not recognised. File
 * URIs become an ImportPieRequest over the file's contents. Share hosts, profile paths on other
 * web hosts and the demoapp schemes all become a CloudLoginRequest built from a name and an
 * optional size read from the path. The origin is null for share and "cloud" links and the link's
 * own scheme and authority otherwise. touchHint is set on the link after it is built, and every
 * caller goes through the single parser in the companion object.
 */
package app.pie

import android.net.Uri

import app.data.source.FileContentSource
import app.engine.EngineException
import app.ui.AnalyticsTracker
import app.ui.UriHelper

import java.io.File

sealed class PieLink {

    /**
     * Null means no hint was given; only profile-path links set it, from the touchHint query
     * parameter.
     */
    var touchHint : Boolean? = null

    class Parser {

        /**
         * Splits on "/" and reads the name at index shift and an optional Int size at shift + 1.
         * With shift 1, "/abc/42" gives ["", "abc", "42"] and so ("abc", 42); "/abc/" gives
         * ("abc", null). Too few segments give null.
         */
        private fun parseSegment(url: String, shift: Int): Pair<String, Int?>? {
            val segments = url.split("/")
            if (segments.size > shift) {
                val name = segments[shift]

                val size = if (segments.size > shift + 1) {
                    try {
                        val sizeStr = segments[shift + 1]

                        if (sizeStr.isNotEmpty()) {
                            sizeStr.toInt()
                        } else {
                            null
                        }
                    } catch (e: RuntimeException) {
                        // A size that is present but not an integer rejects the whole link rather
                        // than just dropping the size.
                        return null
                    }
                } else {
                    null
                }

                return Pair(name, size)
            } else {
                return null
            }
        }

        private fun parseDeepLink(uri: Uri, proto: String, token: String?): PieLink? {
            val host = uri.host ?: return null
            val path = uri.path ?: return null
            val segment = parseSegment(path, 1) ?: return null

            // The "cloud" host, in any case, means no origin. Any other host, with its port, becomes
            // the origin under the given proto.
            val origin = if (host.equals("CLOUD", ignoreCase = true)) {
                null
            } else {
                "$proto://${uri.authority}"
            }

            return CloudLoginRequest(segment.first, segment.second, origin, token)
        }

        /**
         * Throws only when the Uri has no scheme; unknown schemes, missing hosts or paths and
         * unmatched paths return null.
         */
        @Throws(EngineException::class)
        fun parse(uri: Uri, token: String?): PieLink? {
            val schema = uri.scheme

            if (schema != null) {
                return if ("file".equals(schema, ignoreCase = true)) {
                    val filePath = uri.path ?: return null
                    ImportPieRequest(FileContentSource(File(filePath)))
                } else if ("https".equals(schema, ignoreCase = true) || "http".equals(schema, ignoreCase = true)) {

                    val host = uri.host ?: return null
                    val path = uri.path ?: return null

                    // Share hosts match in any case and under http or https, and give no origin,
                    // the same as the "cloud" host in parseDeepLink.
                    if (host.equals("share.demo-app.example", ignoreCase = true) ||
                        host.equals("qa-share.demo-app.example", ignoreCase = true) ||
                        host.equals("dev-share.demo-app.example", ignoreCase = true)) {

                        val segment = parseSegment(path, 1) ?: return null
                        CloudLoginRequest(segment.first, segment.second, null, token)
                    } else {
                        // Web links on any other host are accepted only when their path is a
                        // profile path; otherwise the result is null.
                        if (UriHelper.isProfilePath(path)) {
                            AnalyticsTracker.logEvent("ConnectUsingDeepLink", mapOf("from" to "link"))

                            // Profile paths carry the name in the second segment, and the origin
                            // keeps the link's own scheme, host and port.
                            val segment = parseSegment(path, 2) ?: return null
                            val origin = "$schema://${uri.authority}"

                            val link = CloudLoginRequest(segment.first, segment.second, origin, token)

                            // toBoolean gives true only for "true" in any case, so any other value
                            // sets false; a missing parameter leaves the hint null.
                            uri.getQueryParameter("touchHint")?.let {
                                link.touchHint = it.toBoolean()
                            }

                            link
                        } else {
                            null
                        }
                    }
                } else if ("demoapp".equals(schema, ignoreCase = true)) {
                    // Only the plain demoapp scheme logs the analytics event; the +http and +https
                    // variants do not.
                    AnalyticsTracker.logEvent("ConnectUsingDeepLink", mapOf("from" to "browser"))
                    parseDeepLink(uri, "https", token)
                } else if ("demoapp+http".equals(schema, ignoreCase = true)) {
                    parseDeepLink(uri, "http", token)
                } else if ("demoapp+https".equals(schema, ignoreCase = true)) {
                    parseDeepLink(uri, "https", token)
                } else {
                    null
                }
            } else {
                throw EngineException(EngineException.ErrorCode.UnsupportedUrlFormat, uri.toString())
            }
        }
        
        /**
         * Unlike parse, this is a case-sensitive prefix test and accepts https only.
         */
        fun isShareUrl(url: String): Boolean {
            return url.startsWith("https://share.demo-app.example") ||
                   url.startsWith("https://qa-share.demo-app.example") ||
                   url.startsWith("https://dev-share.demo-app.example")
        }
        
        /**
         * Checks only the path against the profile-path rule, ignoring scheme and host; any
         * Throwable while parsing yields false.
         */
        fun isDeepLink(url: String): Boolean {
            return try {
                val uri = Uri.parse(url)
                val path = uri.path ?: return false
                UriHelper.isProfilePath(path)
            } catch (e: Throwable) {
                false
            }
        }

    }

    companion object {
        val parser = Parser()
    }

}

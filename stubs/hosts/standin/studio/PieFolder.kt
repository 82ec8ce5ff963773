// Stand-in for the desktop studio (a host program, not rebuilt here): the one pie it serves, a
// folder holding data.json, resource/<resourceId> and thumbnail/<thumbnailId>, listed as the
// focused prototype saved in <dir>/<dir name>.pie. It answers the paths that the app requests over
// USB (RPC) and Wi-Fi (HTTP GET).
package standin.studio

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class PieFolder(private val dir: File, val contextId: String = "context-1", val studioId: String = "stand-in-studio") {

    /** The bytes for [path], or null when there is nothing (an empty file counts as nothing). */
    fun answer(path: String): ByteArray? {
        val context = "/prototypes/$contextId"
        val bytes = when {
            path == "/prototypes" -> JSONObject()
                .put("studioId", studioId)
                .put("prototypes", JSONArray().put(JSONObject().put("contextId", contextId).put("focused", true)
                    .put("filePath", File(dir, dir.name + ".pie").path)))
                .toString().toByteArray()
            path == context || path == "/prototype" -> file("data.json")
            path.startsWith("$context/resources/") -> file("resource/" + path.substringAfterLast('/'))
            path.startsWith("/resource/") -> file("resource/" + path.substringAfterLast('/'))
            path.startsWith("$context/thumbnails/") -> file("thumbnail/" + path.substringAfterLast('/'))
            else -> null
        }
        return bytes?.takeIf { it.isNotEmpty() }
    }

    private fun file(name: String): ByteArray? = File(dir, name).takeIf { it.isFile }?.readBytes()
}

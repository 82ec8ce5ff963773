// Stand-in for the cloud API server (a server that cannot be had here): a small working
// replacement on the JDK's HttpServer, bound to 127.0.0.1, that serves the endpoints the app's
// CloudApiClient2 calls from a data folder:
//   cloud.json      {"company", "features": ["team", "sso"], "users": [{id, username, email,
//                   password, firstName, lastName}], "teams": [{id, name, description, members: [userId]}],
//                   "projects": [{id, teamId | ownerId, name, description, type, createdAt, updatedAt}],
//                   "pies": [{id, name, description, projectId | ownerId, creatorId, createdAt, updatedAt,
//                   lastRevisionNo, shareable, downloadable, password?}]}
//   pies/<pieId>/<revisionNo>/data.json, resource/<resourceId>, thumbnail/<thumbnailId>, thumbnail.png
//   avatars/<userId>, team-avatars/<teamId>, sso-cert.pem and sso-key.pem (PKCS#8) for the SSO page
// /auth issues a token for a known user; every other call but /about, /certificate and /login
// checks it. Search, order and paging are computed; errors carry the {"err":{"code"}} bodies the
// client maps.
package standin.cloud

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.interfaces.RSAPrivateKey
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import org.json.JSONArray
import org.json.JSONObject

class CloudServerStandIn(private val dataDir: File, port: Int = 0) : Closeable {
    private val data = JSONObject(File(dataDir, "cloud.json").readText())
    private val tokens = ConcurrentHashMap<String, JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The address to type in the app's login form. */
    val address: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Failure) {
                send(exchange, e.status, JSONObject().put("err", JSONObject().put("code", e.code)).toString().toByteArray())
            } catch (e: Exception) {
                send(exchange, 500, e.toString().toByteArray())
            }
        }
    }

    fun start(): CloudServerStandIn = apply { server.start() }

    override fun close() = server.stop(0)

    private class Failure(val status: Int, val code: String) : Exception(code)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val query = parseQuery(exchange.requestURI.rawQuery)
        val api = Regex("^/api/v[12]").find(path)?.let { path.substring(it.range.last + 1) }
        when {
            path == "/api/v1/about" -> sendJson(exchange, JSONObject()
                .put("servers", JSONObject().put("http", address))
                .put("company", data.optString("company"))
                .put("features", data.optJSONArray("features") ?: JSONArray()))
            path == "/api/v2/certificate" -> send(exchange, 200, File(dataDir, "sso-cert.pem").readBytes())
            path == "/login" -> login(exchange, query)
            path.startsWith("/files/") -> sendFile(exchange, File(dataDir, "pies/" + path.removePrefix("/files/")))
            api == "/auth" -> {
                val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
                sendJson(exchange, JSONObject().put("token", issueToken(body.optString("email"), body.optString("password"))))
            }
            api != null -> api(exchange, api, query)
            else -> throw Failure(404, "NOT_FOUND")
        }
    }

    private fun api(exchange: HttpExchange, api: String, query: Map<String, String>) {
        val parts = api.trim('/').split('/')
        if (parts[0] == "pies") return pie(exchange, parts, query)
        val user = requireUser(exchange)
        val userId = user.getString("id")
        when {
            api == "/me" -> sendJson(exchange, JSONObject().put("id", userId).put("username", user.getString("username")).put("email", user.getString("email")))
            api == "/teams" -> sendJson(exchange, JSONObject().put("teams", JSONArray(teamsOf(userId).map {
                JSONObject().put("id", it.getString("id")).put("name", it.getString("name"))
                    .put("memberCount", it.getJSONArray("members").length()).put("description", it.optString("description"))
            })))
            parts[0] == "teams" && parts.getOrNull(2) == "avatar" -> sendFile(exchange, File(dataDir, "team-avatars/${parts[1]}"))
            parts[0] == "avatars" -> sendFile(exchange, File(dataDir, "avatars/${parts[1]}"))
            api == "/me/projects" -> projects(exchange, query) { it.optString("ownerId") == userId }
            parts[0] == "teams" && parts.getOrNull(2) == "projects" -> {
                if (teamsOf(userId).none { it.getString("id") == parts[1] }) throw Failure(403, "NOT_TEAM_MEMBER")
                projects(exchange, query) { it.optString("teamId") == parts[1] }
            }
            api == "/me/pies" -> pies(exchange, query) { it.optString("ownerId") == userId }
            parts[0] == "projects" && parts.getOrNull(2) == "pies" -> {
                if (!canSeeProject(userId, parts[1])) throw Failure(403, "NOT_PROJECT_MEMBER")
                pies(exchange, query) { it.optString("projectId") == parts[1] }
            }
            else -> throw Failure(404, "NOT_FOUND")
        }
    }

    private fun pie(exchange: HttpExchange, parts: List<String>, query: Map<String, String>) {
        val pie = list("pies").firstOrNull { it.getString("id") == parts.getOrNull(1) } ?: throw Failure(404, "PIE_NOT_FOUND")
        val pieId = pie.getString("id")
        checkPieAccess(exchange, pie)
        val revision = File(dataDir, "pies/$pieId/${parts.getOrNull(3) ?: pie.getInt("lastRevisionNo")}")
        when (parts.size) {
            2 -> {
                val creator = user(pie.getString("creatorId"))
                val project = list("projects").firstOrNull { it.getString("id") == pie.optString("projectId") }
                sendJson(exchange, JSONObject()
                    .put("pie", JSONObject().put("name", pie.getString("name")).put("lastRevisionNo", pie.getInt("lastRevisionNo"))
                        .put("shareable", pie.optBoolean("shareable")).put("creatorId", pie.getString("creatorId")))
                    .put("downloadable", pie.optBoolean("downloadable"))
                    .put("pieShareMode", pie.optBoolean("shareable"))
                    .put("users", JSONArray().put(JSONObject().put("id", creator.getString("id")).put("username", creator.getString("username"))
                        .put("firstName", creator.optString("firstName")).put("lastName", creator.optString("lastName"))))
                    .put("context", if (project != null) {
                        JSONObject().put("contextType", "project").put("id", project.getString("id")).put("name", project.getString("name"))
                    } else {
                        JSONObject().put("contextType", "user").put("id", creator.getString("id")).put("name", creator.getString("username"))
                    }))
            }
            4 -> when (parts[2]) {
                "resources" -> sendFile(exchange, File(dataDir, "pies/$pieId/${pie.getInt("lastRevisionNo")}/resource/${parts[3]}"))
                "thumbnails" -> sendFile(exchange, File(dataDir, "pies/$pieId/${pie.getInt("lastRevisionNo")}/thumbnail/${parts[3]}"))
                else -> throw Failure(404, "NOT_FOUND")
            }
            5 -> when (parts[4]) {
                "data.json", "thumbnail.png" -> sendFile(exchange, File(revision, parts[4]))
                "resources" -> sendJson(exchange, JSONObject().put("resources", JSONArray(
                    (File(revision, "resource").listFiles() ?: emptyArray()).sortedBy { it.name }.map {
                        JSONObject().put("id", it.name).put("url", "$address/files/$pieId/${revision.name}/resource/${it.name}")
                    })))
                else -> throw Failure(404, "NOT_FOUND")
            }
            else -> throw Failure(404, "NOT_FOUND")
        }
    }

    /** Shared pies are open to anyone; others to their owner and their project's team. A password is asked on top. */
    private fun checkPieAccess(exchange: HttpExchange, pie: JSONObject) {
        if (!pie.optBoolean("shareable")) {
            val userId = requireUser(exchange).getString("id")
            if (pie.optString("ownerId", "") != userId && !canSeeProject(userId, pie.optString("projectId"))) {
                throw Failure(403, "NOT_PROJECT_MEMBER")
            }
        }
        val password = pie.optString("password", "")
        if (password.isNotEmpty()) {
            val given = exchange.requestHeaders.getFirst("x-pp-pie-authz")?.removePrefix("Basic ") ?: throw Failure(401, "PIE_AUTHZ_REQUIRED")
            if (String(Base64.getUrlDecoder().decode(given.trim())) != password) throw Failure(401, "INVALID_PIE_AUTHZ")
        }
    }

    private fun projects(exchange: HttpExchange, query: Map<String, String>, filter: (JSONObject) -> Boolean) {
        val (page, total) = page(list("projects").filter(filter), query)
        sendJson(exchange, JSONObject().put("hasMore", page.second).put("totalProjectCount", total).put("projects", JSONArray(page.first.map { project ->
            JSONObject(project, arrayOf("id", "name", "description", "type", "createdAt", "updatedAt"))
                .put("pieCount", list("pies").count { it.optString("projectId") == project.getString("id") })
        })))
    }

    private fun pies(exchange: HttpExchange, query: Map<String, String>, filter: (JSONObject) -> Boolean) {
        val (page, total) = page(list("pies").filter(filter), query)
        val creators = page.first.map { it.getString("creatorId") }.distinct().map { user(it) }
        sendJson(exchange, JSONObject().put("hasMore", page.second).put("totalPieCount", total)
            .put("users", JSONArray(creators.map { JSONObject().put("id", it.getString("id")).put("username", it.getString("username")) }))
            .put("pies", JSONArray(page.first.map {
                JSONObject(it, arrayOf("id", "name", "description", "lastRevisionNo", "creatorId", "createdAt", "updatedAt"))
            })))
    }

    /** Search by name, order (-createdAt, -updatedAt, +name: the app's unencoded '+' arrives as a space) and page (offset, size): (page, hasMore) and the total found. */
    private fun page(items: List<JSONObject>, query: Map<String, String>): Pair<Pair<List<JSONObject>, Boolean>, Int> {
        val search = query["search"].orEmpty()
        val found = items.filter { it.getString("name").contains(search, ignoreCase = true) }
        val ordered = when (query["order"]) {
            " name" -> found.sortedBy { it.getString("name").lowercase() }
            "-createdAt" -> found.sortedByDescending { it.getString("createdAt") }
            else -> found.sortedByDescending { it.getString("updatedAt") }
        }
        val offset = query["offset"]?.toInt() ?: 0
        val size = query["size"]?.toInt() ?: ordered.size
        return (ordered.drop(offset).take(size) to (offset + size < ordered.size)) to ordered.size
    }

    private fun issueToken(email: String, password: String): String {
        val user = list("users").firstOrNull { it.getString("email") == email } ?: throw Failure(400, "NOT_REGISTERED_EMAIL")
        if (user.getString("password") != password) throw Failure(401, "PASSWORD_MISMATCH")
        return UUID.randomUUID().toString().also { tokens[it] = user }
    }

    private fun requireUser(exchange: HttpExchange): JSONObject {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: throw Failure(401, "AUTH_TOKEN_REQUIRED")
        return tokens[header.removePrefix("Bearer ")] ?: throw Failure(401, "INVALID_AUTH_TOKEN")
    }

    /**
     * The SSO page: GET shows a form for the encrypted payload `p`; POST checks the email and password,
     * decrypts `p` with the server's key and sends the browser to its landing URL with a new token.
     */
    private fun login(exchange: HttpExchange, query: Map<String, String>) {
        if (exchange.requestMethod == "GET") {
            val form = """<html><body><form method="post" action="/login"><input type="hidden" name="p" value="${query["p"].orEmpty()}">
                |<input name="email"><input name="password" type="password"><button>Log in</button></form></body></html>""".trimMargin()
            return send(exchange, 200, form.toByteArray())
        }
        val fields = parseQuery(exchange.requestBody.readBytes().decodeToString())
        val token = issueToken(fields["email"].orEmpty(), fields["password"].orEmpty())
        val landingUrl = JSONObject(decryptPayload(fields["p"].orEmpty())).getString("landingUrl")
        exchange.responseHeaders.add("Location", "$landingUrl&token=$token")
        send(exchange, 302, ByteArray(0))
    }

    private fun decryptPayload(p: String): String {
        val pem = File(dataDir, "sso-key.pem").readText().replace(Regex("-----[A-Z ]+-----|\\s"), "")
        val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)))
        val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding").apply { init(Cipher.DECRYPT_MODE, key) }
        val encrypted = Base64.getDecoder().decode(p)
        val block = (key as RSAPrivateKey).modulus.bitLength() / 8
        return encrypted.toList().chunked(block).joinToString("") { String(cipher.doFinal(it.toByteArray())) }
    }

    private fun teamsOf(userId: String) = list("teams").filter { team -> (0 until team.getJSONArray("members").length()).any { team.getJSONArray("members").getString(it) == userId } }

    private fun canSeeProject(userId: String, projectId: String): Boolean {
        val project = list("projects").firstOrNull { it.getString("id") == projectId } ?: return false
        return project.optString("ownerId") == userId || teamsOf(userId).any { it.getString("id") == project.optString("teamId") }
    }

    private fun user(id: String) = list("users").first { it.getString("id") == id }

    private fun list(name: String): List<JSONObject> = data.optJSONArray(name)?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } } ?: emptyList()

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }.associate {
        // '+' is a space, but in /login's SSO payload `p`: Base64 put in the URL as it is.
        val (key, value) = it.split('=', limit = 2)
        key to URLDecoder.decode(if (key == "p") value.replace("+", "%2B") else value, "UTF-8")
    }

    private fun sendFile(exchange: HttpExchange, file: File) {
        if (!file.isFile) throw Failure(404, "NOT_FOUND")
        val type = if (file.name.endsWith(".svg")) "image/svg+xml" else file.inputStream().buffered().use { URLConnection.guessContentTypeFromStream(it) }
        exchange.responseHeaders.add("Content-Type", type ?: "application/octet-stream")
        send(exchange, 200, file.readBytes())
    }

    private fun sendJson(exchange: HttpExchange, json: JSONObject) {
        exchange.responseHeaders.add("Content-Type", "application/json")
        send(exchange, 200, json.toString().toByteArray())
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}

/** Runs the stand-in: `<data folder> [port]`; it prints the address to type in the login form. */
fun main(args: Array<String>) {
    val server = CloudServerStandIn(File(args[0]), args.getOrNull(1)?.toInt() ?: 0).start()
    println("cloud stand-in at ${server.address}")
}

// Stand-in for the cloud API server (the vendor's hosted or enterprise server the app logs in to
// and opens cloud pies from). It serves, from a data folder, the endpoints CloudApiClient2 calls:
//   /api/v1/about, /api/v2/certificate, /login (SSO page), <api>/auth, /me, /teams,
//   /teams/<id>/avatar, /avatars/<id>, /me/projects, /teams/<id>/projects, /projects/<id>/pies,
//   /me/pies, /pies/<id>, /pies/<id>/revisions/<rev>/{data.json,resources,thumbnail.png},
//   /pies/<id>/resources/<rid>, /pies/<id>/thumbnails/<tid>, and the resource URLs it hands out
//   (/files/...), where <api> is /api/v1 or /api/v2.
// Tokens come from /auth (or the SSO page) for a known user and are checked on every call; pie
// passwords, search, order and paging are computed from the data.
//
// Data folder: cloud.json =
//   {"company":"..","users":[{"id","username","email","password","firstName","lastName"}],
//    "teams":[{"id","name","description","members":[userId..]}],
//    "projects":[{"id","name","description","type","teamId"|null,"ownerId","createdAt","updatedAt"}],
//    "pies":[{"id","name","description","creatorId","projectId"|null,"shareable","downloadable",
//             "password"|null,"createdAt","updatedAt"}]}
// and pies/<pieId>/<revisionNo>/ = one pie folder (data.json, resource/<id>, thumbnail/<id>,
// thumbnail.png); the highest revision folder is the pie's last revision.
// Dates are written as in cloud.json (e.g. 2021-03-04T05:06:07+0000).
// Run: CloudStandIn <dataDir> [port]
package hosts.cloud

import hosts.net.HttpRequest
import hosts.net.HttpResponse
import hosts.net.MiniHttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLEncoder
import java.security.KeyStore
import java.security.PrivateKey
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher

class CloudStandIn(private val dataDir: File, port: Int = 0) {
    private val data = JSONObject(File(dataDir, "cloud.json").readText())
    private val tokens = ConcurrentHashMap<String, String>()
    private val server = MiniHttpServer(port, ::handle)
    val port: Int get() = server.port
    /** The address to type in the app's login form. */
    val address: String get() = "http://127.0.0.1:$port"
    private val keys by lazy { makeKeyPair() }

    fun stop() = server.stop()

    /** A token as /auth would issue it (for tests that start logged in). */
    fun issueToken(userId: String): String = UUID.randomUUID().toString().also { tokens[it] = userId }

    private fun list(name: String): List<JSONObject> = data.optJSONArray(name)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
    private fun find(name: String, id: String?) = list(name).firstOrNull { it.getString("id") == id }

    private fun error(status: Int, code: String) = HttpResponse.json(status, JSONObject().put("err", JSONObject().put("code", code)).toString())
    private fun ok(json: JSONObject) = HttpResponse.json(200, json.toString())

    private fun handle(request: HttpRequest): HttpResponse {
        val path = request.path
        if (path == "/api/v1/about") {
            return ok(JSONObject().put("servers", JSONObject()).put("company", data.optString("company", "Stand-in Cloud"))
                .put("features", JSONArray().put("team").put("sso")))
        }
        if (path == "/api/v2/certificate") return HttpResponse.text(200, pem(keys.second))
        if (path == "/login") return ssoLogin(request)
        if (path.startsWith("/files/")) {
            val (pieId, rev, resourceId) = path.removePrefix("/files/").split("/")
            return bytes(File(dataDir, "pies/$pieId/$rev/resource/$resourceId"))
        }
        val api = Regex("^/api/v[12](/.*)$").find(path)?.groupValues?.get(1) ?: return error(404, "NOT_FOUND")
        val token = request.header("authorization")?.removePrefix("Bearer ")
        val userId = token?.let { tokens[it] }
        if (api == "/auth" && request.method == "POST") return auth(JSONObject(String(request.body, Charsets.UTF_8)))
        if (api.startsWith("/pies/")) return pies(api.removePrefix("/pies/").split("/"), request, token, userId)
        if (token == null) return error(401, "AUTH_TOKEN_REQUIRED")
        val user = find("users", userId) ?: return error(401, "INVALID_AUTH_TOKEN")
        val parts = api.removePrefix("/").split("/")
        return when {
            api == "/me" -> ok(JSONObject().put("id", user.getString("id")).put("username", user.getString("username")).put("email", user.getString("email")))
            api == "/teams" -> ok(JSONObject().put("teams", JSONArray(myTeams(user).map {
                JSONObject().put("id", it.getString("id")).put("name", it.getString("name"))
                    .put("memberCount", it.getJSONArray("members").length()).put("description", it.optString("description"))
            })))
            parts[0] == "teams" && parts.getOrNull(2) == "avatar" -> svg(find("teams", parts[1])?.getString("name") ?: "?")
            parts[0] == "avatars" -> svg(find("users", parts[1])?.getString("username") ?: "?")
            api == "/me/projects" -> projects(list("projects").filter { it.isNull("teamId") && it.optString("ownerId") == user.getString("id") }, request)
            parts[0] == "teams" && parts.getOrNull(2) == "projects" -> {
                val team = find("teams", parts[1]) ?: return error(404, "NOT_FOUND")
                if (!isMember(team, user)) return error(403, "NOT_TEAM_MEMBER")
                projects(list("projects").filter { it.optString("teamId") == team.getString("id") }, request)
            }
            parts[0] == "projects" && parts.getOrNull(2) == "pies" -> {
                val project = find("projects", parts[1]) ?: return error(404, "NOT_FOUND")
                if (!canSeeProject(project, user)) return error(403, "NOT_PROJECT_MEMBER")
                pieList(list("pies").filter { it.optString("projectId") == project.getString("id") }, request)
            }
            api == "/me/pies" -> pieList(list("pies").filter { it.isNull("projectId") && it.getString("creatorId") == user.getString("id") }, request)
            else -> error(404, "NOT_FOUND")
        }
    }

    private fun auth(body: JSONObject): HttpResponse {
        val user = list("users").firstOrNull { it.getString("email") == body.optString("email") } ?: return error(400, "NOT_REGISTERED_EMAIL")
        if (user.getString("password") != body.optString("password")) return error(400, "PASSWORD_MISMATCH")
        return ok(JSONObject().put("token", issueToken(user.getString("id"))))
    }

    private fun myTeams(user: JSONObject) = list("teams").filter { isMember(it, user) }
    private fun isMember(team: JSONObject, user: JSONObject): Boolean {
        val members = team.getJSONArray("members")
        return (0 until members.length()).any { members.getString(it) == user.getString("id") }
    }
    private fun canSeeProject(project: JSONObject, user: JSONObject): Boolean =
        if (project.isNull("teamId")) project.optString("ownerId") == user.getString("id")
        else find("teams", project.getString("teamId"))?.let { isMember(it, user) } == true

    // ---- listings: search, order and paging -----------------------------------------------

    private fun page(items: List<JSONObject>, request: HttpRequest): Pair<List<JSONObject>, Boolean> {
        val keyword = request.query["search"].orEmpty()
        val found = items.filter { keyword.isEmpty() || it.getString("name").contains(keyword, ignoreCase = true) }
        val sorted = when (request.query["order"]) {
            "+name" -> found.sortedBy { it.getString("name").lowercase() }
            "-createdAt" -> found.sortedByDescending { it.getString("createdAt") }
            else -> found.sortedByDescending { it.getString("updatedAt") }
        }
        val offset = request.query["offset"]?.toIntOrNull() ?: 0
        val size = request.query["size"]?.toIntOrNull() ?: 30
        return sorted.drop(offset).take(size) to (offset + size < sorted.size)
    }

    private fun searchedCount(items: List<JSONObject>, request: HttpRequest): Int {
        val keyword = request.query["search"].orEmpty()
        return items.count { keyword.isEmpty() || it.getString("name").contains(keyword, ignoreCase = true) }
    }

    private fun projects(items: List<JSONObject>, request: HttpRequest): HttpResponse {
        val (shown, hasMore) = page(items, request)
        return ok(JSONObject().put("hasMore", hasMore).put("totalProjectCount", searchedCount(items, request)).put("projects", JSONArray(shown.map { p ->
            JSONObject().put("id", p.getString("id")).put("name", p.getString("name")).put("description", p.optString("description"))
                .put("type", p.optString("type", "private")).put("pieCount", list("pies").count { it.optString("projectId") == p.getString("id") })
                .put("createdAt", p.getString("createdAt")).put("updatedAt", p.getString("updatedAt"))
        })))
    }

    private fun pieList(items: List<JSONObject>, request: HttpRequest): HttpResponse {
        val (shown, hasMore) = page(items, request)
        val users = shown.map { it.getString("creatorId") }.distinct().mapNotNull { find("users", it) }
        return ok(JSONObject().put("hasMore", hasMore).put("totalPieCount", searchedCount(items, request))
            .put("users", JSONArray(users.map { JSONObject().put("id", it.getString("id")).put("username", it.getString("username")) }))
            .put("pies", JSONArray(shown.map { p ->
                JSONObject().put("id", p.getString("id")).put("name", p.getString("name")).put("description", p.optString("description"))
                    .put("lastRevisionNo", lastRevision(p.getString("id"))).put("creatorId", p.getString("creatorId"))
                    .put("createdAt", p.getString("createdAt")).put("updatedAt", p.getString("updatedAt"))
            })))
    }

    // ---- one pie ------------------------------------------------------------------------------

    private fun lastRevision(pieId: String): Int =
        File(dataDir, "pies/$pieId").listFiles()?.mapNotNull { it.name.toIntOrNull() }?.maxOrNull() ?: 0

    private fun pies(parts: List<String>, request: HttpRequest, token: String?, userId: String?): HttpResponse {
        val pie = find("pies", parts[0]) ?: return error(404, "PIE_NOT_FOUND")
        val user = find("users", userId)
        if (token != null && user == null) return error(401, "INVALID_AUTH_TOKEN")
        val project = find("projects", pie.optString("projectId"))
        val member = user != null && (pie.getString("creatorId") == user.getString("id") || (project != null && canSeeProject(project, user)))
        if (!member) {
            if (!pie.optBoolean("shareable")) return if (user == null) error(401, "AUTH_TOKEN_REQUIRED") else error(403, "NOT_PROJECT_MEMBER")
            if (!pie.isNull("password")) {
                val given = request.header("x-pp-pie-authz")?.removePrefix("Basic ")
                    ?: return error(403, "PIE_AUTHZ_REQUIRED")
                if (String(Base64.getUrlDecoder().decode(given.trim())) != pie.getString("password")) return error(403, "INVALID_PIE_AUTHZ")
            }
        }
        val pieId = pie.getString("id")
        val dir = File(dataDir, "pies/$pieId")
        return when {
            parts.size == 1 -> {
                val creator = find("users", pie.getString("creatorId"))!!
                val context = if (project != null) JSONObject().put("contextType", "project").put("id", project.getString("id")).put("name", project.getString("name"))
                    else JSONObject().put("contextType", "user").put("id", creator.getString("id"))
                ok(JSONObject()
                    .put("pie", JSONObject().put("name", pie.getString("name")).put("lastRevisionNo", lastRevision(pieId))
                        .put("shareable", pie.optBoolean("shareable")).put("creatorId", creator.getString("id")))
                    .put("downloadable", pie.optBoolean("downloadable", true)).put("pieShareMode", !member)
                    .put("users", JSONArray().put(JSONObject().put("id", creator.getString("id")).put("firstName", creator.optString("firstName"))
                        .put("lastName", creator.optString("lastName")).put("username", creator.getString("username"))))
                    .put("context", context))
            }
            parts[1] == "revisions" && parts.getOrNull(3) == "data.json" -> bytes(File(dir, "${parts[2]}/data.json"), "application/json")
            parts[1] == "revisions" && parts.getOrNull(3) == "thumbnail.png" -> bytes(File(dir, "${parts[2]}/thumbnail.png"), "image/png")
            parts[1] == "revisions" && parts.getOrNull(3) == "resources" -> ok(JSONObject().put("resources", JSONArray(
                (File(dir, "${parts[2]}/resource").listFiles() ?: emptyArray()).sortedBy { it.name }.map {
                    JSONObject().put("id", it.name).put("url", "$address/files/$pieId/${parts[2]}/" + URLEncoder.encode(it.name, "UTF-8"))
                })))
            parts[1] == "resources" -> bytes(revisionsNewestFirst(dir).map { File(it, "resource/${parts[2]}") }.firstOrNull { it.isFile })
            parts[1] == "thumbnails" -> bytes(revisionsNewestFirst(dir).map { File(it, "thumbnail/${parts[2]}") }.firstOrNull { it.isFile })
            else -> error(404, "NOT_FOUND")
        }
    }

    private fun revisionsNewestFirst(dir: File) = (dir.listFiles() ?: emptyArray()).filter { it.name.toIntOrNull() != null }.sortedByDescending { it.name.toInt() }

    private fun bytes(file: File?, type: String = "application/octet-stream") =
        if (file != null && file.isFile) HttpResponse(200, type, file.readBytes()) else error(404, "NOT_FOUND")

    private fun svg(name: String) = HttpResponse.text(200,
        "<svg xmlns='http://www.w3.org/2000/svg' width='96' height='96'><rect width='96' height='96' fill='#888'/>" +
            "<text x='48' y='60' font-size='40' text-anchor='middle' fill='#fff'>${name.take(1).uppercase()}</text></svg>", "image/svg+xml")

    // ---- SSO ----------------------------------------------------------------------------------

    /**
     * The server's login page. It decrypts the app's payload p with the certificate's private
     * key, checks email and password (query parameters stand in for the form) and sends the
     * browser to the payload's landingUrl with a token.
     */
    private fun ssoLogin(request: HttpRequest): HttpResponse {
        val payload = request.query["p"] ?: return error(400, "BAD_REQUEST")
        val encrypted = Base64.getDecoder().decode(payload)
        val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding")
        cipher.init(Cipher.DECRYPT_MODE, keys.first)
        val plain = ByteArrayOutputStream()
        for (offset in encrypted.indices step 256) plain.write(cipher.doFinal(encrypted, offset, minOf(256, encrypted.size - offset)))
        val appInfo = JSONObject(plain.toString("UTF-8"))
        val user = list("users").firstOrNull { it.getString("email") == request.query["email"] && it.getString("password") == request.query["password"] }
            ?: return HttpResponse.text(401, "Wrong email or password", "text/html")
        val location = appInfo.getString("landingUrl") + "&token=" + URLEncoder.encode(issueToken(user.getString("id")), "UTF-8")
        return HttpResponse(302, "text/plain", ByteArray(0), mapOf("Location" to location))
    }

    /** A 2048-bit RSA key and its self-signed certificate, made by the JDK's keytool. */
    private fun makeKeyPair(): Pair<PrivateKey, java.security.cert.Certificate> {
        val store = File.createTempFile("cloud-stand-in", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(keytool, "-genkeypair", "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=Stand-in Cloud", "-validity", "3650", "-storetype", "PKCS12", "-keystore", store.path,
            "-storepass", "stand-in", "-keypass", "stand-in").redirectErrorStream(true).start()
        process.inputStream.readBytes()
        check(process.waitFor() == 0) { "keytool failed" }
        val keyStore = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "stand-in".toCharArray()) } }
        return (keyStore.getKey("cloud", "stand-in".toCharArray()) as PrivateKey) to keyStore.getCertificate("cloud")
    }

    private fun pem(certificate: java.security.cert.Certificate) =
        "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(certificate.encoded) + "\n-----END CERTIFICATE-----\n"

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val cloud = CloudStandIn(File(args[0]), args.getOrNull(1)?.toInt() ?: 0)
            println("Cloud server on ${cloud.address} (type 127.0.0.1:${cloud.port} in the login form)")
            Thread.currentThread().join()
        }
    }
}

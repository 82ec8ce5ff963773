/*
 * Talks to a cloud server's JSON-over-HTTP API to discover a server, log in, and fetch pie
 * metadata, revision data, resources, thumbnails, avatars and paged project and pie lists. The
 * session is one CloudLoginInfo held in memory and mirrored as JSON in AppSettings.loginInfo; the
 * constructor restores or migrates it and refreshes it in the background. Requests pass from
 * openConnection through requestStream or postStream to openResponseStream, which saves renewed
 * tokens, turns server error codes into CloudApiException and ends the session on an expired
 * token. saveLogin gets a token, then verifyLogin stores the session and notifies listeners;
 * clearSession undoes this and notifies them of logout.
 */
package app.cloud

import android.os.Build
import android.util.Base64
import android.util.Log
import app.widget.common.PagedList
import app.pie.AppSettings
import app.cloud.CloudApiClient.ClientListener
import app.cloud.CloudApiClient.CloudApiException
import app.cloud.CloudApiClient.ErrorCode
import app.ui.CipherHelper
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.vallavo.core.utils.PPIOUtils
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.PublicKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.crypto.Cipher
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Public methods do blocking HTTP I/O on the calling thread. Only the constructor hands its
 * network work to GlobalScope coroutines, so construction returns before that work finishes.
 */
class CloudApiClient2(val config: AppSettings) : CloudApiClient {
    /**
     * Listeners get onLoggedIn from verifyLogin and onLoggedOut from clearSession. Adding the same
     * listener twice registers it twice, and remove drops only one entry.
     */
    private val observers = ArrayList<ClientListener>()
    /**
     * Built once per instance. Spaces are removed from the device model so that each header token
     * stays one word, e.g. a model "Pixel 7" becomes "Pixel7".
     */
    private val userAgent = "DemoPlayer/6.0.0-3 Android/${Build.VERSION.SDK_INT} Model/${
        Build.MODEL.replace(" ", "")
    }"

    /**
     * A null value means logged out. It is written by the constructor's coroutines, verifyLogin
     * and clearSession, and updateTokenIsRenewed changes its token in place.
     */
    private var loginInfo: CloudLoginInfo? = null

    init {
        val info = config.loginInfo

        // A missing or empty stored session means either no login yet or settings in the older
        // format, so migration is tried; it does nothing when no legacy token exists.
        if (info.isNullOrEmpty()) {
            migrateOldConfig()
        } else {
            try {
                // The stored session is restored synchronously, so isLoggedIn is already true
                // after construction. If parsing throws, the client starts logged out and the
                // stored JSON is left as it was.
                val loadedInfo = CloudLoginInfo.fromJson(info)
                loginInfo = loadedInfo
                updateUserInfo(loadedInfo)
            } catch (e: Throwable) {
                Log.e(TAG, "Failed to restore login info", e)
            }
        }
    }

    /**
     * Sends the credentials as JSON to apiUrlBase/auth without a bearer token. A response without
     * "token" makes getString throw JSONException, which reaches saveLogin without being wrapped.
     */
    private fun requestToken(
        server: CloudServer,
        email: String,
        password: String,
        deviceName: String
    ): String {
        val p = JSONObject()
        p.put("email", email)
        p.put("password", password)
        p.put("deviceName", deviceName)

        val response = postJson("${server.apiUrlBase}/auth", p.toString(), null)
        return response.getString("token")
    }

    /**
     * Fetches the server certificate and takes its public key, then encrypts a small JSON object
     * describing this client and the server's SSO landing URL. It returns null only when
     * encryption fails; errors while fetching or parsing the certificate propagate to the caller.
     */
    override fun createAppInfo(server: CloudServer): String? {
        val cert = fetchCertificate(server)
        val publicKey = parsePublicKey(cert)

        val json = JSONObject()

        val client = JSONObject()
        client.put("type", "player")
        client.put("version", "6.0.0-3")
        client.put("os", "android")
        json.put("client", client)

        json.put("landingUrl", server.ssoLoginUrl)

        return encryptLoginInfo(json.toString(), publicKey)
    }

    /**
     * Makes two GETs, /me then /teams, when the server supports teams, and only /me otherwise. A
     * server without teams gets one synthetic team with the sentinel id and the company name, and
     * openTeamAvatar and listTeamProjects check for that id.
     */
    private fun buildLoginInfo(server: CloudServer, token: String): CloudLoginInfo {
        val user = requestGetAsJson("${server.apiUrlBase}/me", token)
        val teams = if (server.supportTeam) {
            fetchTeams(server, token)
        } else {
            mutableListOf(
                CloudTeam(
                    id = "_V1_DEFAULT_TEAM_ID_",
                    name = server.companyName,
                    memberCount = 0,
                    description = ""
                )
            )
        }
        // getString throws when id, username or email is missing, and the caller handles it:
        // wrapping, logging or a failed verifyLogin.
        return CloudLoginInfo(
            server = server,
            token = token,
            userId = user.getString("id"),
            username = user.getString("username"),
            email = user.getString("email"),
            supportTeams = server.supportTeam,
            teams = teams
        )
    }

    /**
     * Refreshes the restored session in the background. Settings are written only when the rebuilt
     * JSON differs, e.g. after the user renamed their account. Any failure is logged and the
     * restored session is kept.
     */
    private fun updateUserInfo(info: CloudLoginInfo) {
        GlobalScope.launch {
            try {
                val user = buildLoginInfo(info.server, info.token)
                user.token = info.token
                if (user.toJson() != info.toJson()) {
                    this@CloudApiClient2.loginInfo = user
                    config.loginInfo = user.toJson()
                }
            } catch (t: Throwable) {
                Log.w(TAG, "Failed to get user info from cloud", t)
            }
        }
    }

    override fun getServer(userInputAddress: String): CloudServer {
        val urls = mutableListOf<String>()
        when {
            userInputAddress.contains("://") -> {
                urls.add(userInputAddress)
            }
            userInputAddress.matches("^([0-9]{1,3}\\.){3}[0-9]{1,3}(:[0-9]{1,5})?$".toRegex()) -> {
                urls.add("http://$userInputAddress")
            }
            else -> {
                urls.add("https://$userInputAddress")
                urls.add("http://$userInputAddress")
            }
        }

        // The first URL whose about endpoint answers wins. Each failure is logged and the next URL
        // is tried. When all fail, the caller sees UNABLE_TO_CONNECT whatever the individual
        // causes were.
        for (baseUrl in urls) {
            try {
                Log.i(TAG, "Checking baseUrl $baseUrl")
                return fetchServerInfo(baseUrl)
            } catch (e: CloudApiException) {
                Log.i(TAG, "Server address verification failed: $baseUrl", e)
            }
        }

        throw CloudApiException(ErrorCode.UNABLE_TO_CONNECT)
    }

    /**
     * Reads PEM text without a token. Each line is trimmed and joined without newlines, so the
     * markers and the base64 body run together; parsePublicKey then removes the markers. The raw
     * connection stream is used, so an HTTP error surfaces as a plain IOException, not a mapped
     * CloudApiException.
     */
    private fun fetchCertificate(server: CloudServer): String {
        val sb = StringBuilder()

        openConnection("${server.address}/api/v2/certificate", null).inputStream.use {
            val reader = BufferedReader(InputStreamReader(it, "utf-8"))
            var line: String?
            while (true) {
                line = reader.readLine() ?: break
                sb.append(line.trim())
            }
        }

        return sb.toString()
    }

    /**
     * A response without a "teams" array yields an empty list. Parse failures inside
     * CloudTeam.fromJson become UNEXPECTED through wrapException.
     */
    private fun fetchTeams(server: CloudServer, token: String): List<CloudTeam> {
        return wrapException {
            val teams = requestGetAsJson("${server.apiUrlBase}/teams", token)
            val allTeams = mutableListOf<CloudTeam>()
            teams.optJSONArray("teams")?.let {
                val teamsCount = it.length()
                // The count check is needed because the do-while body runs at least once and would
                // read index 0 of an empty array; the same guard appears in every loop of this
                // kind below.
                if (teamsCount > 0) {
                    var i = 0
                    do {
                        val t = CloudTeam.fromJson(it.getJSONObject(i))
                        allTeams.add(t)
                        i++
                    } while (i < teamsCount)
                }
            }
            allTeams
        }
    }

    private fun fetchServerInfo(baseURL: String): CloudServer {
        val json = requestGetAsJson("$baseURL/api/v1/about", null)

        val relatedAddresses = mutableListOf<String>()
        // The server's advertised "http" address is kept as an alias when it differs from the URL
        // that was probed, so the resulting CloudServer carries both.
        val servers = json.optJSONObject("servers")
        if (servers != null) {
            val address = servers.optString("http")
            if (address != null && address != baseURL) {
                relatedAddresses.add(address)
            }
        }

        // The company name falls back to empty, which openTeamAvatar treats as "no initial".
        val companyName = json.optString("company") ?: ""

        val features = json.optJSONArray("features")
        var isSupportTeam = false
        var isSupportSso = false
        // Only the "team" and "sso" feature names are recognised; any other entries are ignored
        // and leave both flags false.
        features?.let {
            val len = it.length()
            if (len > 0) {
                var i = 0
                do {
                    if (it.getString(i) == "team") {
                        isSupportTeam = true
                    }
                    if (it.getString(i) == "sso") {
                        isSupportSso = true
                    }
                    i++
                } while (i < len)
            }
        }

        return CloudServer(
            address = baseURL,
            addressAliases = relatedAddresses,
            companyName = companyName,
            supportTeam = isSupportTeam,
            supportSso = isSupportSso
        )
    }

    /**
     * RSA-OAEP with SHA-1 can encrypt at most the key length in bytes minus 42 per operation, e.g.
     * 214 bytes for a 2048-bit key, so the UTF-8 payload goes through the block helper instead of
     * a single doFinal. The output is Base64 without line wraps. Any exception is recorded and
     * logged, and the method returns null.
     */
    private fun encryptLoginInfo(data: String, key: PublicKey): String? {
        return try {
            val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val encrypted = CipherHelper.doFinalInBlocks(cipher, data.toByteArray(Charsets.UTF_8))
            String(Base64.encode(encrypted, Base64.NO_WRAP), Charsets.UTF_8)
        } catch (t: Exception) {
            FirebaseCrashlytics.getInstance().recordException(t)
            Log.e(TAG, "Fail to encrypt login info", t)
            null
        }
    }

    /**
     * Returns the session only when the address belongs to the logged-in server. The pie methods
     * that use it therefore attach the bearer token only for that server and call any other
     * address anonymously.
     */
    private fun loginInfoFromAddress(address: String): CloudLoginInfo? {
        val info = loginInfo ?: return null
        return if (info.server.isKnownAddress(address)) {
            info
        } else {
            null
        }
    }

    /**
     * The returned stream belongs to the caller, who must close it; HTTP failures have already
     * been turned into CloudApiException by openResponseStream.
     */
    @Throws(CloudApiException::class)
    private fun requestStream(url: String, token: String?, authz: String?): InputStream {
        val conn = openConnection(url, token, authz)
        return openResponseStream(conn)
    }

    /**
     * Reads the whole body into a string before parsing. Bad JSON and read errors both become
     * UNEXPECTED, while CloudApiException from the request passes through unchanged.
     */
    @Throws(CloudApiException::class)
    private fun requestGetAsJson(url: String, token: String?, authz: String? = null): JSONObject {
        return try {
            JSONObject(PPIOUtils.toString(requestStream(url, token, authz)))
        } catch (e1: JSONException) {
            throw CloudApiException(ErrorCode.UNEXPECTED, e1)
        } catch (e2: IOException) {
            throw CloudApiException(ErrorCode.UNEXPECTED, e2)
        }
    }

    /**
     * The body is written, flushed and its stream closed before the response is read, because
     * asking the connection for its input stream is what completes the request and waits for the
     * status.
     */
    @Throws(CloudApiException::class)
    private fun postStream(url: String, body: String, token: String?): InputStream {
        val conn = try {
            openConnection(url, token).apply {
                doOutput = true
                requestMethod = "POST"
            }
        } catch (e: IOException) {
            throw CloudApiException(ErrorCode.UNABLE_TO_CONNECT, e)
        }

        try {
            conn.outputStream.let {
                PPIOUtils.write(body, it)
                it.flush()
                PPIOUtils.closeQuietly(it)
            }
        } catch (e: IOException) {
            throw CloudApiException(ErrorCode.UNABLE_TO_CONNECT, e)
        }

        return openResponseStream(conn)
    }

    /**
     * Same error mapping as requestGetAsJson, applied to a POST.
     */
    @Throws(CloudApiException::class)
    private fun postJson(url: String, body: String, token: String?): JSONObject {
        return try {
            JSONObject(PPIOUtils.toString(postStream(url, body, token)))
        } catch (e1: JSONException) {
            throw CloudApiException(ErrorCode.UNEXPECTED, e1)
        } catch (e2: IOException) {
            throw CloudApiException(ErrorCode.UNEXPECTED, e2)
        }
    }

    /**
     * Central error mapping. HttpURLConnection throws IOException from inputStream when the status
     * is 400 or above. Header fields are read first, so a renewed token is saved even when the
     * request then fails.
     */
    private fun openResponseStream(conn: HttpURLConnection): InputStream {
        try {
            updateTokenIsRenewed(conn)
            return conn.inputStream
        } catch (e0: IOException) {
            // The error body's err.code decides the exception, e.g.
            // {"err":{"code":"PIE_NOT_FOUND"}} gives ErrorCode.PIE_NOT_FOUND. Unrecognised codes,
            // or no parsable body, fall through to the status check.
            val errorBody = readErrorBody(conn)
            if (errorBody != null) {
                when (errorBody.optString("code")) {
                    "PIE_AUTHZ_REQUIRED" -> throw CloudApiException(ErrorCode.PASSWORD_REQUIRED)
                    "PIE_NOT_FOUND" -> throw CloudApiException(ErrorCode.PIE_NOT_FOUND)
                    "PASSWORD_MISMATCH" -> throw CloudApiException(ErrorCode.PASSWORD_MISMATCH)
                    "MY_ROLE_REQUIRED" -> throw CloudApiException(ErrorCode.MY_ROLE_REQUIRED)
                    "NOT_TEAM_MEMBER" -> throw CloudApiException(ErrorCode.NOT_TEAM_MEMBER)
                    "NOT_REGISTERED_EMAIL" -> throw CloudApiException(ErrorCode.NOT_REGISTERED_EMAIL)
                    "INVALID_PIE_AUTHZ" -> throw CloudApiException(ErrorCode.PASSWORD_INVALID)
                    "AUTH_TOKEN_REQUIRED" -> throw CloudApiException(ErrorCode.AUTH_TOKEN_REQUIRED)
                    "NOT_PROJECT_MEMBER" -> throw CloudApiException(ErrorCode.NOT_PROJECT_MEMBER)
                    "INVALID_AUTH_TOKEN", "AUTH_TOKEN_EXPIRED" -> {
                        // The session is cleared, and listeners are told about the logout, before
                        // the exception reaches the caller.
                        clearSession()
                        throw CloudApiException(ErrorCode.TOKEN_EXPIRED)
                    }
                }
            }

            // If even the status line cannot be read, the request counts as unable to connect and
            // keeps the original read failure as its cause.
            val responseCode = try {
                conn.responseCode
            } catch (e1: IOException) {
                throw CloudApiException(ErrorCode.UNABLE_TO_CONNECT, e0)
            }
            // A 401 without a recognised code becomes AUTHORIZATION_FAILURE; every other failure
            // becomes UNEXPECTED.
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw CloudApiException(ErrorCode.AUTHORIZATION_FAILURE, e0)
            }

            throw CloudApiException(ErrorCode.UNEXPECTED, e0)
        }
    }

    /**
     * Returns the "err" object of the error body. It returns null when there is no error stream,
     * when the body is not JSON or when it has no "err" object.
     */
    private fun readErrorBody(conn: HttpURLConnection): JSONObject? {
        val errorStream = conn.errorStream ?: return null
        return try {
            val body = PPIOUtils.toString(errorStream)
            JSONObject(body).optJSONObject("err")
        } catch (e0: Exception) {
            Log.w(TAG, "Failed to parse error stream from the API response.", e0)
            null
        }
    }

    /**
     * Only configures the connection; nothing is sent until headers or streams are read. Connect
     * and read each time out after 5 seconds, and every request declares a JSON content type, GETs
     * included.
     */
    private fun openConnection(
        url: String,
        token: String?,
        pieAuthz: String? = null
    ): HttpURLConnection {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.setRequestProperty("User-Agent", userAgent)
            connection.addRequestProperty("Content-Type", "application/json")

            if (token != null) {
                connection.addRequestProperty("Authorization", "Bearer $token")
            }

            // The pie password is UTF-8 encoded, then Base64 encoded, URL-safe and without line
            // breaks, and sent as Basic, e.g. "abc" becomes "Basic YWJj".
            if (pieAuthz != null) {
                val value = Base64.encodeToString(pieAuthz.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
                connection.addRequestProperty("x-pp-pie-authz", "Basic $value")
            }

            return connection
        } catch (e: Exception) {
            throw CloudApiException(ErrorCode.UNABLE_TO_CONNECT, e)
        }
    }

    /**
     * Without a session the header is ignored. Otherwise the first header value, if it differs,
     * replaces the token on the shared session object and is persisted, so later requests that
     * read loginInfo use it.
     */
    private fun updateTokenIsRenewed(conn: HttpURLConnection) {
        val loginInfo = loginInfo ?: return

        // The server may return a renewed token in this header.
        val values = conn.headerFields["pp-auth-token"]

        if (!values.isNullOrEmpty() && values[0] != loginInfo.token) {
            Log.i(TAG, "Token renewal detected. Updating the token.")
            loginInfo.token = values[0]
            config.loginInfo = loginInfo.toJson()
        }
    }

    /**
     * Linear scan that returns the first object whose "id" equals the argument, or null when none
     * does; getJSONObject throws if an element is not an object.
     */
    private fun JSONArray.findObjc(id: String): JSONObject? {
        for (i in 0.until(length())) {
            val obj = getJSONObject(i)
            val objId = obj.optString("id")
            if (objId == id) {
                return obj
            }
        }
        return null
    }

    /**
     * Removes the PEM markers, decodes the remaining base64, parses it as an X.509 certificate and
     * returns its public key. Decoding or certificate errors propagate unwrapped to
     * createAppInfo's caller.
     */
    private fun parsePublicKey(pemFile: String): PublicKey {
        val publicKey: PublicKey
        val publicKeyPEM = pemFile.replace("-----BEGIN CERTIFICATE-----", "")
            .replace("-----END CERTIFICATE-----", "")
        val encoded = Base64.decode(publicKeyPEM.toByteArray(), 0)
        val keyFactory = CertificateFactory.getInstance("X.509")
        val certificate = keyFactory.generateCertificate(ByteArrayInputStream(encoded)) as X509Certificate
        publicKey = certificate.publicKey

        return publicKey
    }

    /**
     * Runs only when both a legacy token and an address exist. The legacy token is cleared before
     * the background request, so if that request fails nothing is stored and the client stays
     * logged out.
     */
    private fun migrateOldConfig() {
        @Suppress("DEPRECATION")
        val oldToken = config.loginToken ?: return
        val oldAddress = config.enterpriseAddress ?: return
        Log.i(TAG, "Migrating old login config")
        config.clearLoginToken()

        GlobalScope.launch {
            try {
                val server = fetchServerInfo(oldAddress)
                val user = buildLoginInfo(server, oldToken)
                val json = user.toJson()
                config.loginInfo = json
                // The session is set after the settings are written, and listeners are not
                // notified of this login.
                loginInfo = user
            } catch (t: Throwable) {
                Log.e(TAG, "Failed to get user info")
            }
        }
    }

    /**
     * Maps the order choice to the server's order parameter, e.g. Name gives "+name" and
     * LastUpdated gives "-updatedAt".
     */
    private fun sortKey(order: CloudSearchOrder) = when (order) {
        CloudSearchOrder.DateCreated -> "-createdAt"
        CloudSearchOrder.LastUpdated -> "-updatedAt"
        CloudSearchOrder.Name -> "+name"
    }

    /**
     * Works both logged in and anonymously. With no session for this address, the base URL falls
     * back to serverAddress/api/v1 and no token is sent; auth, if given, goes in the pie password
     * header.
     */
    override fun getPieMeta(
        serverAddress: String,
        pieId: String,
        auth: String?
    ): CloudPieMetaData {
        val p = loginInfoFromAddress(serverAddress)
        val apiBaseUrl = p?.server?.apiUrlBase ?: "$serverAddress/api/v1"
        return wrapException {
            val resp = requestGetAsJson("$apiBaseUrl/pies/$pieId", p?.token, auth)
            val pieJson = resp.getJSONObject("pie")
            val isDownloadable = resp.optBoolean("downloadable", false)

            val userList = resp.getJSONArray("users")
            // The creator's details come from the "users" array in the same response. If the
            // creator is missing there, the call fails as UNEXPECTED.
            val userJson = userList.findObjc(pieJson.getString("creatorId"))
                ?: throw CloudApiException(ErrorCode.UNEXPECTED)
            val isAllowedPieShare = resp.optBoolean("pieShareMode", false)

            var projectId: String? = null
            var projectName: String? = null
            var isFromUserSpace = false
            // A "project" context fills in the project id and name, a "user" context marks
            // personal space, and any other or absent context leaves both defaults.
            resp.optJSONObject("context")?.apply {
                when (optString("contextType")) {
                    "project" -> {
                        projectId = optString("id")
                        projectName = optString("name")
                        isFromUserSpace = false
                    }
                    "user" -> {
                        isFromUserSpace = true
                    }
                }
            }

            // creatorUserName falls back to the creator's "fullName" when "username" is absent.
            CloudPieMetaData(
                id = pieId,
                name = pieJson.getString("name"),
                serverAddress = serverAddress,
                lastRevisionNo = pieJson.getInt("lastRevisionNo"),
                shareable = pieJson.optBoolean("shareable", false),
                accessedByPublicSharing = isAllowedPieShare,
                downloadAllowed = isDownloadable,
                creatorId = pieJson.getString("creatorId"),
                creatorFirstName = userJson.optString("firstName"),
                creatorLastName = userJson.optString("lastName"),
                creatorUserName = userJson.optString("username", userJson.optString("fullName")),
                personalSpace = isFromUserSpace,
                projectId = projectId,
                projectName = projectName
            )
        }
    }

    /**
     * Returns the revision's data.json parsed and then serialised again as a compact string. The
     * password is sent as pie authorisation.
     */
    override fun getPieModel(
        serverAddress: String,
        pieId: String,
        revisionNo: Int,
        password: String?
    ): String {
        val p = loginInfoFromAddress(serverAddress)
        val apiBaseUrl = p?.server?.apiUrlBase ?: "$serverAddress/api/v1"
        return wrapException {
            val url = "$apiBaseUrl/pies/$pieId/revisions/$revisionNo/data.json"
            requestGetAsJson(url, p?.token, password).toString()
        }
    }

    /**
     * A response without "resources" yields an empty list through a labelled return from the
     * wrapException lambda.
     */
    override fun getResourceUrls(
        serverAddress: String,
        pieId: String,
        revisionNo: Int,
        auth: String?
    ): List<CloudResource> {
        val p = loginInfoFromAddress(serverAddress)
        val apiBaseUrl = p?.server?.apiUrlBase ?: "$serverAddress/api/v1"
        return wrapException {
            val resourcesJson = requestGetAsJson(
                "$apiBaseUrl/pies/$pieId/revisions/$revisionNo/resources",
                p?.token,
                auth
            ).optJSONArray("resources") ?: return@wrapException emptyList<CloudResource>()

            val count = resourcesJson.length()
            val resources = mutableListOf<CloudResource>()
            if (count > 0) {
                var index = 0
                do {
                    val obj = resourcesJson.getJSONObject(index)
                    resources.add(CloudResource.fromJson(obj))
                    index++
                } while (index < count)
            }

            resources
        }
    }

    /**
     * Sends a request only when called anonymously or when the session's server supports teams. A
     * logged-in server without team support gets null and no request is made.
     */
    override fun openSceneThumbnail(
        serverAddress: String,
        pieId: String,
        thumbnailId: String,
        auth: String?
    ): InputStream? {
        val p = loginInfoFromAddress(serverAddress)
        val base = p?.server?.apiUrlBase ?: "$serverAddress/api/v1"
        val isFromTeam = p?.server?.supportTeam
        if (isFromTeam == true || p == null) {
            return requestStream("$base/pies/$pieId/thumbnails/$thumbnailId", p?.token, auth)
        }

        return null
    }

    /**
     * Not wrapped in wrapException, so only CloudApiException from the request layer reaches the
     * caller, who must close the stream.
     */
    override fun openResourceStream(
        serverAddress: String,
        pieId: String,
        resourceId: String,
        auth: String?
    ): InputStream {
        val p = loginInfoFromAddress(serverAddress)
        val base = p?.server?.apiUrlBase ?: "$serverAddress/api/v1"
        return requestStream("$base/pies/$pieId/resources/$resourceId", p?.token, auth)
    }

    /**
     * Uses the current session whatever server the pie came from, and falls back to
     * CloudServer.currentServer when logged out.
     */
    override fun openPieThumbnail(pieId: String, revisionNo: Int, auth: String?): InputStream {
        val base = loginInfo?.server?.apiUrlBase ?: CloudServer.currentServer.apiUrlBase
        return requestStream("$base/pies/$pieId/revisions/$revisionNo/thumbnail.png", loginInfo?.token, auth)
    }

    /**
     * The sentinel team gets a generated SVG showing the company initial, with no network call.
     * Other teams are fetched over a raw connection, so HTTP errors surface as IOException from
     * inputStream and renewed tokens are not saved.
     */
    override fun openTeamAvatar(teamId: String): Pair<String, InputStream> {
        val p = requireLoginInfo()
        if (teamId == "_V1_DEFAULT_TEAM_ID_") {
            val companyName = if (p.server.companyName.isEmpty()) {
                ""
            } else {
                // Takes the first UTF-16 unit of the name, e.g. "Acme" gives "A".
                p.server.companyName.substring(0, 1)
            }

            val svgData =
                """<svg height='32' viewBox='0 0 130 130' width='32' xmlns='http://www.w3.org/2000/svg'><rect fill='#3D5BF4' height='130' width='130'></rect><text dy='0.35em' fill='#fff' font-family='sans-serif' font-size='57' font-weight='bold' text-anchor='middle' x='50%' y='50%'>$companyName</text></svg>"""
            val inputStream = svgData.byteInputStream(Charsets.UTF_8)
            return "image/svg+xml" to inputStream
        } else {
            val resp = openConnection("${p.server.apiUrlBase}/teams/$teamId/avatar", p.token)
            return resp.contentType to resp.inputStream
        }
    }

    /**
     * Same raw-connection behaviour as the team avatar fetch: no error-code mapping and no
     * token-renewal check.
     */
    override fun openUserAvatar(userId: String): Pair<String, InputStream> {
        val p = requireLoginInfo()
        val resp = openConnection("${p.server.apiUrlBase}/avatars/$userId", p.token)
        return resp.contentType to resp.inputStream
    }

    /**
     * Requires a session. For example, LastUpdated, from 20, count 10 and keyword "a b" give
     * "?archived=false&order=-updatedAt&offset=20&size=10&search=a+b". The sentinel team reads
     * /me/projects instead of a team path.
     */
    fun listTeamProjects(
        teamId: String,
        order: CloudSearchOrder,
        keyword: String,
        from: Int,
        count: Int
    ): PagedList<CloudProject> {
        val p = requireLoginInfo()
        val key = sortKey(order)
        val iConnectionUrl = if (teamId == "_V1_DEFAULT_TEAM_ID_") {
            "${p.server.apiUrlBase}/me/projects"
        } else {
            "${p.server.apiUrlBase}/teams/$teamId/projects"
        }

        val sb = "$iConnectionUrl?archived=false&order=$key&offset=$from&size=$count" +
            if (keyword.isNotEmpty()) "&search=${URLEncoder.encode(keyword, "UTF-8")}" else ""

        return wrapException {
            val resp = requestGetAsJson(sb, p.token)
            val hasMore = resp.optBoolean("hasMore", false)
            // The total defaults to 0 when the server omits it.
            val total = resp.optInt("totalProjectCount")
            val projects = mutableListOf<CloudProject>()

            resp.optJSONArray("projects")?.let {
                val count = it.length()
                if (count > 0) {
                    var i = 0
                    do {
                        projects.add(CloudProject.fromJson(it.getJSONObject(i)))
                        i++
                    } while (i < count)
                }
            }

            PagedList(projects, hasMore, total)
        }
    }

    /**
     * Lists a project's pies one page at a time. The response's "users" array is parsed once into
     * a directory that every CloudPie.parse call uses to resolve user references.
     */
    fun listProjectPies(
        projectId: String,
        order: CloudSearchOrder,
        keyword: String,
        from: Int,
        count: Int
    ): PagedList<CloudPie> {
        val p = requireLoginInfo()
        val key = sortKey(order)
        val connectionUrl = "${p.server.apiUrlBase}/projects/$projectId/pies" +
                "?archived=false&order=$key&offset=$from&size=$count" +
                if (keyword.isNotEmpty()) "&search=${URLEncoder.encode(keyword, "UTF-8")}" else ""

        return wrapException {
            val resp = requestGetAsJson(connectionUrl, p.token)
            val hasMore = resp.optBoolean("hasMore", false)
            val total = resp.optInt("totalPieCount")
            val usersJson = resp.optJSONArray("users")
            val userDict = UserDirectory.parse(usersJson)
            val pies = mutableListOf<CloudPie>()

            resp.optJSONArray("pies")?.let {
                val count = it.length()
                if (count > 0) {
                    var i = 0
                    do {
                        pies.add(CloudPie.parse(it.getJSONObject(i), userDict))
                        i++
                    } while (i < count)
                }
            }

            PagedList(pies, hasMore, total)
        }
    }

    /**
     * Same paging, search and user handling as listProjectPies, applied to the logged-in user's
     * own pies.
     */
    fun listPies(
        order: CloudSearchOrder,
        keyword: String,
        from: Int,
        count: Int
    ): PagedList<CloudPie> {
        val p = requireLoginInfo()
        val key = sortKey(order)
        val connectionUrl = "${p.server.apiUrlBase}/me/pies" +
                "?archived=false&order=$key&offset=$from&size=$count" +
                if (keyword.isNotEmpty()) "&search=${URLEncoder.encode(keyword, "UTF-8")}" else ""

        return wrapException {
            val resp = requestGetAsJson(connectionUrl, p.token)
            val hasMore = resp.optBoolean("hasMore", false)
            val total = resp.optInt("totalPieCount")
            val usersJson = resp.optJSONArray("users")
            val userDict = UserDirectory.parse(usersJson)
            val pies = mutableListOf<CloudPie>()

            resp.optJSONArray("pies")?.let {
                val count = it.length()
                if (count > 0) {
                    var i = 0
                    do {
                        pies.add(CloudPie.parse(it.getJSONObject(i), userDict))
                        i++
                    } while (i < count)
                }
            }

            PagedList(pies, hasMore, total)
        }
    }

    /**
     * Fails with NOT_LOGGED_IN instead of sending a request without a token.
     */
    private fun requireLoginInfo(): CloudLoginInfo {
        return loginInfo ?: throw CloudApiException(ErrorCode.NOT_LOGGED_IN)
    }

    /**
     * CloudApiException is rethrown unchanged so its specific code survives. Anything else,
     * including JSONException and runtime errors from parsing, becomes UNEXPECTED with the
     * original as its cause.
     */
    private fun <T> wrapException(block: () -> T): T {
        return try {
            block()
        } catch (t: CloudApiException) {
            throw t
        } catch (t: Throwable) {
            throw CloudApiException(ErrorCode.UNEXPECTED, t)
        }
    }

    override fun isLoggedIn(): Boolean {
        return loginInfo != null
    }

    override fun getLoginInfo(): CloudLoginInfo? {
        return loginInfo
    }

    override fun addListener(observer: ClientListener) {
        observers.add(observer)
    }

    override fun removeListener(observer: ClientListener) {
        observers.remove(observer)
    }

    /**
     * Clears memory, the enterprise address list and the stored session, then notifies listeners.
     * When an expired token triggers it, this runs on whichever thread made the request.
     */
    override fun clearSession() {
        loginInfo = null
        config.setEnterpriseAddresses(emptyList())
        config.loginInfo = null

        for (o in observers) {
            o.onLoggedOut()
        }
    }

    /**
     * Blocks the calling thread until verifyLogin finishes. Errors from either step reach the
     * caller, and the Boolean result is not used.
     */
    override fun saveLogin(server: CloudServer, email: String, password: String, deviceName: String) {
        val token = requestToken(server, email, password, deviceName)
        runBlocking {
            verifyLogin(server, token)
        }
    }

    /**
     * The body runs synchronously inside suspendCancellableCoroutine on the caller's thread. It
     * either resumes with true or resumes with the exception, so it never returns false.
     */
    override suspend fun verifyLogin(server: CloudServer, token: String): Boolean =
        suspendCancellableCoroutine { cont ->
            try {
                val info = buildLoginInfo(server, token)
                // The session is set in memory and in settings before listeners run, so a listener
                // that calls isLoggedIn sees true.
                loginInfo = info
                config.loginInfo = info.toJson()
                Log.i(TAG, "Login success.")
                for (o in observers) {
                    o.onLoggedIn()
                }
                cont.resume(true)
            } catch (e: CloudApiException) {
                cont.resumeWithException(e)
            } catch (t: Throwable) {
                cont.resumeWithException(t)
            }
        }

    companion object {
        private const val TAG = "b"
    }

}

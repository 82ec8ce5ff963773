/*
 * Defines the contract the cloud layer uses to talk to the server. It covers the login session,
 * listener registration for login and logout events, and fetching pie metadata, models, resource
 * lists and image streams. Failures are reported as a CloudApiException whose ErrorCode callers
 * branch on. CloudPieManager, for example, rethrows password errors, treats UNABLE_TO_CONNECT as a
 * cue to use stored data, and drops the pie from its library on every other code.
 */
package app.cloud

import java.io.InputStream

interface CloudApiClient {

    fun addListener(listener: ClientListener)
    fun removeListener(listener: ClientListener)

    fun getLoginInfo(): CloudLoginInfo?
    fun saveLogin(server: CloudServer, email: String, password: String, deviceName: String)
    fun createAppInfo(server: CloudServer): String?
    fun clearSession()

    /**
     * The returned model string is what CloudPieManager writes to its disk cache and hands to the
     * engine as the pie model.
     */
    fun getPieModel(serverAddress: String, orgPieId: String, revisionNo: Int, password: String?): String
    fun getResourceUrls(
        serverAddress: String,
        orgPieId: String,
        revisionNo: Int,
        password: String?
    ): List<CloudResource>

    fun openResourceStream(serverAddress: String, orgPieId: String, resourceId: String, password: String?): InputStream
    fun openTeamAvatar(teamId: String, ): Pair<String, InputStream>
    /**
     * The nullable result lets a caller treat null as nothing to save rather than as an error.
     */
    fun openSceneThumbnail(serverAddress: String, orgPieId: String, thumbId: String, password: String?): InputStream?
    fun openPieThumbnail(pieId: String, revisionNo: Int, auth: String?): InputStream
    fun openUserAvatar(userId: String): Pair<String, InputStream>

    /**
     * This is a suspend function, so it can only be called from a coroutine or another suspend
     * function.
     */
    suspend fun verifyLogin(server: CloudServer, token: String): Boolean
    fun getPieMeta(serverAddress: String, pieId: String, password: String?): CloudPieMetaData

    fun getServer(address: String): CloudServer?

    fun isLoggedIn(): Boolean

    interface ClientListener {
        fun onLoggedIn()
        fun onLoggedOut()
    }

    /**
     * Carried by CloudApiException so callers can choose recovery by code rather than by exception
     * type.
     */
    enum class ErrorCode {
        UNABLE_TO_CONNECT,
        NOT_REGISTERED_EMAIL,
        PASSWORD_MISMATCH,
        NOT_LOGGED_IN,
        TOKEN_EXPIRED,
        AUTHORIZATION_FAILURE,
        PASSWORD_REQUIRED,
        PASSWORD_INVALID,
        AUTH_TOKEN_REQUIRED,
        MY_ROLE_REQUIRED,
        NOT_TEAM_MEMBER,
        NOT_PROJECT_MEMBER,
        PIE_NOT_FOUND,
        UNEXPECTED
    }

    /**
     * The single-argument constructor leaves message and cause null. The two-argument one wraps
     * the underlying throwable as the cause.
     */
    class CloudApiException : Exception {
        val errorCode: ErrorCode

        constructor(errorCode: ErrorCode) : super() {
            this.errorCode = errorCode
        }

        constructor(errorCode: ErrorCode, cause: Throwable) : super(cause) {
            this.errorCode = errorCode
        }
    }

    /**
     * Both callbacks get an empty body, so subclasses override only the one they need.
     */
    abstract class NoOpClientListener : ClientListener {
        override fun onLoggedIn() {
        }

        override fun onLoggedOut() {
        }
    }
}

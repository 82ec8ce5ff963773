package app.cloud

import java.io.InputStream

interface CloudApiClient {

    fun addListener(listener: ClientListener)
    fun removeListener(listener: ClientListener)

    fun getLoginInfo(): CloudLoginInfo?
    fun saveLogin(server: CloudServer, token: String, userId: String, username: String)
    fun clearSession()

    fun getPieModel2(serverAddress: String, orgPieId: String, revisionNo: Int, pieId: String?): String
    fun getResourceUrls(
        serverAddress: String,
        orgPieId: String,
        revisionNo: Int,
        pieId: String?
    ): List<CloudResource>

    fun openResourceStream(serverAddress: String, orgPieId: String, resourceId: String, pieId: String?): InputStream
    fun openResourceFromUrl(url: String, ): Pair<String, InputStream>
    fun openSceneThumbnail(serverAddress: String, orgPieId: String, thumbId: String, pieId: String?): InputStream?
    fun openPieStream(pieId: String, revisionNo: Int, resource: String): InputStream
    fun openRemoteFile(url: String): Pair<String, InputStream>

    suspend fun verifyLogin(server: CloudServer, password: String): Boolean
    fun getPieMeta(serverAddress: String, pieIdOrRevision: String, pieId: String?): CloudPieMetaData

    fun getServer(address: String): CloudServer?

    fun isLoggedIn(): Boolean

    interface ClientListener {
        fun onClientConnected()
        fun onClientDisconnected()
    }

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
     * Carries an ErrorCode so callers can branch on the failure kind. CloudPieManager rethrows
     * PASSWORD_REQUIRED and PASSWORD_INVALID unchanged, and handles UNABLE_TO_CONNECT apart from
     * the other codes.
     */
    class CloudApiException : Exception {
        val errorCode: ErrorCode

        constructor(errorCode: ErrorCode) : super() {
            this.errorCode = errorCode
        }

        /**
         * The cause is kept so the underlying exception stays visible in stack traces.
         */
        constructor(errorCode: ErrorCode, cause: Throwable) : super(cause) {
            this.errorCode = errorCode
        }
    }

    /**
     * Only onClientDisconnected gets an empty body, so subclasses must still implement
     * onClientConnected.
     */
    abstract class NoOpClientListener : ClientListener {
        override fun onClientDisconnected() {
        }
    }
}

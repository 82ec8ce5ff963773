/*
 * Wraps engine failures in one exception that carries an ErrorCode plus optional string arguments.
 * Every public constructor funnels into the private one. A PPEngineException becomes
 * UnexpectedWithCode with its numeric code as argument 0, and constructors given no code use
 * Unexpected.
 */
package app.engine

import io.vallavo.engine.PPEngineException

class EngineException : Exception {
    enum class ErrorCode {
        UnsupportedModelVersion,
        NotConnectedToStudio,
        UnableToConnect,
        SaveTempError,
        StudioIoError,
        StudioDataError,
        NoFocusedPie,
        CanNotAccessToCloudPie,
        EnterpriseApiError,
        LoggedOut,
        NotLoggedIn,
        PermissionDenied,
        PasswordRequired,
        PasswordInvalid,
        AuthTokenRequired,
        MyRoleRequired,
        NotTeamMember,
        NotProjectMember,
        PieNotFound,
        UnsupportedUrlFormat,
        UnexpectedWithCode,
        Unexpected
    }

    private constructor(cause: Throwable?, code: ErrorCode, arguments: List<String?>?) : super(cause) {
        this.code = code
        this.arguments = arguments
    }

    constructor(cause: PPEngineException) : this(
        cause,
        ErrorCode.UnexpectedWithCode,
        listOf(cause.code.numberCode.toString())
    )

    constructor() : this(ErrorCode.Unexpected)

    constructor(code: ErrorCode, vararg arguments: String?) : this(null, code, listOf(*arguments))

    constructor(code: ErrorCode) : this(null, code, null)

    constructor(cause: Throwable, code: ErrorCode) : this(cause, code, null)

    constructor(cause: Throwable) : this(cause, ErrorCode.Unexpected, null)

    private val arguments: List<String?>?
    fun getArgument(index: Int): String? {
        if (arguments != null && arguments.size > index) {
            return arguments[index]
        }

        return ""
    }

    val errorCode: ErrorCode?
        get() = code

    private val code: ErrorCode
}

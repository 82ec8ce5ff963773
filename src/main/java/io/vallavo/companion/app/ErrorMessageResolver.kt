/*
 * Turns an EngineException's error code into a localized message from the app resources, and
 * returns null for any code not listed.
 */
package io.vallavo.companion.app

import android.content.res.Resources
import app.engine.EngineException
import io.vallavo.companion.R

class ErrorMessageResolver(private val resources: Resources) {
    /**
     * Reads only errorCode, plus argument 0 for two of the codes.
     */
    fun resolve(error: EngineException): String? {
        return when (error.errorCode) {
            EngineException.ErrorCode.UnsupportedModelVersion -> resources.getString(R.string.msg_unsupported_version)
            EngineException.ErrorCode.NotConnectedToStudio -> resources.getString(R.string.error_NotConnectedToStudio)
            EngineException.ErrorCode.UnableToConnect -> resources.getString(R.string.error_invalid_hostname)
            EngineException.ErrorCode.SaveTempError -> resources.getString(R.string.error_SaveTempError)
            EngineException.ErrorCode.StudioIoError -> resources.getString(R.string.error_StudioIoError)
            EngineException.ErrorCode.StudioDataError -> resources.getString(R.string.error_StudioDataError)
            EngineException.ErrorCode.NoFocusedPie -> resources.getString(R.string.error_no_focused_pie)
            EngineException.ErrorCode.CanNotAccessToCloudPie -> resources.getString(R.string.error_CanNotAccessToCloudPie)
            EngineException.ErrorCode.EnterpriseApiError -> resources.getString(R.string.error_EnterpriseApiError)
            EngineException.ErrorCode.LoggedOut -> resources.getString(R.string.error_LoggedOut)
            EngineException.ErrorCode.NotLoggedIn -> resources.getString(R.string.error_NotLoggedIn)
            EngineException.ErrorCode.PermissionDenied -> resources.getString(R.string.error_permissionDenied)
            EngineException.ErrorCode.AuthTokenRequired -> resources.getString(R.string.error_login_required)
            // These three role and membership codes share one permission message.
            EngineException.ErrorCode.MyRoleRequired, EngineException.ErrorCode.NotTeamMember, EngineException.ErrorCode.NotProjectMember -> resources.getString(
                R.string.error_permission_required
            )
            EngineException.ErrorCode.PieNotFound -> resources.getString(R.string.error_pie_not_exist)
            // Argument 0 is formatted into the string resource.
            EngineException.ErrorCode.UnsupportedUrlFormat -> resources.getString(
                R.string.error_unsupported_url_format,
                error.getArgument(0)
            )
            // Argument 0 is appended in parentheses, so an argument of 42 gives the generic
            // unexpected text followed by " (42)".
            EngineException.ErrorCode.UnexpectedWithCode -> resources.getString(R.string.error_Unexpected) + " (" + error.getArgument(
                0
            ) + ")"
            EngineException.ErrorCode.Unexpected -> resources.getString(R.string.error_Unexpected)
            else -> null
        }
    }
}

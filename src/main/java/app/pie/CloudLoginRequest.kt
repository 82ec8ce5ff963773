/*
 * Link to a cloud pie; withPassword copies it, replacing only the password.
 */
package app.pie

class CloudLoginRequest(val pieId: String, val revisionNo: Int?, var serverAddress: String?, val password: String?):
    PieLink()
{
    fun withPassword(password: String) = CloudLoginRequest(pieId, revisionNo, serverAddress, password)
}

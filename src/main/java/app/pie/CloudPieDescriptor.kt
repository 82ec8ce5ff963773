/*
 * Identifies a cloud pie by server, pie id and requested revision, and builds its URL, e.g. server
 * s, pie abc, revision 3 gives s/p/abc/3. matches ignores the resolved revision and the loaded
 * pie.
 */
package app.pie

import app.cloud.pie.CloudPie

data class CloudPieDescriptor (
    private val serverAddress: String,
    private val pieId: String,
    private val requestedRevisionNo: Int?,
    val actualRevisionNo: Int,
    var cloudPie: CloudPie
){
    fun toUrl(): String {
        var add = "$serverAddress/p/$pieId"
        if(requestedRevisionNo != null) {
            add += "/$requestedRevisionNo"
        }
        return add
    }

    fun matches(other: CloudPieDescriptor) =
        other.serverAddress == serverAddress &&
        other.pieId == pieId &&
        other.requestedRevisionNo == requestedRevisionNo
}

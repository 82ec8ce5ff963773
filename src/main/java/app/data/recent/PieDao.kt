package app.data.recent

import app.cloud.pie.CloudPie

interface PieDao {

    fun insertPie(pie: CloudPie)

    // remove all non-shareable Pies
    fun deleteNonShareablePies()

    // Delete the pie with the given (serverAddress,orgPieId)
    fun deletePie(serverAddress: String?, orgPieId: String)

    // get all Pies marked for "Offline Access"
    fun getOfflinePies(): List<CloudPie>

    /**
     * Looks up by local id. findPie and deletePie instead match the (serverAddress, orgPieId)
     * pair, where a null serverAddress matches only null.
     */
    fun getPie(id: String): CloudPie?

    fun updatePie(pie: CloudPie)

    // Find the pie with the given (serverAddress,orgPieId)
    fun findPie(serverAddress: String?, orgPieId: String): CloudPie?

    fun searchPies(keyword: String): List<CloudPie>

    // Search Pies marked for "Offline Access" whose name matches keyword
    fun searchOfflinePies(keyword: String): List<CloudPie>
}

/*
 * Keeps pie records in a DAO store plus two in-memory caches holding the same objects, one keyed
 * by the local id and one by server address with org pie id. Lookups check the cache first, fall
 * back to the DAO and fill both maps on a hit. upsertPie creates or refreshes a record from server
 * metadata; updates through upsertPie or updatePie notify change listeners, while inserts do not.
 * Every add or remove touches both maps so they stay in step, and clearCache empties both at once.
 */
package app.library

import app.cloud.CloudPieMetaData
import app.cloud.pie.CloudPie
import app.data.recent.PieDao
import java.util.UUID

class PieLibrary(private val dao: PieDao) {
    fun interface PieChangeListener {
        fun onPieChanged(pie: CloudPie)
    }

    /**
     * A LinkedHashSet calls listeners in the order they were added and ignores a second add of the
     * same one; getListeners hands out this same set, so callers register and unregister by
     * changing it directly.
     */
    private val listeners: MutableSet<PieChangeListener> = LinkedHashSet<PieChangeListener>()
    private val piesByOrgId = mutableMapOf<String, CloudPie>()
    private val piesById = mutableMapOf<String, CloudPie>()

    /**
     * The length prefix keeps keys apart when the split between address and id moves: "ab" with
     * "c" gives "2:abc", while "a" with "bc" gives "1:abc".
     */
    private fun buildOrgKey(serverAddress: String, orgPieId: String): String {
        // Length-prefixed concatenation, e.g. "host" and "42" give "4:host42".
        return serverAddress.length.toString() + ":" + serverAddress + orgPieId
    }

    /**
     * A random UUID string gives new pies a local id that does not depend on any server id; only
     * the insert path of upsertPie calls this.
     */
    private fun generateId(): String {
        return UUID.randomUUID().toString()
    }

    private fun removeFromCache(pie: CloudPie) {
        piesById.remove(pie.id)
        piesByOrgId.remove(buildOrgKey(pie.serverAddress, pie.orgPieId))
    }

    private fun addToCache(pie: CloudPie) {
        piesById[pie.id] = pie
        piesByOrgId[buildOrgKey(pie.serverAddress, pie.orgPieId)] = pie
    }

    /**
     * The lookup goes through getPieByOrgId, so a record that is only in the DAO is still found
     * and updated rather than inserted twice. For a new pie, updateLastRevision is false only when
     * it was reached by public sharing and a revision was given: public with revision 3 gives
     * false, and public with a null revision gives true.
     */
    fun upsertPie(meta: CloudPieMetaData, revision: Int?, passwordRequired: Boolean): CloudPie {
        val pie = getPieByOrgId(meta.serverAddress, meta.id)
        val resultPie: CloudPie
        if (pie == null) {
            resultPie = CloudPie(
                generateId(),
                meta.serverAddress,
                meta.id,
                meta.lastRevisionNo,
                meta.name,
                meta.shareable,
                meta.accessedByPublicSharing,
                !meta.accessedByPublicSharing || revision == null,
                meta.creatorId,
                meta.creatorFirstName,
                meta.creatorLastName,
                meta.creatorUserName,
                meta.personalSpace,
                meta.projectId,
                meta.projectName,
                false,
                passwordRequired
            )
            // The insert path notifies no listeners; only the update path below does.
            dao.insertPie(resultPie)
        } else {
            // A flag that is already true stays true.
            val updateLastRevision =
                pie.updateLastRevision || !meta.accessedByPublicSharing || revision == null
            // Fields not listed here, such as id, serverAddress and orgPieId, keep the values of
            // the existing record.
            resultPie = pie.copy(
                lastRevisionNo = meta.lastRevisionNo,
                name = meta.name,
                shareable = meta.shareable,
                accessedByPublicSharing = meta.accessedByPublicSharing,
                updateLastRevision = updateLastRevision,
                creatorId = meta.creatorId,
                creatorFirstName = meta.creatorFirstName,
                creatorLastName = meta.creatorLastName,
                creatorUsername = meta.creatorUserName,
                personalSpace = meta.personalSpace,
                projectId = meta.projectId,
                projectName = meta.projectName,
                passwordRequired = passwordRequired
            )
            dao.updatePie(resultPie)
            for (listener in listeners) {
                listener.onPieChanged(resultPie)
            }
        }
        // Both paths refresh the caches after the DAO write, so later lookups return this object.
        addToCache(resultPie)
        return resultPie
    }

    /**
     * Looks the pie up in the DAO, not the cache. When nothing is found, nothing happens and
     * removeById is not called. Otherwise the cache entries go first, then the callback gets the
     * local id, and the DAO row is deleted last.
     */
    fun removePie(serverAddress: String, orgPieId: String, removeById: (String) -> Unit) {
        val pie = dao.findPie(serverAddress, orgPieId)
        if (pie != null) {
            removeFromCache(pie)
            removeById.invoke(pie.id)
            dao.deletePie(serverAddress, orgPieId)
        }
    }

    /**
     * The DAO deletes only non-shareable pies, but both maps are emptied fully; the shareable pies
     * left in the DAO are read back lazily on the next lookup.
     */
    fun clearCache() {
        dao.deleteNonShareablePies()
        piesById.clear()
        piesByOrgId.clear()
    }

    /**
     * A miss in both places is not remembered, so each repeated lookup of an unknown pie queries
     * the DAO again.
     */
    fun getPieByOrgId(serverAddress: String, orgPieId: String): CloudPie? {
        val key: String = buildOrgKey(serverAddress, orgPieId)
        var cloudPie = piesByOrgId[key]
        if (cloudPie == null) {
            cloudPie = dao.findPie(serverAddress, orgPieId)
            if (cloudPie != null) {
                addToCache(cloudPie)
            }
        }
        return cloudPie
    }

    /**
     * Same cache-then-DAO path as getPieByOrgId, keyed by local id, and a hit fills both maps.
     */
    fun getPieById(id: String): CloudPie? {
        var cloudPie = piesById[id]
        if (cloudPie == null) {
            cloudPie = dao.getPie(id)
            if (cloudPie != null) addToCache(cloudPie)
        }
        return cloudPie
    }

    /**
     * Reads the DAO on every access and neither uses nor fills the caches.
     */
    val allPies: List<CloudPie>
        get() = dao.getOfflinePies()

    /**
     * Like findPiesByQuery, this passes straight to the DAO without caching; this one uses the
     * offline search.
     */
    fun findPiesByKeyword(keyword: String): List<CloudPie> {
        return dao.searchOfflinePies(keyword)
    }

    fun findPiesByQuery(keyword: String): List<CloudPie> {
        return dao.searchPies(keyword)
    }

    fun getListeners(): MutableSet<PieChangeListener> {
        return listeners
    }

    /**
     * Writes the given pie unchanged, replaces its cache entries under its current id and org key,
     * then notifies every listener.
     */
    fun updatePie(pie: CloudPie) {
        dao.updatePie(pie)
        addToCache(pie)
        for (listener in listeners) {
            listener.onPieChanged(pie)
        }
    }
}

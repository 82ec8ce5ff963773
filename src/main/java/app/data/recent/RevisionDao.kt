package app.data.recent

import app.cloud.pie.CloudPieRevision

/**
 * Access to cached pie revisions, keyed by the pair (pieId, revisionNo).
 */
interface RevisionDao {

    fun getRevisionsForPie(pieId: String) : List<CloudPieRevision>

    fun insertRevision(revision: CloudPieRevision)

    fun updateRevision(revision: CloudPieRevision)

    // Provides the least recently used cached revisions whose Pies are not marked for offline access.
    fun findLeastRecentlyUsed(resultsLimit: Int) : List<CloudPieRevision>

    /**
     * Sums the same set that findLeastRecentlyUsed draws from, so the size total and eviction
     * agree.
     */
    fun getTotalCachedSize() : Long

    fun setOfflineResources(pieId: String, offlineResources: Boolean)

    fun getRevision(pieId: String, revisionNo: Int) : CloudPieRevision?
}

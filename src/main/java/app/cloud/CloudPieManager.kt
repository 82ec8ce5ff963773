/*
 * Loads a cloud pie for the engine and keeps local storage in step with the server. loadPie
 * fetches metadata, falling back to the stored library entry when the server cannot be reached. It
 * then reads the model from the disk cache or network, records the revision, and loads the pie
 * through a provider the engine calls to download resources and thumbnails into the resource
 * cache. Offline access is tracked in three places (the pie flag, per-revision flags and
 * per-resource rows), which the enable and disable methods update together. A login listener
 * registered at construction clears the cached library.
 */
package app.cloud

import android.util.Log
import app.cloud.CloudApiClient.CloudApiException
import app.cloud.CloudApiClient.ErrorCode
import app.cloud.pie.CloudPie
import app.cloud.pie.CloudPieRevision
import app.data.recent.OfflineResourceDao
import app.data.recent.RevisionDao
import app.library.PieLibrary
import app.library.RecentPies
import app.pie.AppSettings
import app.pie.CloudLoginRequest
import app.pie.CloudPieDescriptor
import app.pie.PieSource
import app.pie.cache.DiskCache
import app.pie.cache.ResourceCache
import app.ui.CrashlyticsLogger
import app.ui.NetworkHelper
import io.vallavo.core.model.PieLoadOptions
import io.vallavo.engine.VallaVoEngine
import io.vallavo.engine.VallaVoEngine.PieResourceProvider
import io.vallavo.engine.manager.PPPie
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Registers its login listener during construction, and this class never removes it.
 */
class CloudPieManager(
    private val config: AppSettings,
    private val cloudApiClient: CloudApiClient,
    private val cloudPieRepo: PieLibrary,
    private val recentCloudPieRepo: RecentPies,
    private val cloudPieRevisionDao: RevisionDao,
    private val offlinePieResourceDao: OfflineResourceDao,
    private val pieDataCache: DiskCache,
    private val pieResourceCache: ResourceCache,
) {

    /**
     * Every login drops the cached pie library. Logouts are ignored.
     */
    init {
        cloudApiClient.addListener(object : CloudApiClient.NoOpClientListener() {
            override fun onLoggedIn() {
                clearPieRepo()
            }
        })
    }

    private fun clearPieRepo() {
        cloudPieRepo.clearCache()
    }

    /**
     * Server first, stored copy second. Password errors are rethrown with the library untouched.
     * Other API errors except UNABLE_TO_CONNECT remove the pie and rethrow. Connection failures
     * and non-API throwables fall back to the stored pie.
     */
    private fun fetchCloudPieMeta(loadRequest: CloudLoginRequest): CloudPie {
        // Falls back to the current server address (the default one unless set) when the request
        // gives none.
        val serverAddress = loadRequest.serverAddress ?: CloudServer.currentServer.address
        val pieId = loadRequest.pieId
        val revisionNo = loadRequest.revisionNo
        try {
            Log.d(TAG, "Getting meta of cloud pie. server=$serverAddress pieId=$pieId revision=$revisionNo")
            val meta = cloudApiClient.getPieMeta(serverAddress, pieId, loadRequest.password)
            // The third argument is true only when the request carries a non-empty password.
            return cloudPieRepo.upsertPie(meta, loadRequest.revisionNo, !loadRequest.password.isNullOrEmpty())
        } catch (e: Throwable) {
            if (e is CloudApiException) {
                if (e.errorCode == ErrorCode.PASSWORD_REQUIRED ||
                    e.errorCode == ErrorCode.PASSWORD_INVALID
                ) {
                    throw e
                }
                // Example: PIE_NOT_FOUND removes the pie from the library and the recent list and
                // then rethrows, while UNABLE_TO_CONNECT falls through to the stored-copy lookup
                // below.
                if (e.errorCode != ErrorCode.UNABLE_TO_CONNECT) {
                    // The callback forwards to recentCloudPieRepo.remove, so the recent list is
                    // pruned along with the library.
                    cloudPieRepo.removePie(serverAddress, pieId) { recentCloudPieRepo.remove(it) }
                    throw e
                }
            }
            Log.i(TAG, "Failed to fetch cloud pie meta. Trying to use saved")
            val pie = cloudPieRepo.getPieByOrgId(serverAddress, pieId)
            // A stored pie flagged passwordRequired is never served from storage. The original
            // exception propagates instead, as it does when nothing is stored.
            if (pie == null || pie.passwordRequired) {
                throw e
            }
            return pie
        }
    }

    /**
     * The cache is keyed by the local pie id plus revision, not by orgPieId. A hit skips the
     * network and the password entirely, and a miss is fetched and then written back.
     */
    private fun fetchPieModel(pie: CloudPie, revisionNo: Int, password: String?): String {
        val id = pie.id
        val storedData = pieDataCache.read(id, revisionNo)
        if (storedData != null) {
            Log.d(TAG, "Saved pie data used ${pie.orgPieId} $revisionNo")
            return storedData
        }
        Log.d(TAG, "Fetching shared pie model. server=${pie.serverAddress} id=${pie.orgPieId} revision=$revisionNo")
        val fetched = cloudApiClient.getPieModel(pie.serverAddress, pie.orgPieId, revisionNo, password)
        pieDataCache.write(id, revisionNo, fetched)
        return fetched
    }

    /**
     * Creates the revision row or updates it. On update, copy keeps every other field, such as
     * offlineResources. size is the model string's character count, not its byte count.
     */
    private fun saveRevision(pie: CloudPie, revisionNo: Int, pieData: String): CloudPieRevision {
        var r = cloudPieRevisionDao.getRevision(pie.id, revisionNo)
        if (r == null) {
            r = CloudPieRevision(pie.id, revisionNo, true, pieData.length, false, Date())
            cloudPieRevisionDao.insertRevision(r)
        } else {
            r = r.copy(hasCache = true, size = pieData.length, lastAccessDate = Date())
            cloudPieRevisionDao.updateRevision(r)
        }
        return r
    }

    /**
     * Returns true only when the pie is stored and currently has offline access.
     */
    fun disableOfflineAccessById(serverAddress: String, cloudPieId: String): Boolean {
        val cloudPie = cloudPieRepo.getPieByOrgId(serverAddress, cloudPieId)
        if (cloudPie != null && cloudPie.offlineAccess) {
            disableOfflineAccess(cloudPie)
            return true
        }
        return false
    }

    fun disableOfflineAccess(cloudPie: CloudPie): CloudPie {
        // Already disabled means no work, so repeated calls are harmless.
        if (!cloudPie.offlineAccess) return cloudPie

        offlinePieResourceDao.removeResources(cloudPie.id)
        // Clears the offline flag on every revision of the pie, not only one revision number.
        cloudPieRevisionDao.setOfflineResources(cloudPie.id, false)
        val updatedPie = cloudPie.copy(offlineAccess = false)
        cloudPieRepo.updatePie(updatedPie)
        return updatedPie
    }

    fun enableOfflineAccess(
        cloudPie: CloudPie,
        revisionNo: Int,
        resourceIds: Collection<String>,
    ): CloudPie {
        var pie = cloudPie

        // The pie row is written only when the flag actually changes.
        if (!pie.offlineAccess) {
            pie = pie.copy(offlineAccess = true)
            cloudPieRepo.updatePie(pie)
        }
        val revision = cloudPieRevisionDao.getRevision(cloudPie.id, revisionNo)
        // The revision flag is set only if that revision row already exists; otherwise only the
        // resource rows are added.
        if (revision != null) {
            cloudPieRevisionDao.updateRevision(revision.copy(offlineResources = true))
        }
        for (resourceId in resourceIds) {
            offlinePieResourceDao.addResource(cloudPie.id, resourceId)
        }

        return pie
    }

    fun loadPie(request: CloudLoginRequest): PieSource {
        val pie = fetchCloudPieMeta(request)

        // A null revision means latest. For example, with lastRevisionNo 7 it loads revision 7,
        // and the descriptor keeps both the requested null and the resolved 7.
        val revisionNo = request.revisionNo ?: pie.lastRevisionNo
        val pieSource = CloudPieDescriptor(pie.serverAddress, request.pieId, request.revisionNo, revisionNo, pie)
        // Recorded before the model fetch, so the pie shows as opened even if fetching the model
        // then fails.
        recentCloudPieRepo.recordOpened(pie)

        val pieModel = fetchPieModel(pie, revisionNo, request.password)
        // Runs on cache hits too, refreshing lastAccessDate and marking the revision as cached.
        val revision = saveRevision(pie, revisionNo, pieModel)

        val pieProvider = CloudPieCallbacks(pieModel, pie, revisionNo, request)

        val options = PieLoadOptions(
            enableTwoFingerDoubleTap = config.isTwoFingerDoubleTapEnabled,
            enableThreeFingerTap = config.isThreeFingerTapEnabled,
            enableShake = false
        )
        // The engine reads the model and pulls resources and thumbnails through pieProvider.
        val ppPie: PPPie = VallaVoEngine.loadPieFromProvider(pieProvider, options)

        // When the pie is offline-enabled but this revision's row is not yet marked, the asset ids
        // of the loaded model are recorded so the revision stays available offline.
        if (pie.offlineAccess && !revision.offlineResources) {
            Log.i(TAG, "Marking new revision as offline-access ${pie.id} $revisionNo")
            enableOfflineAccess(pie, revisionNo, ppPie.model.collectAssetIds())
        }

        // Trimming happens after the engine has reserved this pie's resources.
        pieResourceCache.trim()
        return PieSource(ppPie, null, pieSource, null, request.touchHint)
    }

    /**
     * modelJson holds the pie model string, not an id. modelString returns it.
     */
    private inner class CloudPieCallbacks(
        private val modelJson: String,
        private val pie: CloudPie,
        private val revisionNo: Int,
        private val request: CloudLoginRequest
    ) : PieResourceProvider {

        override val modelString: String
            get() = modelJson

        // Downloads resources missing from the cache, preferring their URLs and falling back to the API.
        override fun reserveResources(resourceIds: Set<String>) {
            // runBlocking blocks the calling thread until the IO job finishes. An exception thrown
            // inside launch, such as from openResourceStream, makes runBlocking rethrow it to the
            // caller.
            runBlocking {
                launch(Dispatchers.IO) {
                    val missingResources = resourceIds.filter { !pieResourceCache.exists(it) }
                    // When everything is cached, no API call is made.
                    if (missingResources.isEmpty()) return@launch
                    val resourceUrls = mutableMapOf<String, String>()

                    // A failure to list URLs is only logged and reported, so every missing
                    // resource then goes to the direct API fetch below.
                    try {
                        cloudApiClient.getResourceUrls(pie.serverAddress, pie.orgPieId, revisionNo, request.password)
                            .forEach { r ->
                                if (missingResources.contains(r.id)) {
                                    resourceUrls[r.id] = r.url
                                }
                            }
                    } catch (e: Exception) {
                        CrashlyticsLogger.onError(e)
                        Log.e(TAG, "Failed to fetch resource", e)
                    }

                    missingResources.forEach { resourceId ->
                        var success = false
                        val resourceRef = resourceUrls[resourceId]
                        if (resourceRef != null) {
                            Log.d(TAG, "Fetching cloud resource: $resourceId")
                            // A null stream leaves success false and falls back to the API. For
                            // example, resource "a" with an unreachable URL is fetched through
                            // openResourceStream.
                            NetworkHelper.openStream(resourceRef)?.let {
                                pieResourceCache.save(resourceId, it)
                                success = true
                            }
                        }
                        if (!success) {
                            Log.d(TAG, "Fetching cloud resource directly: $resourceId")
                            // No try block here, so one failing resource aborts the remaining
                            // downloads.
                            pieResourceCache.save(resourceId, cloudApiClient.openResourceStream(pie.serverAddress, pie.orgPieId, resourceId, request.password))
                        }
                    }
                }
            }
        }

        /**
         * All errors are swallowed and logged. A null stream saves nothing, and openThumbnail then
         * returns null for this id.
         */
        override fun reserveThumbnail(thumbnailId: String) {
            if (!pieResourceCache.exists(thumbnailId)) {
                Log.d(TAG, "Fetch cloud pie scene thumbnail $thumbnailId")
                try {
                    val stream = cloudApiClient.openSceneThumbnail(pie.serverAddress, pie.orgPieId, thumbnailId, request.password)
                    if (stream != null) {
                        stream.use {
                            pieResourceCache.save(thumbnailId, it)
                        }
                    }
                } catch (e: Throwable) {
                    Log.i(TAG, "Failed to fetch thumbnail", e)
                }
            }
        }

        /**
         * Performs no exists check, unlike openThumbnail.
         */
        override fun getResourceFile(resourceId: String): File {
            return pieResourceCache.open(resourceId)
        }

        /**
         * Returns null when the thumbnail is not cached. Otherwise the caller gets an open stream
         * and must close it.
         */
        override fun openThumbnail(thumbnailId: String): InputStream? {
            return if (pieResourceCache.exists(thumbnailId)) {
                FileInputStream(pieResourceCache.open(thumbnailId))
            } else null
        }
    }

    companion object {
        private const val TAG = "d"
    }
}

/*
 * Turns each kind of PieLink into a loaded PieSource. Local pies are found by id, imports are
 * first copied into local storage, empty links go through the remote loader, and cloud links go
 * through the cloud manager, with its errors mapped to EngineException codes. It also keeps local
 * copies of remotely described pies, saving them with the last thumbnail and checking them by
 * checksum.
 */
package app.pie

import app.engine.EngineException
import app.cloud.CloudApiClient
import app.cloud.CloudPieManager
import app.data.local.LocalPie
import app.data.local.LocalPieManager
import app.data.local.ThumbnailLoader
import app.remote.RemotePieLoader
import app.data.source.ContentSource
import app.companion.connection.studio.StudioPieDescriptor
import io.vallavo.core.utils.PPIOUtils
import java.io.IOException
import java.io.InputStream

@Suppress("BlockingMethodInNonBlockingContext")
class PieRepository(
    private val localPieManager: LocalPieManager,
    private val remotePieManager: RemotePieLoader,
    private val cloudPieManager: CloudPieManager,
    private val thumbnailManager: ThumbnailLoader
) {
    /**
     * Scans every local pie in turn and returns null when no id matches.
     */
    private fun findLocalPieByPieId(pieId: String): LocalPie? =
        localPieManager.getAll().firstOrNull { it.id == pieId }

    /**
     * Pies without a remote descriptor never match.
     */
    private fun findMatchingLocalPie(pieInfo: StudioPieDescriptor): LocalPie? =
        localPieManager.getAll().firstOrNull {
            it.remoteDescriptor?.isSameAs(pieInfo) == true
        }

    fun isRemotePieAvailable(): Boolean {
        return remotePieManager.isRemotePieAvailable()
    }

    fun disableOfflineAccess(serverAddress: String, cloudPieId: String): Boolean {
        return cloudPieManager.disableOfflineAccessById(serverAddress, cloudPieId)
    }

    fun loadPie(pieLink: PieLink): PieSource {
        // Used as an expression with no else branch, so the compiler requires every PieLink
        // subtype to be covered; a new subtype needs its own branch here.
        return when (pieLink) {
            is LocalPieRequest -> {
                // A missing local pie surfaces as IOException, not EngineException.
                val localPie = findLocalPieByPieId(pieLink.pieId) ?: throw IOException("LocalPie not found")
                PieSource(
                    localPieManager.load(localPie),
                    null,
                    null,
                    localPie
                )
            }
            is ImportPieRequest -> {
                // The import yields a local id, so imported pies are then loaded by the same path
                // as local ones.
                val localPieId = importPieSource(pieLink.pieSource)
                loadPie(LocalPieRequest(localPieId))
            }
            is EmptyPieLink -> {
                remotePieManager.openPie()
            }
            is CloudLoginRequest -> {
                // An EngineException thrown from the first catch is not caught by the second one;
                // only other exceptions from cloudPieManager.loadPie reach it and become
                // CanNotAccessToCloudPie.
                try {
                    cloudPieManager.loadPie(pieLink)
                }
                catch (e: CloudApiClient.CloudApiException) {
                    // Each listed API code maps to its own engine code; any other code becomes
                    // EnterpriseApiError.
                    when (e.errorCode) {
                        CloudApiClient.ErrorCode.UNABLE_TO_CONNECT -> throw EngineException(e, EngineException.ErrorCode.UnableToConnect)
                        CloudApiClient.ErrorCode.TOKEN_EXPIRED -> throw EngineException(e, EngineException.ErrorCode.LoggedOut)
                        CloudApiClient.ErrorCode.NOT_LOGGED_IN -> throw EngineException(e, EngineException.ErrorCode.NotLoggedIn)
                        CloudApiClient.ErrorCode.AUTHORIZATION_FAILURE -> throw EngineException(e, EngineException.ErrorCode.PermissionDenied)
                        CloudApiClient.ErrorCode.AUTH_TOKEN_REQUIRED -> throw EngineException(e, EngineException.ErrorCode.AuthTokenRequired)
                        CloudApiClient.ErrorCode.PASSWORD_REQUIRED -> throw EngineException(e, EngineException.ErrorCode.PasswordRequired)
                        CloudApiClient.ErrorCode.PASSWORD_INVALID -> throw EngineException(e, EngineException.ErrorCode.PasswordInvalid)
                        CloudApiClient.ErrorCode.MY_ROLE_REQUIRED -> throw EngineException(e, EngineException.ErrorCode.MyRoleRequired)
                        CloudApiClient.ErrorCode.NOT_TEAM_MEMBER -> throw EngineException(e, EngineException.ErrorCode.NotTeamMember)
                        CloudApiClient.ErrorCode.NOT_PROJECT_MEMBER -> throw EngineException(e, EngineException.ErrorCode.NotProjectMember)
                        CloudApiClient.ErrorCode.PIE_NOT_FOUND -> throw EngineException(e, EngineException.ErrorCode.PieNotFound)
                        else -> throw EngineException(e, EngineException.ErrorCode.EnterpriseApiError)
                    }
                }
                catch (e: Exception) {
                    throw EngineException(e, EngineException.ErrorCode.CanNotAccessToCloudPie)
                }
            }
        }
    }

    /**
     * Returns the local id. A source whose URI is already known updates that pie instead of adding
     * a second one, and a new pie records the URI for later matches. The stream is closed in every
     * case, including when a step throws.
     */
    private fun importPieSource(pieSource: ContentSource): String {
        var inputStream: InputStream? = null
        try {
            inputStream = pieSource.open()
            var localPie = localPieManager.findBySourceUrl(pieSource.uriString)
            if (localPie == null) {
                localPie = localPieManager.add(inputStream, pieSource.name)
                localPie.sourceUrl = pieSource.uriString
            } else {
                localPieManager.update(localPie, inputStream)
            }

            return localPie.id
        } finally {
            PPIOUtils.closeQuietly(inputStream)
        }
    }

    /**
     * True only when the source carries remote info, a local pie matches it, and both checksums
     * are equal.
     */
    fun isUpToDate(target: PieSource): Boolean {
        val remoteInfo = target.info
        if(remoteInfo == null) {
            return false
        }

        val matchedLocalPie = findMatchingLocalPie(remoteInfo)
        if(matchedLocalPie == null) {
            return false
        }

        return matchedLocalPie.checksum == target.pie.checksum
    }

    fun savePie(target: PieSource) {
        val pieInfo = target.info
        if(pieInfo == null) {
            return
        }
        // Passes the matched pie's id, or null when none matches, to save together with the
        // descriptor's file path.
        val exist = findMatchingLocalPie(pieInfo)
        val saveTarget = localPieManager.save(
            exist?.id,
            pieInfo.readFilePath(),
            target.pie,
            pieInfo
        )

        // Attaches the thumbnail loader's last bitmap, if there is one, to the saved pie.
        val tempThumbBitmap = thumbnailManager.lastBitmap
        if(tempThumbBitmap != null) {
            thumbnailManager.setThumbnail(saveTarget, tempThumbBitmap)
        }
    }

    /**
     * Checks whether the studio is ready, which is separate from isRemotePieAvailable.
     */
    fun isRemoteAvailable(): Boolean = remotePieManager.isStudioReady()
}

/*
 * Loads the pie that Studio currently has focused. It fetches the focused prototype and its model
 * text, then hands both to VallaVoEngine through a resource provider. The provider downloads
 * resources and thumbnails into the ResourceCache only when they are missing, and serves them from
 * cached files. isRemotePieAvailable probes the same fetch and turns any error into false, while
 * openPie lets errors propagate.
 */
package app.remote

import android.util.Log
import app.companion.connection.studio.StudioClient
import app.companion.connection.studio.StudioPieDescriptor
import app.pie.AppSettings
import app.pie.PieSource
import app.pie.cache.ResourceCache
import io.vallavo.core.model.PieLoadOptions
import io.vallavo.engine.VallaVoEngine
import io.vallavo.engine.VallaVoEngine.PieResourceProvider
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

class RemotePieLoader(
    private val config: AppSettings,
    private val studioChannel: StudioClient,
    private val pieResourceCache: ResourceCache
) {
    /**
     * Fetches the whole focused prototype just to test it for null; any Throwable, not only
     * exceptions, is logged and reported as false.
     */
    fun isRemotePieAvailable(): Boolean {
        return try {
            studioChannel.fetchFocusedPrototype() != null
        } catch (e: Throwable) {
            Log.d(TAG, "Can't run remote pie.", e)
            false
        }
    }

    fun isStudioReady(): Boolean {
        return studioChannel.isPrototypeApiAvailable()
    }

    /**
     * Exceptions from Studio or the engine reach the caller. The fetched descriptor is passed on
     * to the provider and to PieSource as it is.
     */
    @Throws(Exception::class)
    fun openPie(): PieSource {
        val studioPrototype = studioChannel.fetchFocusedPrototype()
        val model = studioChannel.fetchPrototypeText(studioPrototype)
        val pie =
            VallaVoEngine.loadPieFromProvider(
                RemoteResourceProvider(model, this, studioPrototype),
                PieLoadOptions(
                    config.isTwoFingerDoubleTapEnabled,
                    config.isThreeFingerTapEnabled, false
                )
            )
        // The trim runs only after loadPieFromProvider has returned.
        pieResourceCache.trim()
        return PieSource(pie, studioPrototype, null, null)
    }

    // Serves the pie model and fetches missing resources from Studio into the local cache.
    private class RemoteResourceProvider(
        private val modelStr: String,
        private val loader: RemotePieLoader,
        private val studioPrototype: StudioPieDescriptor?
    ) : PieResourceProvider {
        override val modelString: String
            get() = modelStr

        /**
         * Returns the cache's file without any download; reserveResources is what fetches missing
         * ones.
         */
        override fun getResourceFile(resourceId: String): File {
            return loader.pieResourceCache.open(resourceId)
        }

        @Throws(IOException::class)
        override fun reserveThumbnail(thumbnailId: String) {
            // When Studio returns a null stream, nothing is saved and no error is raised; use
            // closes the stream after saving.
            if (!loader.pieResourceCache.exists(thumbnailId)) {
                loader.studioChannel.openThumbnail(studioPrototype, thumbnailId)?.use { thumbnailStream ->
                    loader.pieResourceCache.save(thumbnailId, thumbnailStream)
                }
            }
        }

        /**
         * Returns null for an uncached thumbnail rather than fetching it, and the caller owns the
         * returned stream.
         */
        override fun openThumbnail(thumbnailId: String): InputStream? {
            return if (loader.pieResourceCache.exists(thumbnailId)) {
                FileInputStream(loader.pieResourceCache.open(thumbnailId))
            } else null
        }

        @Throws(IOException::class)
        override fun reserveResources(resourceIds: Set<String>) {
            for (resourceId in resourceIds) {
                if (!loader.pieResourceCache.exists(resourceId)) {
                    loader.pieResourceCache.save(
                        resourceId,
                        loader.studioChannel.openResource(studioPrototype, resourceId)
                    )
                }
            }
        }
    }

    companion object {
        private val TAG: String = RemotePieLoader::class.java.getSimpleName()
    }
}

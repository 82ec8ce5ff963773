/*
 * Loads presentations into PPPie objects from an encrypted .pie stream, an extracted directory or
 * a custom resource provider, and saves a PPPie back as data.json plus resource/ and thumbnail/
 * folders. initialize must run first: it checks the license and builds the SVG rasterizer,
 * drawable manager and font manager that later loads share. Each load reads the JSON model, parses
 * it with one shared ModelLoader, wraps file and thumbnail access in PieFileProvider and
 * ThumbnailProvider adapters, and ends in createPie. Child paths go through resolveChild, which
 * rejects ids whose canonical path leaves their directory.
 */
package io.vallavo.engine

import android.content.Context
import android.util.Log
import app.action.parser.ModelLoader
import io.vallavo.core.model.PPPieModel
import io.vallavo.core.model.PieLoadOptions
import io.vallavo.core.utils.PPFileUtils
import io.vallavo.core.utils.PPIOUtils
import io.vallavo.engine.graphics.TempDirectories
import io.vallavo.engine.manager.LicenseChecker
import io.vallavo.engine.manager.PPEngineErrorCode
import io.vallavo.engine.manager.PPPie
import io.vallavo.engine.manager.PieDecryptor
import io.vallavo.engine.manager.PieFileProvider
import io.vallavo.engine.manager.ThumbnailProvider
import io.vallavo.engine.play.drawable.DefaultDrawableFactory
import io.vallavo.engine.play.drawable.PPImageDiskCache
import io.vallavo.engine.play.drawable.ResourceManager
import io.vallavo.engine.play.font.PPFontManager
import io.vallavo.engine.play.video.VideoSourceRegistry
import io.vallavo.engine.render.SvgRasterizer
import io.vallavo.engine.util.JsonWrapper
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Main entry point for the VallaVo runtime library.
 *
 * Call [initialize] once before calling load/save methods. The load and save methods
 * throw [IllegalStateException] if not initialized.
 */
object VallaVoEngine {
    /**
     * Set once a license check passes; later initialize calls then skip the check.
     */
    private var configured = false
    /**
     * Checked by ensureInitialized at the start of every public load and save.
     */
    private var initialized = false
    /**
     * Used whenever a caller passes null options.
     */
    private val defaultLoadOptions = PieLoadOptions(true, false, false)
    private val modelReader = ModelLoader()
    private val archiveExtractor = PieDecryptor()
    /**
     * Replaced on each initialize; reading it before the first call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var svgRasterizer: SvgRasterizer
        private set
    /**
     * Shared by every pie created after the latest initialize; createPie calls start on it with
     * each new model.
     */
    private lateinit var drawableManager: ResourceManager
    lateinit var fontManager: PPFontManager
        private set

    private fun ensureInitialized() {
        check(initialized) { "VallaVo is not initialized properly." }
    }

    /**
     * Canonicalizes both paths so .. segments and symlinks resolve, then accepts the target only
     * if it equals the directory or starts with the directory plus a separator. For dir /a/res,
     * name ../x resolves to /a/x and throws; the separator also rejects a sibling like
     * /a/resource. The returned File is the uncanonicalized one.
     */
    @Throws(FileNotFoundException::class)
    private fun resolveChild(dir: File, name: String): File {
        val file = File(dir, name)
        val basePath = dir.canonicalPath
        val targetPath = file.canonicalPath
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        if (targetPath != basePath && !targetPath.startsWith(prefix)) {
            throw FileNotFoundException("Path is outside of its directory: $name")
        }
        return file
    }

    /**
     * Lets the provider see every asset id before any resource file is requested.
     */
    private fun reserveModelResources(model: PPPieModel, provider: PieResourceProvider) {
        provider.reserveResources(model.collectAssetIds())
    }

    /**
     * Scenes with no thumbnail id are skipped; a thumbnail id shared by several scenes is reserved
     * once for each of them.
     */
    private fun reserveThumbnails(model: PPPieModel, provider: PieResourceProvider) {
        model.scenes.forEach { scene ->
            val thumbnailId = scene.thumbnailId ?: return@forEach
            provider.reserveThumbnail(thumbnailId)
        }
    }

    private fun createPie(
        modelString: String,
        model: PPPieModel,
        fileProvider: PieFileProvider,
        thumbnailProvider: ThumbnailProvider,
    ): PPPie {
        // An interruption while the drawable manager starts is rethrown as PPEngineException with
        // code Interrupted.
        try {
            drawableManager.start(model, model.currentScene, fileProvider)
        } catch (e: InterruptedException) {
            throw PPEngineException(PPEngineErrorCode.Interrupted, e)
        }

        val videoManager = VideoSourceRegistry(fileProvider)
        model.collectSecondaryAssetIds().forEach { assetId ->
            if (assetId.endsWith(".mp4")) {
                videoManager.addSource(assetId)
            }
        }

        val pie = PPPie(
            modelString,
            model,
            drawableManager,
            videoManager,
            fontManager,
            thumbnailProvider,
        )
        // Fonts are loaded before the pie is handed back.
        pie.loadFonts()
        return pie
    }

    /**
     * Interface for providing VallaVo resources (model, files, thumbnails).
     */
    interface PieResourceProvider {
        /** The raw JSON model string. */
        val modelString: String

        /** Returns the [File] for the given resource identifier. */
        fun getResourceFile(resourceId: String): File

        /** Marks a thumbnail as needed. Called before [openThumbnail]. */
        @Throws(IOException::class)
        fun reserveThumbnail(thumbnailId: String)

        /** Returns an [InputStream] for a reserved thumbnail, or null if unavailable. */
        @Throws(FileNotFoundException::class)
        fun openThumbnail(thumbnailId: String): InputStream?

        /** Called with the resource ids used by the model before the pie is created. */
        @Throws(IOException::class, InterruptedException::class)
        fun reserveResources(resourceIds: Set<String>)
    }

    /** Serves the model string and the files of an extracted bundle's resource and thumbnail directories. */
    class BundleResourceProvider(
        override val modelString: String,
        private val resourceDir: File,
        private val thumbnailDir: File,
    ) : PieResourceProvider {
        /**
         * Ids outside resourceDir throw FileNotFoundException from resolveChild.
         */
        override fun getResourceFile(resourceId: String): File = resolveChild(resourceDir, resourceId)
        /**
         * Nothing to prepare: the extracted files are already on disk.
         */
        override fun reserveThumbnail(thumbnailId: String) {}
        @Throws(FileNotFoundException::class)
        override fun openThumbnail(thumbnailId: String): InputStream? {
            val file = resolveChild(thumbnailDir, thumbnailId)
            // A missing thumbnail gives null, not an exception.
            return if (file.exists()) file.inputStream() else null
        }
        override fun reserveResources(resourceIds: Set<String>) {}
    }

    /** A directory-based resource provider that resolves files from a fixed directory. */
    class DirectoryResourceLoader(private val directory: File) : PieFileProvider {
        /**
         * Both members resolve through resolveChild; openStream also throws when the file does not
         * exist.
         */
        override fun getFile(resourceId: String): File = resolveChild(directory, resourceId)
        override fun openStream(resourceId: String): InputStream = resolveChild(directory, resourceId).inputStream()
    }

    /**
     * Unlike the bundle provider, a missing thumbnail file throws FileNotFoundException instead of
     * returning null.
     */
    class FileThumbnailLoader(private val thumbnailDir: File) : ThumbnailProvider {
        @Throws(FileNotFoundException::class)
        override fun openThumbnail(thumbnailId: String): InputStream =
            resolveChild(thumbnailDir, thumbnailId).inputStream()
    }

    /**
     * Chosen when thumbnail/ is absent, so every thumbnail lookup returns null.
     */
    class NullThumbnailLoader : ThumbnailProvider {
        override fun openThumbnail(thumbnailId: String): InputStream? = null
    }

    /** Bridges a [PieResourceProvider]'s file resolution to the [PieFileProvider] interface for resource loading. */
    class ProviderResourceLoader(private val provider: PieResourceProvider) : PieFileProvider {
        /**
         * No resolveChild here; path checks depend on the provider's getResourceFile.
         */
        override fun getFile(resourceId: String): File = provider.getResourceFile(resourceId)
        override fun openStream(resourceId: String): InputStream = provider.getResourceFile(resourceId).inputStream()
    }

    /** Bridges a [PieResourceProvider]'s thumbnail access to the [ThumbnailProvider] interface. */
    class ProviderThumbnailLoader(private val provider: PieResourceProvider) : ThumbnailProvider {
        @Throws(FileNotFoundException::class)
        override fun openThumbnail(thumbnailId: String): InputStream? = provider.openThumbnail(thumbnailId)
    }

    /**
     * Initializes the VallaVo engine. Must be called before any load/save method.
     *
     * Validates the license until a check has passed. Later calls skip the license check
     * but still reset resource managers.
     */
    fun initialize(context: Context, config: VallaVoConfig) {
        if (!configured) {
            // A failing check throws IllegalArgumentException before anything is assigned, leaving
            // initialized false.
            require(LicenseChecker.isPackageLicensed(config.appPackageName, config.licenseStr)) {
                "License string is invalid for ${config.appPackageName}"
            }
            configured = true
        }

        // Each call builds new managers; pies created earlier were given the previous instances.
        svgRasterizer = SvgRasterizer(context)

        val imageDir = File(config.cacheDir, "images")
        // Passes 300 * 1024 * 1024 = 314,572,800 bytes as the size for the image cache in
        // cacheDir/images.
        val imageCache = PPImageDiskCache(imageDir, 300L * 1024 * 1024)
        val drawableFactory = DefaultDrawableFactory(config.bitmapSliceSize, imageCache)
        drawableManager = ResourceManager(
            config.drawableCacheMemorySize,
            drawableFactory,
            context.resources.displayMetrics,
        )
        fontManager = PPFontManager(config.fontDir)
        // Set only after every manager above has been built.
        initialized = true
    }

    /**
     * Loads a [PPPie] from a .pie file InputStream.
     *
     * The stream is extracted to a temp directory, parsed, and a new PPPie instance
     * is created. The caller is responsible for closing the InputStream.
     *
     * @return A new PPPie instance.
     */
    @Throws(Exception::class)
    fun loadPie(inputStream: InputStream, options: PieLoadOptions? = null): PPPie {
        ensureInitialized()
        val tempDir = TempDirectories.createTempDir()
        tempDir.deleteOnExit()
        // Expects data.json at the archive root; without it the FileInputStream below throws
        // FileNotFoundException.
        archiveExtractor.decryptAndExtract(inputStream, tempDir)
        val dataStream = FileInputStream(File(tempDir, "data.json"))
        // use closes the stream even when reading fails.
        val modelString = dataStream.use { PPIOUtils.toString(it) }
        val resourceDir = File(tempDir, "resource")
        val thumbnailDir = File(tempDir, "thumbnail")
        val provider = BundleResourceProvider(modelString, resourceDir, thumbnailDir)
        // The provider path repeats the initialization check and performs the parsing.
        return loadPieFromProvider(provider, options)
    }

    @Throws(Exception::class)
    fun loadPieFromProvider(pieProvider: PieResourceProvider, options: PieLoadOptions?): PPPie {
        ensureInitialized()
        // Malformed JSON throws JSONException from the JSONObject constructor.
        val json = JsonWrapper(JSONObject(pieProvider.modelString))
        val model = modelReader.parseModel(json, null, options ?: defaultLoadOptions)
        // Reservation runs before createPie, so the provider is told about resources and
        // thumbnails before the drawable manager starts reading files.
        reserveModelResources(model, pieProvider)
        reserveThumbnails(model, pieProvider)
        val thumbnailProvider = ProviderThumbnailLoader(pieProvider)
        val rawProvider = ProviderResourceLoader(pieProvider)
        return createPie(pieProvider.modelString, model, rawProvider, thumbnailProvider)
    }

    /**
     * Reads an already extracted layout directly, with no reservation step; a missing data.json
     * throws FileNotFoundException.
     */
    @Throws(Exception::class)
    fun loadPieFromDirectory(pieDir: File, options: PieLoadOptions?): PPPie {
        ensureInitialized()
        val dataStream = FileInputStream(File(pieDir, "data.json"))
        val modelString = dataStream.use { PPIOUtils.toString(it) }
        val json = JsonWrapper(JSONObject(modelString))
        val model = modelReader.parseModel(json, null, options ?: defaultLoadOptions)
        val resourceDir = File(pieDir, "resource")
        val resourceProvider = DirectoryResourceLoader(resourceDir)
        val thumbnailDir = File(pieDir, "thumbnail")
        val thumbnailProvider = if (thumbnailDir.exists()) {
            FileThumbnailLoader(thumbnailDir)
        } else {
            NullThumbnailLoader()
        }
        return createPie(modelString, model, resourceProvider, thumbnailProvider)
    }

    /**
     * Writes the same layout loadPieFromDirectory reads back.
     */
    @Throws(IOException::class)
    fun savePie(pie: PPPie, pieDir: File) {
        ensureInitialized()
        // The mkdirs result is not checked; a failure shows up as FileNotFoundException when
        // data.json is opened.
        if (!pieDir.exists()) pieDir.mkdirs()
        FileOutputStream(File(pieDir, "data.json")).use { PPIOUtils.write(pie.modelString, it) }

        val resourceDir = File(pieDir, "resource")
        resourceDir.mkdirs()
        // Any failed copy, or an id outside resource/, propagates and ends the save with earlier
        // files already written.
        pie.model.collectAssetIds().forEach { id ->
            PPFileUtils.copyFile(pie.mediaProvider.getFile(id), resolveChild(resourceDir, id), true)
        }

        val thumbnailDir = File(pieDir, "thumbnail")
        thumbnailDir.mkdirs()
        pie.model.scenes.forEach { scene ->
            val thumbnailId = scene.thumbnailId ?: return@forEach
            // Thumbnail failures, including path rejections, are logged per scene and do not stop
            // the save.
            try {
                // A null stream means the scene has no stored thumbnail and it is skipped without
                // logging.
                val input = pie.openSceneThumbnail(thumbnailId) ?: return@forEach
                input.use { ins ->
                    FileOutputStream(resolveChild(thumbnailDir, thumbnailId)).use { out ->
                        PPIOUtils.copy(ins, out)
                    }
                }
            } catch (e: Exception) {
                Log.w("VallaVo", "Failed to save scene thumbnail", e)
            }
        }
    }
}

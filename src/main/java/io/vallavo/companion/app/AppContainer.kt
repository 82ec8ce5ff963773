/*
 * Builds and holds the app's long-lived services in one shared instance. init wires settings,
 * analytics, the rendering engine, the studio connection, a database-backed cloud pie store with
 * disk caches, local pie storage and the thumbnail loaders, and publishes them through properties,
 * most with private setters. A JSON device description is built first and handed to
 * ConnectionManager. It holds the id, Bluetooth name, model, OS, protocol 3 and screen size in dp.
 * One writable database feeds all five DAOs, and the revision DAO and caches are shared between
 * CacheCleaner, CloudPieManager and the repositories. Most properties are lateinit, so init must
 * run once before any of them is read.
 */
package io.vallavo.companion.app

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.hardware.display.DisplayManager
import android.net.wifi.WifiManager
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager
import androidx.preference.PreferenceManager
import app.pie.AppSettings
import app.pie.PieDatabaseHelper
import app.pie.PieRepository
import app.pie.cache.CacheCleaner
import app.pie.cache.DiskCache
import app.pie.cache.ResourceCache
import app.cloud.CloudApiClient2
import app.cloud.CloudPieManager
import app.cloud.CloudThumbnailManager
import app.companion.connection.studio.ConnectionManager
import app.companion.connection.studio.RecentAddresses
import app.companion.connection.studio.SocketChannelManager
import app.companion.connection.studio.SocketServer
import app.data.recent.OfflineResourceDao
import app.data.recent.PieResourceDao
import app.data.recent.RecentCloudPieStore
import app.data.recent.RevisionDao
import app.data.recent.SqlPieDao
import app.data.recent.SqlRevisionDao
import app.library.PieLibrary
import app.library.RecentPies
import app.data.local.FileThumbnailLoader
import app.data.local.LocalPieManager
import app.remote.RemotePieLoader
import app.remote.WifiSsidSource
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import io.vallavo.companion.R
import io.vallavo.engine.VallaVoConfig
import io.vallavo.engine.VallaVoEngine
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

class AppContainer {
    lateinit var cloudApiClient: CloudApiClient2
        private set

    lateinit var analytics: FirebaseAnalytics
        private set
    /**
     * A fixed pool of three threads, made in init and handed to FileThumbnailLoader; at most three
     * tasks run on it at once and the rest queue.
     */
    lateinit var ioTaskExecutor: ExecutorService
        private set
    private var pieStore: CacheCleaner? = null


    lateinit var config: AppSettings
        private set
    lateinit var errorMessageResolver: ErrorMessageResolver
        private set
    lateinit var connectionManager: ConnectionManager
        private set
    lateinit var recentAddressManager: RecentAddresses
        private set

    lateinit var thumbnailManager: FileThumbnailLoader
        private set
    lateinit var cloudThumbnailManager: CloudThumbnailManager
        private set

    lateinit var cloudPieManager: CloudPieManager
        private set
    lateinit var localPieManager: LocalPieManager
        private set
    lateinit var pieLoader: PieRepository
        private set
    lateinit var recentCloudPieRepo: RecentPies
    lateinit var cloudPieRepo: PieLibrary
    lateinit var cloudPieRevisionDao: RevisionDao
    lateinit var debugCommandHandler: DebugCommandHandler
        private set


    var lastVersion: String = ""

    /**
     * Collects the description that ConnectionManager carries. If the display service or the
     * default display is missing, the JSON is returned early without width, height and density.
     */
    private fun buildDeviceInfo(app: Application): JSONObject {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // A device without an adapter and a refused name read both give "Unknown".
        val deviceName = if (adapter == null) "Unknown" else try {
            adapter.name
        } catch (e: SecurityException) {
            // Without BLUETOOTH_CONNECT (Android 12 and later) the name is unknown too.
            "Unknown"
        }

        val info = JSONObject()
        try {
            info.put("id", config.vallavoId)
            info.put("name", deviceName)
            info.put("model", Build.MODEL)
            info.put("platform", "ANDROID")
            info.put("osVersion", Build.VERSION.RELEASE)
            info.put("protocolVersion", 3)

            val displayMetrics = DisplayMetrics()
            // From Android 11 (R) the display comes from DisplayManager, and older versions use
            // WindowManager.defaultDisplay. getRealMetrics gives the full panel size, including
            // areas taken by system bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val displayManager = app.applicationContext.getSystemService(DisplayManager::class.java)
                    ?: return info
                val display = displayManager.getDisplay(Display.DEFAULT_DISPLAY)
                    ?: return info

                display.getRealMetrics(displayMetrics)
            } else {
                val windowManager = app.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
                    ?: return info

                windowManager.defaultDisplay.getRealMetrics(displayMetrics)
            }
            // Pixels become dp by dividing by density and rounding: 1080 px at density 2.625 gives
            // 411.43, stored as 411. The raw density is sent as well.
            info.put("width", Math.round(displayMetrics.widthPixels / displayMetrics.density))
            info.put("height", Math.round(displayMetrics.heightPixels / displayMetrics.density))
            info.put("density", displayMetrics.density)
        } catch (e: JSONException) {
            // A JSONException is rethrown unchecked, so it aborts init instead of returning
            // partial info.
            throw RuntimeException(e)
        }

        return info
    }


    /**
     * Order matters: config must exist before buildDeviceInfo reads vallavoId, and
     * connectionManager before RecentAddresses and RemotePieLoader, which use it and its
     * messageHub.
     */
    fun init(app: Application) {
        // AppSettings wraps the default shared preferences, and every later service that takes
        // config reads through it.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(app)
        config = AppSettings(sharedPreferences)

        analytics = Firebase.analytics

        val engineConfig = VallaVoConfig(
            app, "KyuSGY6KttPT4h2U8rrvMI4FR5IdBcFabVDFO5U5ZFY7cbpzh834sg3Xxj9vZHDgoc4kbhVzACpfyXnyvS2MmEP9dDWPkyVJ3XptUMzhbQdl+AOxNeQYc0+MPFvwdLvtu4wGoZcI0WRD/RCw61OhSQZ1VCQYmg==")
        engineConfig.controlGestureEnabled = true
        // The engine is set up here, before any pie loader or manager is built.
        VallaVoEngine.initialize(app, engineConfig)

        val deviceInfo = buildDeviceInfo(app)
        val vallavoId = config.vallavoId

        // The channel manager is keyed by the same vallavoId that goes out in deviceInfo.
        val channelManager = SocketChannelManager(vallavoId)
        // The studio reaches port 9981 (adb forward); the string pref usbPort, when set, gives another.
        val socketServer = SocketServer(config.getPreference("usbPort")?.toInt() ?: 9981)
        val wifiManager = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiSsidSource = WifiSsidSource(wifiManager)

        // ConnectionManager owns deviceInfo, the SSID source, the channels and the USB socket
        // server. Its messageHub is later given to RemotePieLoader, and VallaVoApp's foreground
        // tracker pauses and resumes its channels.
        connectionManager = ConnectionManager(deviceInfo, wifiSsidSource, channelManager, socketServer)
        recentAddressManager = RecentAddresses(config, connectionManager)

        ioTaskExecutor = Executors.newFixedThreadPool(3)

        // database
        val dbHelper = PieDatabaseHelper(app)
        // This one database handle is shared by the five DAOs below.
        val db = dbHelper.writableDatabase


        // cloud pie

        val cloudModelDao = SqlPieDao(db)
        val cloudModelRecentDao = RecentCloudPieStore(db)
        val cloudModelRevisionDao = SqlRevisionDao(db)
        // The revision DAO is also published, so outside code works on the same instance that
        // CacheCleaner and CloudPieManager use.
        cloudPieRevisionDao = cloudModelRevisionDao
        val cloudModelResourceDao = PieResourceDao(db)
        val cloudOfflineResourceDao = OfflineResourceDao(db)

        // Model files and resources live under filesDir, which the system does not clear. Cloud
        // thumbnails further down go to cacheDir, which the system may clear.
        val modelCache = DiskCache(File(app.filesDir, "pie-model"))
        val resourceCache = ResourceCache(File(app.filesDir, "pie-resource"), cloudModelResourceDao)

        // This local pieLoader holds the studio-side loader. The property of the same name is
        // assigned the PieRepository further down, through this.pieLoader.
        val pieLoader = RemotePieLoader(config, connectionManager.messageHub, resourceCache)

        cloudApiClient = CloudApiClient2(config)
        cloudPieRepo = PieLibrary(cloudModelDao)
        recentCloudPieRepo = RecentPies(cloudModelRecentDao, cloudApiClient)
        val pieStore = CacheCleaner(cloudModelRevisionDao, modelCache)
        setPieStore(pieStore)
        cloudPieManager = CloudPieManager(
            config,
            cloudApiClient,
            cloudPieRepo,
            recentCloudPieRepo,
            cloudModelRevisionDao,
            cloudOfflineResourceDao,
            modelCache,
            resourceCache)

        // Local pies are stored under filesDir, and new ones get the localized default label as
        // their name.
        localPieManager = LocalPieManager(app.filesDir, app.resources.getString(R.string.label_default_pie_name))
        thumbnailManager = FileThumbnailLoader(localPieManager, ioTaskExecutor)
        cloudThumbnailManager = CloudThumbnailManager(cloudApiClient, File(app.cacheDir, "cloud-pie-thumbnails"))
        // PieRepository combines local storage, the studio loader, the cloud manager and
        // thumbnails, so it is built after all four.
        this.pieLoader = PieRepository(localPieManager, pieLoader, cloudPieManager, thumbnailManager)
        errorMessageResolver = ErrorMessageResolver(app.resources)


        debugCommandHandler = DebugCommandHandler(config)
    }

    fun setPieStore(pieStore: CacheCleaner) {
        this.pieStore = pieStore
    }

    companion object {
        @JvmField
        val instance = AppContainer()

        fun getInstance(): AppContainer {
            return instance
        }
    }
}

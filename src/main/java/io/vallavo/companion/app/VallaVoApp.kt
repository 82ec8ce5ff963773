/*
 * Process-wide setup. onCreate attaches the engine and core log listeners, sets up the key store
 * and the shared AppContainer, hooks a foreground tracker to the studio connection, and finally
 * installs or updates the demo pies.
 */
package io.vallavo.companion.app

import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication
import app.security.keystore.KeyStoreManager
import app.ui.CrashlyticsLogger
import app.ui.ForegroundTracker
import app.ui.PpEngineLogger
import io.vallavo.core.utils.Log2
import io.vallavo.core.utils.Logger

/**
 * Application instance
 *
 *
 * This class sets up logging, the key store and the app container, and updates the demo pies.
 */
open class VallaVoApp : MultiDexApplication() {

    /**
     * Pauses ConnectionManager's channels when the tracker reports the app inactive, and resumes
     * them when it is active again. It reads the container, so it is registered only after init.
     */
    private inner class ForegroundListener : ForegroundTracker.Listener {
        override fun onInactive() {
            AppContainer.getInstance().connectionManager.pauseChannels()
        }

        override fun onActive() {
            AppContainer.getInstance().connectionManager.resumeChannels()
        }
    }

    /**
     * Built from container services, so it must run after AppContainer.init; reading those
     * lateinit fields earlier throws.
     */
    private fun updateDemoPies() {
        val container = AppContainer.getInstance()
        val demoPieManager = DemoPieManager(
            container.config,
            container.localPieManager,
            container.thumbnailManager,
            resources
        )
        demoPieManager.updateIfNeeded()
    }

    override fun onCreate() {
        super.onCreate()

        // Lets vector drawables be used from resources through AppCompat on older platforms.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        Logger.addListener(PpEngineLogger)
        Log2.setListener(CrashlyticsLogger)

        // The key store is set up before the container is initialized.
        KeyStoreManager.init(this)
        AppContainer.getInstance().init(this)

        val foregroundTracker = ForegroundTracker()
        foregroundTracker.setListener(ForegroundListener())
        registerActivityLifecycleCallbacks(foregroundTracker)

        updateDemoPies()
    }
}

/*
 * Seeds local storage with bundled demo pies on first start, and refreshes only the onboarding
 * demo when the stored demo version differs from the built-in one. updateIfNeeded compares
 * AppSettings.demoPieVersion with DEMO_PIE_VERSION, launches the add or update work on GlobalScope
 * and records the new version straight away. Each demo is a raw resource, a name string and a
 * drawable thumbnail, passed to LocalPieManager and ThumbnailLoader.
 */
package io.vallavo.companion.app

import android.content.res.Resources
import android.graphics.BitmapFactory
import android.util.Log
import app.pie.AppSettings
import app.data.local.LocalPieManager
import app.data.local.ThumbnailLoader
import io.vallavo.companion.R
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DemoPieManager(
    private val config: AppSettings,
    private val pieManager: LocalPieManager,
    private val thumbnailManager: ThumbnailLoader,
    private val resources: Resources
) {

    /**
     * Adds one pie under its localized name and then sets its thumbnail. Any failure is logged and
     * swallowed, so the remaining demos are still tried.
     */
    private fun addDemoPie(demoPieResId: Int, demoPieNameResId: Int, demoPieThumbnailResId: Int) {
        val inputStream = resources.openRawResource(demoPieResId)
        val pieName = resources.getString(demoPieNameResId)
        try {
            Log.i(TAG, "Adding a demo pie: $pieName")
            val entry = pieManager.add(inputStream, pieName)
            val bitmap = BitmapFactory.decodeResource(resources, demoPieThumbnailResId)
            thumbnailManager.setThumbnail(entry, bitmap)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to add demo pie: $pieName")
        }
    }

    /**
     * Adds five demos, one after another on the launched coroutine; a failure in one does not stop
     * the next.
     */
    private fun addDemoPies() {
        addDemoPie(
            R.raw.demo_panorama_view,
            R.string.demo_pie_panorama,
            R.drawable.demo_pie_panorama
        )
        addDemoPie(R.raw.demo_camera, R.string.demo_pie_camera, R.drawable.demo_pie_camera)
        addDemoPie(
            R.raw.demo_unit_calculator,
            R.string.demo_pie_unit_calculator,
            R.drawable.demo_pie_unit_calculator
        )
        addDemoPie(R.raw.demo_search, R.string.demo_pie_search, R.drawable.demo_pie_search)
        addDemoPie(
            R.raw.demo_onboarding,
            R.string.demo_pie_onboarding,
            R.drawable.demo_pie_onboarding
        )
    }

    private fun updateDemoPie(demoPieResId: Int, demoPieNameResId: Int, demoPieThumbnailResId: Int) {
        val pieName = resources.getString(demoPieNameResId)
        // Lookup is by the name in the current locale. When no pie has that name, nothing is
        // updated and nothing is logged.
        val localPie = pieManager.findByName(pieName)
        if (localPie != null) {
            Log.i(TAG, "Updating a demo pie: $pieName")
            val inputStream = resources.openRawResource(demoPieResId)
            try {
                pieManager.update(localPie, inputStream)
                val bitmap = BitmapFactory.decodeResource(resources, demoPieThumbnailResId)
                thumbnailManager.setThumbnail(localPie, bitmap)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to update demo pie: $pieName")
            }

        }
    }

    private fun updateOnboardingPie() {
        updateDemoPie(R.raw.demo_onboarding, R.string.demo_pie_onboarding, R.drawable.demo_pie_onboarding)
    }

    fun updateIfNeeded() {
        val currentDemoPieVersion = config.demoPieVersion
        Log.d(TAG, "Checking demo pie update. Current=$currentDemoPieVersion, Latest=$DEMO_PIE_VERSION")

        if (currentDemoPieVersion.isEmpty()) { // first install
            Log.i(TAG, "Installing demo pies")
            // The version is written without waiting for the launched work, so the next start
            // takes neither branch, whatever that work's outcome.
            GlobalScope.launch { addDemoPies() }
            config.demoPieVersion = DEMO_PIE_VERSION
        } else if (currentDemoPieVersion != DEMO_PIE_VERSION) { // update for a new version
            Log.i(TAG, "Updating demo pie from $currentDemoPieVersion")
            GlobalScope.launch { updateOnboardingPie() }
            config.demoPieVersion = DEMO_PIE_VERSION
        }
    }

    companion object {
        private const val TAG = "b"
        private const val DEMO_PIE_VERSION = "5.4"
    }
}

/*
 * Backs a playback control panel hosted by a DialogFragment. It inflates the panel, wires the
 * stop, restart, speed, save or share, offline access, warning and scene list controls, and
 * reports choices through a nullable callback. bindSpeedControl and bindTarget are meant to run
 * before onCreateView, because the speed label, save area, offline area and warnings are filled
 * from them only once, when the view is created. The lateinit views are set in onCreateView, so no
 * click or refresh path may run before it. Saving a pie runs on a background coroutine, then
 * switches to the main thread to hand the current view to the main screen and close the player.
 */
package io.vallavo.companion.play

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.pie.PieRepository
import app.pie.PieSource
import app.cloud.CloudPieManager
import app.companion.registry.ViewRegistry
import app.ui.AnalyticsTracker
import app.ui.ResourceHelper
import app.ui.SystemBars.applyImmersiveMode
import app.scene.player.Timeline
import io.vallavo.companion.R
import io.vallavo.companion.activity.MainActivity
import io.vallavo.companion.app.AppContainer
import io.vallavo.companion.view.SnapFlingHelper
import io.vallavo.core.model.Scene
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs

/**
 * Owns no view until onCreateView and relies on the wrapping fragment for context, lifecycle
 * scope, dismissal and activity access.
 */
class PlayControlDialog(
    private val fragment: DialogFragment
) : View.OnClickListener {
    /**
     * Every call goes through a nullable reference, so each event is silently dropped while no
     * callback is set.
     */
    interface PlayControlCallback {
        fun onStop()

        fun onPlayScene(scene: Scene)

        fun onRestart()

        fun onWarningClicked()

        fun onDismiss()
    }

    private enum class SceneListMode {
        THUMBNAIL, GRID;

        /**
         * Flips between the two modes, so two toggles return to the starting mode.
         */
        fun toggle(): SceneListMode {
            return if (this == THUMBNAIL) {
                GRID
            } else {
                THUMBNAIL
            }
        }
    }

    var callback: PlayControlCallback? = null

    /**
     * While null, changeSpeed does nothing and refreshUi leaves the speed label as inflated.
     */
    private var speedControl: Timeline? = null

    private lateinit var speedLabel: TextView

    private lateinit var slowerBtn: ImageView

    private lateinit var fasterBtn: ImageView

    private lateinit var saveOrShareImage: ImageView

    private lateinit var saveOrShareText: TextView

    private lateinit var warningsArea: View

    private lateinit var warningText: TextView

    private lateinit var offlineAccessArea: View

    private lateinit var offlineAccessBtn: TextView

    private lateinit var sceneListModeBtn: ImageView

    private lateinit var sceneListGridView: RecyclerView

    private lateinit var sceneListThumbnailView: RecyclerView

    /**
     * Null until bindTarget; save, share, offline access and warning handling all return early or
     * hide while it is null.
     */
    private var target: PieSource? = null

    private val repository: CloudPieManager = AppContainer.getInstance().cloudPieManager

    /**
     * Both adapters get the same pie and active scene, differing only in the flag passed here.
     */
    private val gridAdapter: SceneThumbnailAdapter = SceneThumbnailAdapter(false)

    private val thumbnailAdapter: SceneThumbnailAdapter = SceneThumbnailAdapter(true)

    /**
     * The default is replaced in onCreateView by the mode stored in the app config.
     */
    private var sceneListMode: SceneListMode = SceneListMode.GRID

    private val studioPieSaver: PieRepository = AppContainer.getInstance().pieLoader

    /**
     * Both lists behave the same on a tap: log, ask the callback to play the scene, then dismiss
     * the dialog.
     */
    init {
        gridAdapter.setItemClickListener { scene: Scene ->
            AnalyticsTracker.logEvent("PlaySelectedScene")
            callback?.onPlayScene(scene)
            fragment.dismiss()
        }
        thumbnailAdapter.setItemClickListener { scene: Scene ->
            AnalyticsTracker.logEvent("PlaySelectedScene")
            callback?.onPlayScene(scene)
            fragment.dismiss()
        }
    }

    fun bindSpeedControl(speedControl: Timeline?) {
        this.speedControl = speedControl
    }

    /**
     * Only the adapters are updated here; the rest of the panel picks up the target at the next
     * refreshUi, which runs only from onCreateView.
     */
    fun bindTarget(target: PieSource, sceneId: String?) {
        this.target = target
        gridAdapter.setPieAndActiveScene(target.pie, sceneId)
        thumbnailAdapter.setPieAndActiveScene(target.pie, sceneId)
    }

    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dlg_play_control, container, false)

        // The non-null assertions make a layout missing any of these ids fail immediately at
        // inflation time rather than later on a click.
        speedLabel = view.findViewById(R.id.label_clockSpeed)!!
        fasterBtn = view.findViewById(R.id.btn_faster)!!
        slowerBtn = view.findViewById(R.id.btn_slower)!!
        saveOrShareImage = view.findViewById(R.id.btn_save)!!
        saveOrShareText = view.findViewById(R.id.tv_play_save)!!
        warningsArea = view.findViewById(R.id.area_warnings)!!
        warningText = view.findViewById(R.id.tv_play_warning)!!
        offlineAccessArea = view.findViewById(R.id.area_offline_access)!!
        offlineAccessBtn = view.findViewById(R.id.btn_offline_access)!!
        sceneListModeBtn = view.findViewById(R.id.btn_scene_list_mode)!!
        sceneListGridView = view.findViewById(R.id.list_scenes_grid)!!
        sceneListThumbnailView = view.findViewById(R.id.list_scenes_thumbnail)!!

        // A horizontal GridLayoutManager with span count 2 lays the scenes out in two rows that
        // scroll sideways.
        sceneListGridView.layoutManager = GridLayoutManager(fragment.context, 2, GridLayoutManager.HORIZONTAL, false)
        sceneListGridView.adapter = gridAdapter
        // The helper is built around the list and its instance is not kept here.
        SnapFlingHelper(sceneListGridView)

        sceneListThumbnailView.layoutManager = LinearLayoutManager(fragment.context, LinearLayoutManager.HORIZONTAL, false)
        sceneListThumbnailView.adapter = thumbnailAdapter
        SnapFlingHelper(sceneListThumbnailView)

        saveOrShareImage.setOnClickListener(this)
        fasterBtn.setOnClickListener(this)
        slowerBtn.setOnClickListener(this)
        offlineAccessBtn.setOnClickListener(this)
        warningText.setOnClickListener(this)
        // The mode button uses its own listener, so onClick has no branch for it.
        sceneListModeBtn.setOnClickListener {
            toggleSceneListMode()
        }

        view.findViewById<ImageView>(R.id.btn_restart)!!.setOnClickListener(this)
        view.findViewById<ImageView>(R.id.btn_stop)!!.setOnClickListener(this)

        sceneListModeBtn.visibility = View.VISIBLE
        // Any stored value other than the GRID name, including an unknown one, selects THUMBNAIL.
        sceneListMode = AppContainer.getInstance().config.getSceneListMode()
            .let {
                if (it != SceneListMode.GRID.name) {
                    SceneListMode.THUMBNAIL
                } else {
                    SceneListMode.GRID
                }
            }
        refreshUi()
        updateSceneListMode()

        return view
    }

    /**
     * Notifies the callback first, then reapplies immersive mode only if the fragment is still
     * attached to an activity.
     */
    fun dismiss() {
        callback?.onDismiss()
        val activity = fragment.activity ?: return
        applyImmersiveMode(activity.window)
    }

    /**
     * Scans all steps and keeps the closest one; the strict comparison keeps the lower index on
     * ties. Example: 0.6 is 0.1 from 0.5 and 0.15 from 0.75, giving index 2; any speed above 2.0
     * maps to index 6.
     */
    private fun nearestSpeedIndex(speed: Double): Int {
        var nearest = 0

        for (i in SPEED_STEPS.indices.drop(1)) {
            if (abs(SPEED_STEPS[i] - speed) < abs(SPEED_STEPS[nearest] - speed)) {
                nearest = i
            }
        }

        return nearest
    }

    /**
     * Disabled with the dimmer gray30 text so the saved state reads as finished and cannot be
     * tapped.
     */
    private fun showSavedState() {
        saveOrShareImage.visibility = View.VISIBLE
        saveOrShareImage.isEnabled = false
        saveOrShareImage.setImageResource(R.drawable.ic_play_saved)
        saveOrShareText.setText(R.string.play_label_saved)
        saveOrShareText.setTextColor(
            ResourceHelper.getColor(
                saveOrShareText.resources,
                R.color.gray30
            )
        )
    }

    /**
     * Enabled with gray60 text; used for both the save and the share variants.
     */
    private fun showSaveAction(iconRes: Int, textRes: Int) {
        saveOrShareImage.visibility = View.VISIBLE
        saveOrShareImage.isEnabled = true
        saveOrShareImage.setImageResource(iconRes)
        saveOrShareText.setText(textRes)
        saveOrShareText.setTextColor(
            ResourceHelper.getColor(
                saveOrShareText.resources,
                R.color.gray60
            )
        )
    }

    /**
     * A target with info is saved even if it also has a spec; with neither, the tap does nothing.
     */
    private fun onSaveClicked() {
        val target = target ?: return

        if (target.info != null) {
            AnalyticsTracker.logEvent("Save")
            saveStudioPie(target)
        } else if (target.spec != null) {
            AnalyticsTracker.logEvent("Share")
            shareScene()
        }
    }

    private fun saveStudioPie(target: PieSource) {
        // Disabled before the coroutine starts so repeat taps cannot launch a second save; it is
        // re-enabled only on failure.
        saveOrShareImage.isEnabled = false

        fragment.lifecycleScope.launch(Dispatchers.Default) {
            try {
                studioPieSaver.savePie(target)

                // If the fragment has no activity, or it is not a PlayActivity, the save stands
                // but no navigation happens.
                val activity = fragment.activity as? PlayActivity
                if (activity == null) {
                    Log.i(LOG_TAG, "Activity already finished")
                    return@launch
                }

                // Hand the current view over to the main screen and leave the player
                withContext(Dispatchers.Main) {
                    // View work and finishing must happen on the main thread, hence the switch
                    // from Dispatchers.Default.
                    ViewRegistry.getInstance().putView(activity.fragmentView, MainActivity::class.java)
                    activity.finish()
                    // Zero animation resources make the player close without a transition.
                    @Suppress("DEPRECATION")
                    activity.overridePendingTransition(0, 0)
                }
            } catch (e: Exception) {
                Log.e(LOG_TAG, "Failed to save the remote pie", e)

                // The toast and button state are touched on the main thread, and the button is
                // re-enabled so the user can retry.
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        fragment.context,
                        R.string.msg_save_failure,
                        Toast.LENGTH_LONG
                    ).show()

                    saveOrShareImage.isEnabled = true
                }
            }
        }
    }

    private fun shareScene() {
        val spec = target?.spec ?: return

        // Shares the spec's URL as plain text through the system chooser, with no chooser title.
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_TEXT, spec.toUrl())
        shareIntent.type = "text/plain"

        fragment.startActivity(Intent.createChooser(shareIntent, null))
    }

    /**
     * Runs synchronously on the click thread and stores the returned cloud pie back into the spec
     * before refreshing the button.
     */
    private fun toggleOfflineAccess() {
        val spec = target?.spec ?: return

        if (spec.cloudPie.offlineAccess) {
            spec.cloudPie = repository.disableOfflineAccess(
                spec.cloudPie
            )
        } else {
            // Enabling needs the model's asset ids; without a pie or model the toggle leaves
            // everything unchanged.
            val assetIds = target?.pie?.model?.collectAssetIds() ?: return

            spec.cloudPie = repository.enableOfflineAccess(
                spec.cloudPie,
                spec.actualRevisionNo,
                assetIds
            )
        }

        updateOfflineAccessArea()
    }

    private fun toggleSceneListMode() {
        AnalyticsTracker.logEvent("ToggleSceneListMode")
        sceneListMode = sceneListMode.toggle()
        updateSceneListMode()
        // Saved after the UI switches, so the next onCreateView restores this mode.
        AppContainer.getInstance().config.setSceneListMode(sceneListMode.name)
    }

    @SuppressLint("SetTextI18n")
    private fun refreshUi() {
        speedControl?.let {
            speedLabel.text = it.currentSpeed.toString()
        }
        updateSaveOrShareArea()
        updateOfflineAccessArea()

        val pie = target?.pie
        val fonts = pie?.missingFonts
        if (fonts.isNullOrEmpty()) {
            warningsArea.visibility = View.GONE
        } else {
            warningsArea.visibility = View.VISIBLE
            warningText.text = fragment.getString(R.string.msg_warning_missing_fonts, fonts.size)
        }
    }

    private fun updateOfflineAccessArea() {
        val spec = target?.spec
        // A null spec (no cloud pie) hides offline access, as does a password (such pies are not
        // kept offline).
        if (spec == null || spec.cloudPie.passwordRequired) {
            offlineAccessArea.visibility = View.GONE
        } else {
            offlineAccessArea.visibility = View.VISIBLE
            if (spec.cloudPie.offlineAccess) {
                offlineAccessBtn.setText(R.string.play_label_offline_on)
                offlineAccessBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.ic_play_offline_on, 0, 0, 0
                )
            } else {
                offlineAccessBtn.setText(R.string.play_label_offline_off)
                offlineAccessBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.ic_play_offline_off, 0, 0, 0
                )
            }
        }
    }

    /**
     * Precedence is key, then info, then spec. With info, the button is hidden when the remote is
     * unavailable and shown as saved when the target is up to date; with none of the three, the
     * area keeps its inflated state.
     */
    private fun updateSaveOrShareArea() {
        val target = target ?: return
        if (target.key != null) {
            showSavedState()
        } else if (target.info != null) {
            if (!studioPieSaver.isRemoteAvailable()) {
                saveOrShareImage.visibility = View.GONE
            } else if (studioPieSaver.isUpToDate(target)) {
                showSavedState()
            } else {
                showSaveAction(R.drawable.ic_play_save, R.string.action_save)
            }
        } else if (target.spec != null) {
            showSaveAction(R.drawable.ic_play_share, R.string.action_share)
        }
    }

    /**
     * The mode button shows the icon of the mode it will switch to, not the current one.
     */
    private fun updateSceneListMode() {
        if (sceneListMode == SceneListMode.THUMBNAIL) {
            sceneListModeBtn.setImageResource(R.drawable.ic_play_scenes_grid)
            sceneListGridView.visibility = View.GONE
            sceneListThumbnailView.visibility = View.VISIBLE
        } else {
            sceneListModeBtn.setImageResource(R.drawable.ic_play_scenes_thumbnail)
            sceneListGridView.visibility = View.VISIBLE
            sceneListThumbnailView.visibility = View.GONE
        }
    }

    /**
     * Snaps the current speed to the nearest step, moves by delta, then clamps. Example: at 1.0
     * (index 4), +1 gives index 5, or 1.5; at 2.0, +1 clamps back to 6, so setSpeed is not called;
     * at 0.6, -1 goes from index 2 to 1, or 0.25.
     */
    private fun changeSpeed(delta: Int) {
        val speedControl = speedControl ?: return

        val oldSpeedIndex = nearestSpeedIndex(speedControl.currentSpeed)
        var newSpeedIndex = oldSpeedIndex + delta
        newSpeedIndex = newSpeedIndex.coerceAtLeast(0)
        newSpeedIndex = newSpeedIndex.coerceAtMost(SPEED_STEPS.size - 1)
        if (newSpeedIndex != oldSpeedIndex) {
            speedControl.setSpeed(SPEED_STEPS[newSpeedIndex])
            speedLabel.text = speedControl.currentSpeed.toString()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Stop dismisses before notifying, while restart and the warning notify first and then
            // dismiss.
            R.id.btn_stop -> {
                AnalyticsTracker.logEvent("Stop")
                fragment.dismiss()
                callback?.onStop()
            }
            R.id.btn_restart -> {
                AnalyticsTracker.logEvent("Restart")
                callback?.onRestart()
                fragment.dismiss()
            }
            R.id.btn_save -> onSaveClicked()
            R.id.btn_faster -> {
                AnalyticsTracker.logEvent("SpeedUp")
                changeSpeed(1)
            }
            R.id.btn_slower -> {
                AnalyticsTracker.logEvent("SpeedDown")
                changeSpeed(-1)
            }
            R.id.btn_offline_access -> toggleOfflineAccess()
            R.id.tv_play_warning -> {
                callback?.onWarningClicked()
                fragment.dismiss()
            }
        }
    }

    private companion object {
        /**
         * Tagged with the hosting fragment's class name rather than this class.
         */
        private val LOG_TAG = PlayControlDialogFragment::class.java.simpleName
        /**
         * Kept in ascending order so that a delta of +1 in changeSpeed always means faster.
         */
        private val SPEED_STEPS = listOf(0.1, 0.25, 0.5, 0.75, 1.0, 1.5, 2.0)
    }
}

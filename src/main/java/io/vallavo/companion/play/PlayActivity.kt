/*
 * Plays a pie inside an activity. A PieLink request is built from the launching intent, a
 * MissingFontsHandler runs it on a single-thread executor, and the resulting PieSource is passed
 * to PlayFragment. PlayViewModel holds the request, the loaded session, the pending task and the
 * pending scene id, so a recreated activity can either show the loaded pie again or run the last
 * request again. The handler's callbacks go through runOnUiThread and check, both before and after
 * the hop, that they come from the handler stored in the model, so stale loads are dropped. The
 * control, password and missing-fonts dialogs and the onboarding guide pause and resume the
 * fragment's clock.
 */
package io.vallavo.companion.play

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.coroutineScope
import app.engine.EngineException
import app.pie.AppSettings
import app.pie.CloudLoginRequest
import app.pie.EmptyPieLink
import app.pie.ImportPieRequest
import app.pie.LocalPieRequest
import app.pie.PieLink
import app.pie.PieRepository
import app.pie.PieSource
import app.cloud.CloudServer
import app.data.source.UriContentSource
import app.ui.AnalyticsTracker
import app.ui.CrashlyticsLogger
import app.ui.SystemBars
import io.vallavo.companion.R
import io.vallavo.companion.app.AppContainer
import io.vallavo.companion.app.ErrorMessageResolver
import io.vallavo.companion.font_manager.FontManagerActivity
import io.vallavo.companion.view.BottomSwipeFrameLayout
import io.vallavo.companion.view.PlayOnboardingView
import io.vallavo.companion.view.ViewState
import io.vallavo.core.model.PPPieModel
import io.vallavo.core.model.Scene
import java.util.concurrent.Executors

/**
 * As the onboarding listener, closing the guide resumes a clock that was paused for it, and
 * dismissing the guide opens the control dialog.
 */
class PlayActivity : AppCompatActivity(), PlayOnboardingView.PlayOnboardingListener {

    private lateinit var model: PlayViewModel
    private lateinit var config: AppSettings
    private lateinit var pieLoader: PieRepository
    private lateinit var errorMessageResolver: ErrorMessageResolver

    private lateinit var progressBar: ProgressBar
    private lateinit var onboardingView: PlayOnboardingView

    private lateinit var playFragment: PlayFragment

    /**
     * The control dialog is created once and reused. onNewIntent dismisses it before a new load
     * starts.
     */
    private var currentDialog: DialogFragment? = null

    /**
     * Set only when pauseForOnboarding paused the clock, so resumePlayback restarts the clock only
     * after an onboarding pause.
     */
    private var onboardingShown = false
    private val dialogListener = ControlListener()
    /**
     * Loads run one at a time on this thread, and it is shut down in onDestroy.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private val fragmentListener = object : PlayFragment.ControlGestureListener {
        override fun onGesture() {
            showControlDialog()
        }
    }

    private val taskListener = object : MissingFontsHandler.Listener {
        // Returns true only after it schedules the missing-fonts dialog for a current revision
        // while the popup setting is on. A target that matches the current session always returns
        // false.
        override fun onTargetAvailable(target: PieSource): Boolean {
            if (target.isSameTarget(model.connectionSession)) {
                return false
            }
            return if (target.isCurrentRevision && config.isMissingFontPopupEnabled) {
                runOnUiThread {
                    playFragment.pauseClock()
                    showMissingFontsDialog(target.missingFontNames)
                }
                true
            } else {
                false
            }
        }

        override fun onLoaded(task: MissingFontsHandler, target: PieSource) {
            // A cancelled or replaced handler can still call back, and its result is dropped. The
            // same check is repeated on the UI thread because a newer loadPie may replace the
            // handler before the posted block runs.
            if (task !== model.missingFontsHandler) {
                return
            }
            runOnUiThread {
                if (task !== model.missingFontsHandler) {
                    return@runOnUiThread
                }
                // Clearing both fields marks that no load is in flight, so the next loadPie does
                // not try to cancel a finished task.
                this@PlayActivity.model.missingFontsHandler = null
                this@PlayActivity.model.pendingTask = null
                onTargetLoaded(target)
            }
        }

        override fun onStarted(task: MissingFontsHandler) {

        }

        override fun onFailed(task: MissingFontsHandler, error: EngineException) {
            if (task !== model.missingFontsHandler) {
                return
            }
            runOnUiThread {
                if (task !== model.missingFontsHandler) {
                    return@runOnUiThread
                }
                this@PlayActivity.model.missingFontsHandler = null
                this@PlayActivity.model.pendingTask = null
                progressBar.visibility = View.GONE
                // PasswordRequired and PasswordInvalid open the password dialog for this handler.
                // Every other error code shows a toast and finishes the activity.
                when (error.errorCode) {
                    EngineException.ErrorCode.PasswordRequired -> {
                        val link = model.connectionConfig
                        // For a cloud request that needs a password, any offline copy of the pie
                        // is removed first, and a toast is shown only if something was removed.
                        if (link is CloudLoginRequest) {
                            // The request's serverAddress, or the current server's address when it
                            // is null, is passed as the server for the offline lookup.
                            val server = link.serverAddress ?: CloudServer.currentServer.address
                            if (pieLoader.disableOfflineAccess(server, link.pieId)) {
                                Log.i(TAG, "deleted password protected pie from offline files")
                                Toast.makeText(
                                    this@PlayActivity,
                                    R.string.msg_delete_for_password_protection,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                        // A null message opens the dialog with no error text.
                        showPasswordDialog(task, null)
                    }
                    EngineException.ErrorCode.PasswordInvalid -> {
                        showPasswordDialog(
                            task,
                            getString(R.string.error_shared_password_incorrect)
                        )
                    }
                    else -> {
                        finishWithError(error)
                    }
                }
            }
        }
    }

    val fragmentView: ViewState
        get() = playFragment.getCanvasView()

    private val isPortrait: Boolean
        get() = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    override fun onCloseClicked() {
        resumePlayback()
    }

    override fun onDismissed() {
        showControlDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_play)

        val container = AppContainer.instance
        this.config = container.config
        // This runs after config is assigned because the cutout mode reads
        // config.isNotchAreasEnabled.
        this.applyCutoutMode()
        this.pieLoader = container.pieLoader
        this.errorMessageResolver = container.errorMessageResolver

        progressBar = findViewById(R.id.progress_bar)!!
        onboardingView = findViewById(R.id.view_onboarding)!!
        onboardingView.attachScope(lifecycle.coroutineScope)
        onboardingView.listener = this

        playFragment = supportFragmentManager.findFragmentById(R.id.play_fragment) as PlayFragment
        playFragment.controlGestureListener = fragmentListener

        model = ViewModelProvider(this).get(PlayViewModel::class.java)
        // This local listener shadows the ControlListener field. Choosing the instruction finishes
        // the activity and opens the font manager, and dismissing the dialog resumes the clock
        // that onTargetAvailable paused.
        val dialogListener = object : MissingFontsDialogFragment.MissingFontsListener {
            override fun onInstructionClicked() {
                finish()
                startActivity(Intent(this@PlayActivity, FontManagerActivity::class.java))
            }

            override fun onDismiss() {
                playFragment.resumeClock()
            }
        }
        val factory = ViewModelFactory(dialogListener, config)
        // The result is not used. The first call creates the MissingFontsViewModel with this
        // listener and config. Later recreations get the stored instance back, and the factory is
        // not called.
        ViewModelProvider(this, factory).get(MissingFontsViewModel::class.java)

        val frame = findViewById<BottomSwipeFrameLayout>(R.id.frame)!!
        frame.onBottomSwipeUpListener = {
            if (config.isBottomSwipeEnabled) {
                showControlDialog()
            }
        }

        // On a fresh launch the intent is parsed, and any exception, wrapped if it is not an
        // EngineException, ends in finishWithError.
        if (savedInstanceState == null) {
            try {
                loadPie(createRequestFromIntent(intent, null), true)
            } catch (e: EngineException) {
                finishWithError(e)
            } catch (e: Throwable) {
                finishWithError(EngineException(e))
            }
        } else {
            // After recreation, a loaded session is shown directly at the pending scene. Without a
            // session, the last request is run again with createdNew false, which keeps the
            // pending scene. With neither, nothing is loaded.
            model.connectionSession?.let { connection ->
                Log.d(TAG, "Starting already loaded pie")
                playFragment.showPie(connection, model.pendingSceneId)
            } ?: run {
                model.connectionConfig?.let {
                    Log.d(TAG, "Starting previous request")
                    loadPie(it, false)
                }
            }
        }
    }

    override fun onBackPressed() {
        AnalyticsTracker.logEvent("StopUsingBackButton")
        super.onBackPressed()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        Log.i(TAG, "KeyDown $keyCode")
        // The fragment gets the key first, and the default handling runs only if the fragment does
        // not consume it.
        return playFragment.handleKeyDown(keyCode) || super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The old dialog and pie are torn down before the new intent's request replaces the model
        // state.
        currentDialog?.dismiss()
        playFragment.stopPie()
        try {
            loadPie(createRequestFromIntent(intent, null), true)
        } catch (e: EngineException) {
            finishWithError(e)
        } catch (e: Throwable) {
            finishWithError(EngineException(e))
        }
    }

    override fun onResume() {
        super.onResume()
        AnalyticsTracker.logScreenView("Play",
            TAG
        )
        // Immersive mode is applied again on every resume.
        SystemBars.applyImmersiveMode(window)
    }

    override fun onDestroy() {
        executor.shutdown()
        super.onDestroy()
    }

    /**
     * Does nothing unless the guide is visible. The argument, which is the target's
     * isCurrentRevision, decides whether the guide's background is cleared.
     */
    private fun pauseForOnboarding(showIfOnBoarding: Boolean) {
        if (onboardingView.isShowing) {
            playFragment.pauseClock()
            onboardingShown = true
            if (showIfOnBoarding) {
                onboardingView.clearBackground()
            }
        }
    }

    private fun markOnboardingSeen() {
        // The guide is shown only until the hide flag is stored, so only the first load after that
        // shows it.
        if (!config.isStopGuideHidden) {
            onboardingView.show()
            config.setHideStopGuide(true)
        }
    }

    private fun createPlayDialog(): DialogFragment {
        // Tablets get a dialog and phones get a bottom sheet. Both get the same callback and the
        // fragment's clock for speed control.
        return if (resources.getBoolean(R.bool.isTablet)) {
            PlayControlDialogFragment().apply {
                playControl.callback = dialogListener
                playControl.bindSpeedControl(playFragment.getClock())
            }
        } else {
            BottomSheetPlayDialogFragment().apply {
                playControl.callback = dialogListener
                playControl.bindSpeedControl(playFragment.getClock())
            }
        }
    }

    private fun showControlDialog() {
        // Without a loaded session, no dialog opens.
        val connection = this.model.connectionSession ?: return
        val dialog = currentDialog ?: createPlayDialog().also {
            currentDialog = it
        }
        // The target is bound again on every call, so a reused dialog reflects the current session
        // and pending scene.
        if (dialog is PlayControlOwner) {
            dialog.playControl.bindTarget(connection, this.model.pendingSceneId)
        }
        // The isAdded check stops a second show of the same fragment. An IllegalStateException,
        // for example when state has already been saved, is logged and ignored.
        if (!dialog.isAdded) {
            try {
                dialog.show(supportFragmentManager, "playControlDlg")
            } catch (e: IllegalStateException) {
                Log.d(TAG, "Ignoring exception while showing PlayControlDialog", e)
            }
            SystemBars.applyImmersiveMode(window)
        }
        this.currentFocus?.clearFocus()
    }

    private fun showPasswordDialog(task: MissingFontsHandler, message: String?) {
        try {
            val passwordDialog = PasswordDialogFragment().apply {
                submitListener = object : PasswordDialogFragment.PasswordSubmitListener {
                    override fun onPasswordSubmitted(password: String) {
                        // A null request from withPassword is logged and ends the activity.
                        // Otherwise the load restarts as a new request and the dialog closes.
                        val request = task.withPassword(password)
                        if (request != null) {
                            loadPie(request, true)
                            this@apply.dismiss()
                        } else {
                            CrashlyticsLogger.onMessage("Failed to create a request with password")
                            finishWithError(EngineException())
                        }
                    }
                }
            }
            // showNow commits at once, so the dialog is attached before showError is called.
            passwordDialog.showNow(supportFragmentManager, null)
            message?.let {
                passwordDialog.showError(message)
            }
        } catch (e: Exception) {
            CrashlyticsLogger.onError(e)
            finishWithError(EngineException())
        }
    }

    /**
     * Precedence is localPieId, then cloudPieId, then the intent data URI, then
     * EmptyPieLink.EMPTY. The password reaches only the cloud request and the URI parser.
     */
    private fun createRequestFromIntent(intent: Intent, password: String?): PieLink {
        val localPieId = intent.getStringExtra("localPieId")
        val cloudPieId = intent.getStringExtra("cloudPieId")
        val data = intent.data
        return when {
            localPieId != null -> {
                LocalPieRequest(localPieId)
            }
            cloudPieId != null -> {
                val server = intent.getStringExtra("cloudServerAddress")
                // A missing revisionNo extra reads as -1 and becomes null. A stored 3 stays 3.
                val revision = intent.getIntExtra("revisionNo", -1).let {
                    if (it == -1) {
                        null
                    } else {
                        it
                    }
                }
                CloudLoginRequest(cloudPieId, revision, server, password)
            }
            data != null -> {
                // content URIs are imported through the content resolver. Any other URI must
                // parse, or an UnsupportedUrlFormat error carrying the URI text is thrown to the
                // caller.
                if ("content".equals(data.scheme, ignoreCase = true)) {
                    ImportPieRequest(UriContentSource(contentResolver, data))
                } else {
                    PieLink.parser.parse(data, password)
                        ?: throw EngineException(
                            EngineException.ErrorCode.UnsupportedUrlFormat,
                            data.toString()
                        )
                }
            }
            else -> {
                EmptyPieLink.EMPTY
            }
        }
    }

    private fun loadPie(request: PieLink, createdNew: Boolean) {
        // An in-flight load is cancelled and its missing-fonts dialog dismissed, so only the
        // newest handler's callbacks pass the identity checks.
        if (model.pendingTask != null) {
            dismissMissingFontsDialog()
            cancelLoading()
        }
        model.connectionConfig = request
        // createdNew false keeps pendingSceneId, which the recreate and restart paths need.
        if (createdNew) {
            model.pendingSceneId = null
        }
        markOnboardingSeen()
        MissingFontsHandler(request, pieLoader, taskListener).also {
            // The handler is stored before it is submitted, so callbacks that arrive right away
            // already match model.missingFontsHandler.
            model.missingFontsHandler = it
            progressBar.visibility = View.VISIBLE
            model.pendingTask = executor.submit(it)
        }
    }

    private fun cancelLoading() {
        // cancel(true) interrupts the worker if the handler is already running.
        model.pendingTask?.cancel(true)
        model.missingFontsHandler = null
        model.pendingTask = null
    }

    private fun dismissMissingFontsDialog() {
        val df = supportFragmentManager
            .findFragmentByTag(missingFontsDialogTag) as MissingFontsDialogFragment?
        df?.dismiss()
    }

    private fun finishWithError(error: EngineException) {
        // When the resolver returns null, no toast is shown, but the activity still finishes.
        errorMessageResolver.resolve(error)?.let { message ->
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
        finish()
    }

    private fun showTargetOnFragment(target: PieSource) {
        // The clock is reset only for a different target. Showing the same target again keeps its
        // time.
        if (!target.isSameTarget(model.connectionSession)) {
            playFragment.resetClock()
        }
        // A pending scene id that the new model lacks is cleared, so the fragment falls back to
        // its default.
        model.pendingSceneId?.let { pendingSceneId ->
            if (target.pie.model.findScene(pendingSceneId) == null) {
                model.pendingSceneId = null
            }
        }
        if (isModelSupported(target.pie.model)) {
            val portrait = target.pie.model.deviceInfo.isPortrait
            // When setOrientation forces a new orientation, the pie is not shown here. If the
            // change recreates the activity, onCreate shows model.connectionSession, which
            // onTargetLoaded stored before calling this.
            if (portrait != isPortrait) {
                Log.i(TAG, "Requesting to change orientation. portrait=$portrait")
                if (!setOrientation(portrait)) {
                    playFragment.showPie(target, model.pendingSceneId)
                }
            } else {
                playFragment.showPie(target, model.pendingSceneId)
            }
        }
    }

    // Returns false when the orientation cannot be forced because of multi-window mode.
    private fun setOrientation(portrait: Boolean): Boolean {
        // In multi-window mode the orientation follows the sensor, and false tells the caller to
        // show the pie at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            return false
        } else {
            requestedOrientation = if (portrait) {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
            return true
        }
    }

    private fun onTargetLoaded(target: PieSource) {
        // The session is stored first because showTargetOnFragment compares against it only after
        // the clock check, and a recreation caused by an orientation change reads it.
        model.connectionSession = target
        showTargetOnFragment(target)
        progressBar.visibility = View.GONE
        // For a current revision, the onboarding background is also cleared.
        pauseForOnboarding(target.isCurrentRevision)
    }

    private fun isModelSupported(pieModel: PPPieModel): Boolean {
        // A baseModelVersion above 26 finishes the activity, and false stops the caller from
        // showing. A modelVersion above 26 only shows a dialog, and playback continues.
        if (pieModel.baseModelVersion > 26) {
            finishWithError(
                EngineException(
                    EngineException.ErrorCode.UnsupportedModelVersion
                )
            )
            return false
        } else if (pieModel.modelVersion > 26) {
            showUnsupportedVersionDialog()
        }
        return true
    }

    private fun showUnsupportedVersionDialog() {
        VersionMismatchDialogFragment().show(
            supportFragmentManager,
            VersionMismatchDialogFragment::class.java.simpleName
        )
    }

    private fun showMissingFontsDialog(names: List<String>) {
        // The guard skips showing on a destroyed or finishing activity. A state-loss exception
        // from show is logged instead of thrown.
        if (!isDestroyed && !isFinishing) {
            val dialog = MissingFontsDialogFragment().apply {
                setFontNames(names)
            }
            try {
                dialog.show(supportFragmentManager, missingFontsDialogTag)
            } catch (e: IllegalStateException) {
                Log.i(TAG, "Failed to show the missing fonts dialog", e)
            }
        }
    }

    /**
     * Does nothing if there is no session or the scene id is unknown. Otherwise the model's
     * current scene is set, all scenes are reset, and the fragment shows that scene.
     * pendingSceneId is not changed.
     */
    private fun restartAtScene(sceneId: String) {
        val target = model.connectionSession ?: return
        val pieModel = target.pie.model
        val scene = pieModel.findScene(sceneId) ?: return
        pieModel.currentSceneId = sceneId
        pieModel.resetScenes()
        runOnUiThread {
            playFragment.showPie(target, scene.sceneId)
        }
    }

    private fun applyCutoutMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attrs = window.attributes
            // Applies only on API 28 and later. The setting chooses short-edge cutout use or no
            // cutout use.
            attrs.layoutInDisplayCutoutMode = if (config.isNotchAreasEnabled) {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            } else {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
            }
        }
    }

    private fun restorePieOrFinish() {
        // The last request is reloaded with its pending scene kept. With no recorded request, the
        // activity finishes.
        model.connectionConfig?.let {
            loadPie(it, false)
            SystemBars.applyImmersiveMode(window)
        } ?: finish()
    }

    private fun resumePlayback() {
        if (onboardingShown) {
            playFragment.resumeClock()
            onboardingShown = false
        }
    }

    /**
     * Routes control-dialog actions: stop finishes, a scene choice restarts there, restart reloads
     * the last request, and dismissal resumes an onboarding pause.
     */
    private inner class ControlListener : PlayControlDialog.PlayControlCallback {
        override fun onStop() {
            finish()
        }

        override fun onPlayScene(scene: Scene) {
            restartAtScene(scene.sceneId)
        }

        override fun onRestart() {
            restorePieOrFinish()
        }

        override fun onWarningClicked() {
            this@PlayActivity.model.connectionSession?.let {
                // With no missing fonts, the warning opens no dialog.
                if (it.pie.missingFonts.isEmpty()) {
                    return
                }
                showMissingFontsDialog(it.missingFontNames)
            }
        }

        override fun onDismiss() {
            resumePlayback()
        }

    }

    /**
     * Holds the missing-fonts listener and settings in the activity's ViewModel store.
     */
    class MissingFontsViewModel(
        val listener: MissingFontsDialogFragment.MissingFontsListener,
        val config: AppSettings
    ) : ViewModel()

    class ViewModelFactory(
        private val listener: MissingFontsDialogFragment.MissingFontsListener,
        private val config: AppSettings
    ) : ViewModelProvider.Factory {
        /**
         * Builds only MissingFontsViewModel. Any other class throws IllegalArgumentException.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(MissingFontsViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                return MissingFontsViewModel(listener, config) as T
            }
            throw IllegalArgumentException()
        }
    }

    companion object {
        private val TAG: String = PlayActivity::class.java.getSimpleName()
        /**
         * The fragment tag used both to show the missing-fonts dialog and to find it for
         * dismissal.
         */
        private val missingFontsDialogTag: String = PlayActivity::class.java.name + ".missingFontsDialog"

        fun newIntent(
            context: Context,
            serverAddress: String,
            pieId: String,
            revisionNo: Int?
        ): Intent {
            // Builds an intent that createRequestFromIntent reads through its cloudPieId branch,
            // as a CloudLoginRequest with no password.
            val intent = Intent(context, PlayActivity::class.java)
            intent.putExtra("cloudServerAddress", serverAddress)
            intent.putExtra("cloudPieId", pieId)
            intent.putExtra("revisionNo", revisionNo)
            return intent
        }
    }
}

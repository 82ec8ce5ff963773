/*
 * Hosts a PPPieView that plays a pie and connects it to the studio connection, to broadcasts from
 * other apps, and to the camera, microphone, speech and soft keyboard. Messages flow both ways:
 * studio events and ONE_TIME_TRIGGER broadcasts are pushed into the view, and messages the view
 * emits go back out through messageListener, either as ONE_TIME_RESPONSE broadcasts or as studio
 * events. onCreate takes shared services from AppContainer and builds the camera manager, and
 * onCreateView attaches listeners and sensors to each new view. onResume and onPause register and
 * unregister the broadcast receiver, and onDestroyView detaches and stops the view. Methods that
 * touch pieView throw if called before onCreateView has set it.
 */
package io.vallavo.companion.play

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.audio2.PASoundSensor
import app.audio2.PermissionHandler
import app.audio2.SpeechListener
import app.audio2.SpeechPlayer
import app.audio2.VoiceInterface
import app.pie.AppSettings
import app.pie.PieSource
import app.companion.connection.studio.StudioClient
import app.data.local.ThumbnailLoader
import app.ui.AnalyticsTracker
import app.ui.ResourceHelper
import app.ui.SystemBars
import app.input.touch.MessageRef
import app.model.enums.DeviceModel
import app.model.enums.MessageTarget
import app.scene.player.EventListener
import app.scene.player.Timeline
import io.vallavo.companion.R
import io.vallavo.companion.app.AppContainer
import io.vallavo.companion.view.ViewState
import io.vallavo.engine.event.PPCameraManager
import io.vallavo.engine.manager.PPPie
import io.vallavo.engine.play.PPPieView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PlayFragment : Fragment() {

    /**
     * Set by the host through controlGestureListener; PieViewListener calls it when the view
     * reports a control gesture.
     */
    interface ControlGestureListener {
        fun onGesture()
    }

    companion object {
        private val TAG: String = PlayFragment::class.java.simpleName
    }

    private lateinit var config: AppSettings
    private lateinit var thumbnailManager: ThumbnailLoader
    private lateinit var studioChannel: StudioClient
    private lateinit var pieView: PPPieView
    private lateinit var softKeyboardDetector: SoftKeyboardDetector
    /**
     * Stays null below API 21, when the camera service is not a CameraManager, or when onCreate
     * found no activity.
     */
    private var cameraManager: PPCameraManager? = null
    var controlGestureListener: ControlGestureListener? = null
    /**
     * The pie last passed to showPie; its key names the thumbnail saved when a scene is captured.
     */
    private var playTarget: PieSource? = null

    private val studioListener = StudioMessageListener()
    private val pieListener = PieViewListener()

    private inner class StudioMessageListener : StudioClient.StudioListener {

        override fun onPlay() { /*do nothing */
        }

        // Tags the message with STUDIO, so a reply the view emits on that target returns to the
        // studio through messageListener.
        override fun onEvent(msg: MessageRef) {
            pieView.sendMessage(MessageTarget.STUDIO, msg.messageId, msg.payload)
        }
    }

    private inner class PieViewListener : PPPieView.Listener {

        /**
         * A null capture is logged and dropped. Otherwise the bitmap is stored under the current
         * playTarget key, which is null if showPie has not run yet.
         */
        override fun onSceneCaptured(bitmap: Bitmap?) {
            if (bitmap == null) {
                Log.w(TAG, "Bitmap is NULL!!!")
                return
            }
            thumbnailManager.setThumbnail(playTarget?.key, bitmap)
        }

        override fun onControlGesture() {
            AnalyticsTracker.logEvent("ShowControls")
            controlGestureListener?.onGesture()
        }

    }

    /**
     * Every height change goes to the view. A height of 0 means the keyboard is hidden, so
     * immersive mode is applied again to the activity window.
     */
    private val keyboardListener = object : SoftKeyboardDetector.KeyboardHeightListener {
        override fun onKeyboardHeightChanged(height: Int) {
            pieView.onKeyboardHeightChange(height)
            if (height == 0) {
                SystemBars.applyImmersiveMode(activity?.window)
            }
        }
    }

    /**
     * Reads the messageId and value string extras. A broadcast without messageId is ignored, while
     * a missing value is passed on as null under the ANDROID_BROADCAST target.
     */
    private val messageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val messageId = intent.getStringExtra("messageId")
            val value = intent.getStringExtra("value")
            Log.i(TAG, "Broadcast received ${intent.action} messageId=${messageId}, value=${value}")
            messageId?.let {
                pieView.sendMessage(MessageTarget.ANDROID_BROADCAST, it, value)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val appContainer = AppContainer.getInstance()
        config = appContainer.config
        thumbnailManager = appContainer.thumbnailManager

        studioChannel = appContainer.connectionManager.messageHub

        // config, thumbnailManager and studioChannel are already set before this check, so only
        // the camera manager is skipped when the fragment is detached.
        val activity = activity ?: return
        // The camera2 CameraManager service only exists from API 21, so older devices get no
        // camera manager.
        cameraManager = if (Build.VERSION.SDK_INT >= 21) {
            (activity.getSystemService(Context.CAMERA_SERVICE) as? CameraManager)?.let {
                PPCameraManager(it, cameraDelegate)
            }
        } else {
            null
        }
    }

    /**
     * Mirrors the registration in onResume, so trigger broadcasts reach the view only while the
     * fragment is resumed.
     */
    override fun onPause() {
        context?.unregisterReceiver(messageReceiver)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter("io.vallavo.action.ONE_TIME_TRIGGER")
        // From API 33 the receiver must say whether other apps may send to it; the trigger
        // broadcasts come from other apps, so it is exported.
        if (Build.VERSION.SDK_INT >= 33) {
            context?.registerReceiver(messageReceiver, intentFilter, Context.RECEIVER_EXPORTED)
        } else {
            context?.registerReceiver(messageReceiver, intentFilter)
        }
    }

    override fun onDestroyView() {
        // The studio listener is removed before the view is stopped, so studio events no longer
        // reach this view.
        studioChannel.removeListener(studioListener)
        softKeyboardDetector.release()
        pieView.stop()
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.screen_play, container, false)

        // The double-bang throws if the inflated layout has no pieView.
        pieView = view.findViewById(R.id.pieView)!!
        // Both are released in onDestroyView, so they are set up again with each new view.
        studioChannel.addListener(studioListener)
        softKeyboardDetector = SoftKeyboardDetector(requireActivity(), keyboardListener)
        pieView.setListener(pieListener)
        // The sound sensor asks audioDelegate for microphone permission, so a denial ends in
        // audioDelegate.onPermissionDenied.
        pieView.setSoundSensor(PASoundSensor().apply { setPermissionHandler(audioDelegate) })
        pieView.setCameraManager(cameraManager)
        pieView.setVoiceInterface(VoiceInterface().apply {
            setHost(audioDelegate)
            setSpeechListener(object : SpeechListener {
                override fun onError(errorMessage: String) {
                    // The callback moves to the main thread before showing a Toast.
                    GlobalScope.launch(Dispatchers.Main) {
                        // The exact text "Recognizing failed" is only logged. Any other error is
                        // shown to the user with the message inserted into the string resource.
                        if (errorMessage == "Recognizing failed") {
                            Log.e(TAG, errorMessage)
                        } else {
                            context?.let {
                                Toast.makeText(it, it.getString(R.string.error_speech_recognition, errorMessage), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            })
        })
        // The player gets the cache directory, or null if the fragment has no context at this
        // point.
        pieView.setSpeechInterface(SpeechPlayer(context?.cacheDir).apply {
            setCallback(object : SpeechListener {
                override fun onError(errorMessage: String) {
                    GlobalScope.launch(Dispatchers.Main) {
                        context?.let {
                            Toast.makeText(it, R.string.error_text_to_speech, Toast.LENGTH_SHORT).show()
                        }
                    }

                }

            })
        })
        pieView.setOnMessageListener(messageListener)
        pieView.setTouchPointerEnabled(config.isTouchPointerEnabled())

        return view
    }

    /**
     * resumeClock and pauseClock act on the view's Timeline, which getClock also exposes.
     */
    fun resumeClock() {
        Log.i(TAG, "Resuming clock")
        pieView.clock.resume()
    }

    fun pauseClock() {
        Log.i(TAG, "Pausing clock")
        pieView.clock.pause()
    }

    /**
     * Takes a ViewState snapshot of the view's canvas view.
     */
    fun getCanvasView() = ViewState.capture(pieView.canvasView)
    fun getClock(): Timeline = pieView.clock
    fun resetClock() = pieView.resetClock()

    /**
     * Calls made while detached are ignored and playTarget keeps its old value. Otherwise the
     * frame and touch hint are set before the pie is loaded. The touch hint uses the pie's own
     * touchHint and falls back to the app setting when that is null.
     */
    fun showPie(playTarget: PieSource, sceneId: String?) {
        if (activity == null) {
            Log.w(TAG, "Ignoring showPie when detached from Activity")
            return
        }
        this.playTarget = playTarget
        applyDeviceFrame(playTarget.pie)
        pieView.setTouchHintEnabled(playTarget.touchHint ?: config.isShowTouchHintEnabled())
        pieView.setPie(playTarget.pie, sceneId)
        // A dark-canvas model gets a black background and every other model gets a white one.
        if (playTarget.pie.model.isDarkCanvas) {
            pieView.setCanvasBackgroundColor(Color.BLACK)
        } else {
            pieView.setCanvasBackgroundColor(Color.WHITE)
        }
    }

    /**
     * Below API 21 nothing is changed, so any frame set earlier stays. On newer versions a
     * recognised device type selects its frame drawable, and any unrecognised type clears the
     * frame with null.
     */
    private fun applyDeviceFrame(pie: PPPie) {
        if (Build.VERSION.SDK_INT >= 21) {
            // Portrait devices draw the frame unrotated. Landscape devices turn it by -90 degrees,
            // so the same portrait drawable serves both orientations.
            val frameRotation = if (pie.model.deviceInfo.isPortrait) 0.0F else -90.0F
            when (pie.model.deviceInfo.findDeviceType()) {
                DeviceModel.IPHONE_X -> pieView.setFrameDrawable(
                    ResourceHelper.getDrawable(resources, R.drawable.device_frame_iphone_x),
                    frameRotation
                )
                DeviceModel.IPHONE_XS_MAX -> pieView.setFrameDrawable(
                    ResourceHelper.getDrawable(resources, R.drawable.device_frame_iphone_xsmax),
                    frameRotation
                )
                DeviceModel.IPHONE_XR -> pieView.setFrameDrawable(
                    ResourceHelper.getDrawable(resources, R.drawable.device_frame_iphone_xr),
                    frameRotation
                )
                // Pairs of models grouped in one branch share a single frame drawable.
                DeviceModel.IPHONE_11,
                DeviceModel.IPHONE_11_PRO_MAX -> pieView.setFrameDrawable(
                    ResourceHelper.getDrawable(resources, R.drawable.device_frame_iphone_11),
                    frameRotation
                )
                DeviceModel.IPHONE_11_PRO -> pieView.setFrameDrawable(
                    ResourceHelper.getDrawable(resources, R.drawable.device_frame_iphone_11_pro),
                    frameRotation
                )
                DeviceModel.IPHONE_12_MINI -> pieView.setFrameDrawable(
                    ResourceHelper.getDrawable(resources, R.drawable.device_frame_iphone_12_mini),
                    frameRotation
                )
                DeviceModel.IPHONE_12_PRO -> pieView.setFrameDrawable(
                    ResourceHelper.getDrawable(resources, R.drawable.device_frame_iphone_12_pro),
                    frameRotation
                )
                DeviceModel.IPHONE_12_PRO_MAX -> pieView.setFrameDrawable(
                    ResourceHelper.getDrawable(resources, R.drawable.device_frame_iphone_12_promax),
                    frameRotation
                )
                DeviceModel.GALAXY_S8 -> pieView.setFrameDrawable(
                    ResourceHelper.getDrawable(resources, R.drawable.device_frame_galaxy_s8),
                    frameRotation
                )
              DeviceModel.GALAXY_S10,
              DeviceModel.GALAXY_S10_PLUS -> pieView.setFrameDrawable(
                ResourceHelper.getDrawable(resources, R.drawable.device_frame_galaxy_s10),
                frameRotation
              )
              DeviceModel.GALAXY_S20 -> pieView.setFrameDrawable(
                ResourceHelper.getDrawable(resources, R.drawable.device_frame_galaxy_s20),
                frameRotation
              )
                DeviceModel.GOOGLE_PIXEL3 -> pieView.setFrameDrawable(
                    ResourceHelper.getDrawable(resources, R.drawable.device_frame_pixel3),
                    frameRotation
                )
                DeviceModel.GOOGLE_PIXEL4 -> pieView.setFrameDrawable(
                    ResourceHelper.getDrawable(resources, R.drawable.device_frame_pixel4),
                    frameRotation
                )
                DeviceModel.GOOGLE_PIXEL4_XL -> pieView.setFrameDrawable(
                    ResourceHelper.getDrawable(resources, R.drawable.device_frame_pixel4xl),
                    frameRotation
                )
                DeviceModel.GOOGLE_PIXEL5 -> pieView.setFrameDrawable(
                  ResourceHelper.getDrawable(resources, R.drawable.device_frame_pixel5),
                  frameRotation
                )
              else -> pieView.setFrameDrawable(null)
            }
        }
    }

    fun stopPie() {
        pieView.stop()
    }

    /**
     * Returns the view's own answer, true only when the view consumed the key.
     */
    fun handleKeyDown(keyCode: Int): Boolean {
        Log.i(TAG, "KeyDown " + keyCode)
        if (pieView.handleKeyDown(keyCode)) {
            return true
        }
        return false
    }

    /**
     * Only the first grant result is checked. A grant for any request code reloads the current pie
     * with no scene id, so it starts again with the new permission. A denial only warns the user
     * for code 2, the microphone request; a camera denial (code 3) is only logged.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "permission code=${requestCode} granted.")
            pieView.pie?.let {
                pieView.setPie(it, null)
            }
        } else {
            Log.i(TAG, "permission code=${requestCode} denied.")
            if (requestCode == 2) {
                audioDelegate.onPermissionDenied()
            }
        }
    }

    /**
     * hasPermission reports true when the fragment is detached. requestPermission runs on the UI
     * thread and only asks from API 23, where runtime permissions exist; below that it does
     * nothing.
     */
    private val cameraDelegate = object : PPCameraManager.Delegate {
        override fun hasPermission(): Boolean {
            activity?.let {
                return ContextCompat.checkSelfPermission(it, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            } ?: return true
        }

        override fun requestPermission() {
            activity?.runOnUiThread {
                if (Build.VERSION.SDK_INT >= 23) {
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), 3)
                }
            }
        }
    }

    /**
     * Same pattern as cameraDelegate, but for RECORD_AUDIO under request code 2.
     * onRequestPermissionsResult matches that code to call onPermissionDenied.
     */
    private val audioDelegate = object : PermissionHandler {
        override fun hasPermission(): Boolean {
            activity?.let {
                return ContextCompat.checkSelfPermission(it, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
            } ?: return true
        }

        override fun requestPermission() {
            activity?.runOnUiThread {
                if (Build.VERSION.SDK_INT >= 23) {
                    requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 2)
                }
            }
        }

        // Shows the toast on the UI thread, and only if a context is still available.
        fun onPermissionDenied() {
            Log.i(TAG, "Failed to get record audio permission")
            activity?.runOnUiThread {
                context?.let {
                    Toast.makeText(it, R.string.error_audio_permission, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Routes the view's outgoing messages: ANDROID_BROADCAST becomes a ONE_TIME_RESPONSE broadcast
     * carrying the same extras the receiver reads, and STUDIO goes to the studio channel. Other
     * targets are dropped.
     */
    private val messageListener = object : EventListener {
        override fun onEvent(channel: MessageTarget, messageId: String, value: String?) {
            if (channel == MessageTarget.ANDROID_BROADCAST) {
                val intent = Intent("io.vallavo.action.ONE_TIME_RESPONSE")
                intent.putExtra("messageId", messageId)
                intent.putExtra("value", value)
                context?.sendBroadcast(intent)
            } else if (channel == MessageTarget.STUDIO) {
                // sendEvent reports whether the message went out; a failed send is only logged and
                // never retried.
                val isSent = studioChannel.sendEvent(MessageRef(messageId, value))
                if (isSent.not()) {
                    Log.i(TAG, "Can't send message to Studio")
                }
            }
        }
    }
}

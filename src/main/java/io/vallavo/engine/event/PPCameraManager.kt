/*
 * Drives the device cameras for preview surfaces by turning start and stop requests into queued
 * commands that a background coroutine applies in batches. During construction, the first front
 * and first back camera ids are recorded, and one output size is picked from their SurfaceTexture
 * sizes. Each batch is folded into a PPCameraState, and effects are derived from the old and new
 * state. They then run against a single CameraSessionController at a time. commandQueue is the
 * lock for the queue, surfaces, state, generation counters and current controller, and stopAll
 * resets all of them under that lock.
 */
package io.vallavo.engine.event

import android.annotation.TargetApi
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.Surface
import androidx.annotation.Keep
import io.vallavo.engine.camera.state.ActivateSurfaceCommand
import io.vallavo.engine.camera.state.ActivateSurfacesEffect
import io.vallavo.engine.camera.state.CameraCommand
import io.vallavo.engine.camera.state.CameraEffect
import io.vallavo.engine.camera.state.PPCameraState
import io.vallavo.engine.camera.state.StopSurfaceCommand
import io.vallavo.engine.camera.state.StopSurfacesEffect
import kotlin.math.abs
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Keep
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class PPCameraManager(
    private val cameraManager: CameraManager,
    private val delegate: Delegate
) {

    companion object {
        private const val TAG = "PPCameraManager"
        // target width
        private const val PREFERRED_WIDTH = 1280
        // target aspect ratio
        private const val PREFERRED_AR = 16f / 9f

        /**
         * Picks the width closest to 1280, then among sizes of that width the aspect ratio closest
         * to 16:9. Ties keep the earlier entry, because only a strictly smaller distance replaces
         * the pick. Example: from 1920x1080, 1280x960 and 1280x720, width 1280 wins, and 1280x720
         * (ratio 1.78) beats 1280x960 (1.33).
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private fun pickOutputSize(outputSizes: List<Size>, highSpeedOutputSizes: List<Size>): Size {
            // When both lists have entries, only sizes found in both are kept. An empty standard
            // list falls back to the high-speed list.
            val sizeList = if (outputSizes.isEmpty()) {
                highSpeedOutputSizes
            } else if (highSpeedOutputSizes.isNotEmpty()) {
                outputSizes.filter { return@filter highSpeedOutputSizes.contains(it) }
            } else {
                outputSizes
            }

            // Returns 0x0 when no size is left, including when the two lists share none.
            if (sizeList.isEmpty()) {
                return Size(0, 0)
            }

            var width = sizeList[0].width
            sizeList.forEach { size ->
                if (abs(size.width - PREFERRED_WIDTH) < abs(width - PREFERRED_WIDTH)) {
                    width = size.width
                }
            }

            // Never empty, since width was taken from an entry of sizeList.
            val heightCandidates = sizeList.filter { it.width == width }
            var height = heightCandidates[0].height
            heightCandidates.forEach {
                val itAspectRatio = it.width.toFloat() / it.height.toFloat()
                val curAspectRatio = width.toFloat() / height.toFloat()

                if (abs(itAspectRatio - PREFERRED_AR) < abs(curAspectRatio - PREFERRED_AR)) {
                    height = it.height
                }
            }

            return Size(width, height)
        }
    }

    enum class CameraFacing {
        FRONT, BACK;

        fun opposite() = when (this) {
            FRONT -> BACK
            BACK -> FRONT
        }
    }

    /**
     * Supplies the permission check and request. startPreview asks at most once until
     * resetPermissionRequested clears the flag.
     */
    @Keep
    interface Delegate {
        fun hasPermission(): Boolean
        fun requestPermission()
    }

    /**
     * Holds at most one id per facing: the first one that cameraIdList reports.
     */
    private val cameraIdMap = LinkedHashMap<CameraFacing, String>()
    /**
     * Main-looper handler given to every CameraSessionController.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var permissionRequested = false

    /**
     * Commands waiting for the next flush. This list is also the lock guarding every shared field
     * below.
     */
    private val commandQueue = ArrayList<CameraCommand>()
    /**
     * True while one flushCommands loop is draining, so concurrent coroutines return at once.
     */
    private var runningCommands = false
    /**
     * Maps a surface's hashCode string to the surface, so commands carry only the id.
     */
    private val surfaceMap = LinkedHashMap<String, Surface>()
    private var state: PPCameraState = PPCameraState.empty
    // Bumped by stopAll so that a batch taken before it is not applied afterwards.
    private var generation = 0
    /**
     * Generation in effect when the current batch was taken. Starting capture, stopping it and
     * storing the new state are skipped once it differs from generation.
     */
    private var batchGeneration = 0

    private var currentCamera: CameraSessionController? = null
    /**
     * Reuses the current controller when it already targets cameraId. Otherwise it closes that
     * controller and creates one for the new id, so at most one is open. Callers hold the
     * commandQueue lock.
     */
    private fun obtainCameraDevice(cameraId: String): CameraSessionController {
        if (currentCamera?.cameraId != cameraId) {
            currentCamera?.close()
            currentCamera = null
        }

        return currentCamera ?: CameraSessionController(cameraId, cameraManager, handler)
            .also { currentCamera = it }
    }

    /**
     * Fixed during construction; 0x0 if no camera reported sizes.
     */
    val outputSize: Size

    /**
     * Starts at 90 and is overwritten by the SENSOR_ORIENTATION of each recorded camera, so with
     * both facings present the one listed last wins.
     */
    var cameraRotation = 90
        private set

    init {
        val outputSizes = ArrayList<Size>()
        val highSpeedOutputSizes = ArrayList<Size>()

        cameraManager.cameraIdList.forEach { cameraId ->
            val cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)
            // Facings other than front and back, such as external lenses, are skipped.
            when (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)) {
                CameraCharacteristics.LENS_FACING_FRONT -> {
                    val cameraFacing = CameraFacing.FRONT
                    when (cameraIdMap[cameraFacing]) {
                        null -> {
                            // 最初のFront Camera
                            cameraIdMap[cameraFacing] = cameraId
                            val streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                            // Sizes from every recorded camera go into one shared list, so the
                            // same size can appear more than once.
                            streamConfigurationMap?.getOutputSizes(SurfaceTexture::class.java)?.forEach {
                                outputSizes.add(it)
                            }
                            Log.d(TAG, "Front camera detected. id=$cameraId")
                            val rotation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)
                            if (rotation != null) {
                                cameraRotation = rotation
                            }
                        }
                        else -> {
                            // 2台目以降のFront Camera
                            Log.d(TAG, "Ignoring second front camera. id=$cameraId")
                        }
                    }
                }
                CameraCharacteristics.LENS_FACING_BACK -> {
                    val cameraFacing = CameraFacing.BACK
                    when (cameraIdMap[cameraFacing]) {
                        null -> {
                            // 最初のBack Camera
                            cameraIdMap[cameraFacing] = cameraId
                            val streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                            streamConfigurationMap?.getOutputSizes(SurfaceTexture::class.java)?.forEach {
                                outputSizes.add(it)
                            }
                            Log.d(TAG, "Back camera detected. id=$cameraId")
                            val rotation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)
                            if (rotation != null) {
                                cameraRotation = rotation
                            }
                        }
                        else -> {
                            // 2台目以降のBack Camera
                            Log.d(TAG, "Ignoring second back camera. id=$cameraId")
                        }
                    }
                }
                else -> {
                }
            }
        }
        outputSize = pickOutputSize(outputSizes, highSpeedOutputSizes)
        Log.i(TAG, "Camera output size: $outputSize")
    }

    fun resetPermissionRequested() {
        permissionRequested = false
    }

    /**
     * Returns without effect if no camera has that facing. Without permission it requests it once
     * and returns, so the caller must call again once permission is granted.
     */
    fun startPreview(surface: Surface, face: CameraFacing) {
        if (cameraIdMap[face] == null) {
            // 指定されたfacingのcameraが無い
            return
        }

        if (!delegate.hasPermission()) {
            if (!permissionRequested) {
                delegate.requestPermission()
                permissionRequested = true
            }
            return
        }

        // The same surface yields the same id, which lets stopPreview find it by recomputing the
        // hash.
        val surfaceId = surface.hashCode().toString()
        synchronized(commandQueue) {
            surfaceMap[surfaceId] = surface
        }

        val command = ActivateSurfaceCommand(face, surfaceId)
        enqueueCommand(command)
    }

    /**
     * The surface stays in surfaceMap; only a stop command is queued.
     */
    fun stopPreview(surface: Surface) {
        val surfaceId = surface.hashCode().toString()

        val command = StopSurfaceCommand(surfaceId)
        enqueueCommand(command)
    }

    /**
     * Under the lock, this drops pending commands, forgets every surface, resets state to empty
     * and closes the open controller.
     */
    fun stopAll() {
        synchronized(commandQueue) {
            // A flush loop that is already running no longer applies the batch it has already taken.
            commandQueue.clear()

            generation++
            surfaceMap.clear()

            state = PPCameraState.empty

            currentCamera?.close()
            currentCamera = null
        }
    }

    private fun enqueueCommand(command: CameraCommand) {
        synchronized(commandQueue) {
            commandQueue.add(command)
        }

        // Each enqueue launches its own flush after 20 ms, so commands added within that window
        // usually go out as one batch. Extra launches return early through runningCommands or an
        // empty queue.
        GlobalScope.launch {
            delay(20)
            flushCommands()
        }
    }

    // 複数CoroutineがあるGlobalScopeから呼ばれる可能性があるので、同時に呼ばれた場合に二重に処理されないように制御する
    private suspend fun flushCommands() {
        // Only the first caller proceeds; the rest return while a loop is running.
        synchronized(commandQueue) {
            if (runningCommands) return
            runningCommands = true
        }

        val commands = ArrayList<CameraCommand>()
        // The loop ends only inside the lock with the queue empty, so a command added just before
        // that check is still processed.
        while (true) {
            commands.clear()

            // コマンドキューの内容をlocalにコピーしてクリア(ロック中)
            synchronized(commandQueue) {
                if (commandQueue.isEmpty()) {
                    runningCommands = false
                    return
                }

                commands.addAll(commandQueue)
                commandQueue.clear()
                // Ties this batch to the current generation, so a later stopAll can be detected.
                batchGeneration = generation
            }

            // 状態を更新し、Effectを生成
            val newState: PPCameraState
            val effects: List<CameraEffect>
            try {
                val oldState = synchronized(commandQueue) { state }
                // The new state comes from folding the whole batch into the old one. The effects
                // are whatever the old state derives against it.
                newState = oldState.applyCommands(commands)
                effects = oldState.effectsTo(newState)

                // Effect単位でCamera制御
                runOperations(effects)

                // 状態を更新
                synchronized(commandQueue) {
                    // If stopAll ran during runOperations, newState belongs to a discarded
                    // generation, and the empty state stopAll set is kept.
                    if (generation == batchGeneration) {
                        state = newState
                    }
                }
            } catch (e: Exception) {
                // Any failure resets state to empty, so the next batch is computed from scratch,
                // and the loop goes on.
                Log.e(TAG, "Failed to flushing CameraControl commands", e)
                synchronized(commandQueue) {
                    state = PPCameraState.empty
                }
            }
        }
    }

    /**
     * Effects run in list order; other effect types are ignored.
     */
    private suspend fun runOperations(operations: List<CameraEffect>) {
        operations.forEach { effect ->
            when (effect) {
                is ActivateSurfacesEffect -> {
                    runStartOperation(effect)
                }
                is StopSurfacesEffect -> {
                    runStopOperation(effect)
                }
            }
        }
    }

    /**
     * Gives up when stopAll bumped generation after the batch was taken. Ids no longer in
     * surfaceMap are dropped, so capture starts only on surfaces that are still registered.
     */
    private suspend fun runStartOperation(effect: ActivateSurfacesEffect) {
        val cameraId = cameraIdMap[effect.face] ?: return
        val cameraDevice = synchronized(commandQueue) {
            if (generation != batchGeneration) return
            obtainCameraDevice(cameraId)
        }

        val surfaces = synchronized(commandQueue) {
            effect.surfaceIds.mapNotNull {
                surfaceMap[it]
            }
        }

        // Runs outside the lock, so it can suspend without blocking enqueueing or stopAll.
        cameraDevice.startCapture(surfaces)
    }

    /**
     * Stops capture only when the open controller belongs to this facing's camera and no stopAll
     * has intervened. Otherwise nothing happens.
     */
    private fun runStopOperation(effect: CameraEffect) {
        val cameraId = cameraIdMap[effect.face] ?: return

        synchronized(commandQueue) {
            if (generation == batchGeneration && currentCamera?.cameraId == cameraId) {
                currentCamera?.stopCapture()
            }
        }
    }
}

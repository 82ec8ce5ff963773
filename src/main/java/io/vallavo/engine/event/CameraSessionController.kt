/*
 * Opens one camera on demand and keeps a single capture session streaming a continuous-autofocus
 * preview to the surfaces a caller supplies. startCapture runs openCamera, then obtainSession,
 * then startRepeatingRequest, and each step turns a camera2 callback into a suspend call. The
 * cached cameraDevice, captureSession and surfaces set are shared with the device and capture
 * callbacks, which run on handler and clear them on disconnect, error or capture failure so that
 * the next startCapture rebuilds whatever was dropped. stopCapture drops only the session and
 * keeps the device; close releases both.
 */
package io.vallavo.engine.event

import android.annotation.TargetApi
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.os.Build
import android.os.Handler
import android.util.Log
import android.view.Surface
import io.vallavo.engine.util.HandlerExecutor
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref.BooleanRef

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class CameraSessionController(val cameraId: String, private val cameraManager: CameraManager, private val handler: Handler) {
    companion object {
        private val TAG = "b"
    }

    private val callbackExecutor = HandlerExecutor(handler)

    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null

    /**
     * Surfaces the current session was built for; obtainSession checks requests against this set
     * to decide whether the session can be reused.
     */
    private val surfaces = mutableSetOf<Surface>()

    private val stateCallback = object : CameraDevice.StateCallback() {
        override fun onDisconnected(camera: CameraDevice) {
            Log.d(TAG, "Camera disconnected ${camera.id}")
            onCameraDisconnected(camera)
        }

        override fun onError(camera: CameraDevice, errorCode: Int) {
            Log.i(TAG, "Camera error camera.id=${camera.id} error=$errorCode")
            onCameraError(camera, errorCode)
        }

        override fun onOpened(camera: CameraDevice) {
            Log.d(TAG, "Camera opened " + camera.id)
            onCameraOpened(camera)
        }
    }

    /**
     * Holds the suspended openCameraDevice call until a device callback resumes it; it is set back
     * to null afterwards so a later callback cannot resume it twice.
     */
    private var openContinuation: Continuation<CameraDevice>? = null
    /**
     * A failed frame tears down the session and device, so the next startCapture starts from a
     * fresh device.
     */
    private val captureCallback = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
            Log.e(TAG, "captureFailed reason=" + failure.reason)
            onCaptureFailed2(session, failure)
        }
    }

    /**
     * The shared completed flag, checked under a lock on the continuation, lets only the first
     * outcome resume the caller: a synchronous exception, onConfigured or onConfigureFailed. A
     * coroutine continuation throws if it is resumed twice. API 28 and later use the
     * SessionConfiguration overload with the handler-backed executor; older versions use the
     * deprecated list overload with the handler.
     */
    private suspend fun createCaptureSession(device: CameraDevice, surfaces: List<Surface>): CameraCaptureSession = suspendCoroutine { continuation ->
        val completed = BooleanRef()
        val sessionStateCallback = SessionStateCallback(device, continuation, completed)
        try {
            Log.d(TAG, "Creating CaptureSession")
            if (Build.VERSION.SDK_INT >= 28) {
                val outputs = surfaces.map { OutputConfiguration(it) }
                device.createCaptureSession(
                    SessionConfiguration(
                        SessionConfiguration.SESSION_REGULAR,
                        outputs,
                        this@CameraSessionController.callbackExecutor,
                        sessionStateCallback
                    )
                )
            } else {
                @Suppress("DEPRECATION") device.createCaptureSession(surfaces, sessionStateCallback, handler)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to create CaptureSession", e)
            synchronized(continuation) {
                if (!completed.element) {
                    completed.element = true
                    continuation.resumeWithException(e)
                }
            }
        }
    }

    /**
     * Reuse happens only when every requested surface is already in the set. With {A,B} recorded,
     * a request for [A] reuses the session, while [A,C] builds a new session over A, B and C and
     * then records only A and C. The set and the cached session are cleared before the suspend
     * call, so if creation throws, both stay empty.
     */
    private suspend fun obtainSession(device: CameraDevice, surfaces: List<Surface>): CameraCaptureSession {
        val session = captureSession
        if (session != null && surfaces.all { it in this.surfaces }) {
            Log.d(TAG, "Reusing CaptureSession")
            return session
        } else {
            captureSession = null
            val newSurfaces = this.surfaces.plus(surfaces)
            this.surfaces.clear()
            Log.d(TAG, "Creating CaptureSession. cameraId=${device.id} surfaces.size=${newSurfaces.size}")
            val res = this.createCaptureSession(device, newSurfaces.toList())
            this.captureSession = res
            this.surfaces.addAll(surfaces)
            return res
        }
    }

    /**
     * A cached device is returned at once; otherwise the call suspends until stateCallback reports
     * the open or a failure.
     */
    private suspend fun openCamera(): CameraDevice {
        val device = cameraDevice
        return if (device != null) {
            device
        } else {
            Log.d(TAG, "Opening camera $cameraId")
            openCameraDevice()
        }
    }

    private suspend fun openCameraDevice(): CameraDevice = suspendCoroutine<CameraDevice> { continuation ->
        try {
            // The continuation is stored before openCamera so that onOpened, even if it arrives
            // quickly, can find and resume it.
            openContinuation = continuation
            cameraManager.openCamera(this.cameraId, this.stateCallback, this.handler)

        } catch (e: SecurityException) {
            // A SecurityException, for example when camera permission is missing, fails the caller
            // at once instead of leaving it suspended.
            continuation.resumeWithException(e)
            openContinuation = null
        }
    }

    private fun onCameraDisconnected(camera: CameraDevice) {
        Log.d(TAG, "Camera disconnected. id=${camera.id}")

        // The cache is cleared only when it holds this same device, so a callback for a stale
        // device leaves a newer one in place.
        if (cameraDevice == camera) {
            cameraDevice = null
        }

        try {
            camera.close()
        } catch (e: Exception) {
            Log.i(TAG, "Error while closing disconnected camera", e)
        }

        // A pending open is failed, so a caller waiting in openCamera gets an exception instead of
        // hanging.
        val openContinuation = openContinuation
        if (openContinuation != null) {
            openContinuation.resumeWithException(RuntimeException("Camera disconnected. id=${this.cameraId}"))
        }
        this.openContinuation = null
    }

    private fun onCameraError(camera: CameraDevice, errorCode: Int) {
        Log.w(TAG, "Camera error. id=${this.cameraId}, error=$errorCode")

        // As with a disconnect, the device is uncached, closed and any pending open is failed.
        if (cameraDevice == camera) {
            cameraDevice = null
        }

        try {
            camera.close()
        } catch (e: Exception) {
            Log.i(TAG, "Error while closing failed camera", e)
        }

        val openContinuation = this.openContinuation
        if (openContinuation != null) {
            openContinuation.resumeWithException(RuntimeException("onError, camera=${this.cameraId} error=$errorCode"))
        }
        this.openContinuation = null
    }

    private fun onCameraOpened(camera: CameraDevice) {
        Log.d(TAG, "Camera opened. id=${camera.id}")
        // The device is cached before resume so that code running after openCamera sees it already
        // set.
        cameraDevice = camera
        this.openContinuation?.resume(camera)
        this.openContinuation = null
    }

    private fun onCaptureFailed2(session: CameraCaptureSession, failure: CaptureFailure) {
        Log.w(TAG, "Capture failed. reason=${failure.reason} frameNumber=${failure.frameNumber}")
        try {
            // abortCaptures can throw on a session that is already broken; that is logged and the
            // session is closed anyway.
            session.abortCaptures()
        } catch (e: Exception) {
            Log.w(TAG, "Ignoring abortCaptures after captureFailure")
        }
        session.close()

        if (session == captureSession) {
            Log.d(TAG, "Dropping current session")
            captureSession = null
            surfaces.clear()
        }

        // The device is closed only if it belongs to this controller's cached device.
        if (session.device == cameraDevice) {
            cameraDevice?.close()
            cameraDevice = null
        }
    }

    /**
     * The preview template gets every surface as a target and continuous-picture autofocus; the
     * repeating request keeps streaming until the session is closed or replaced.
     */
    private fun startRepeatingRequest(device: CameraDevice, surfaces: List<Surface>, captureSession: CameraCaptureSession) {
        val captureRequest = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
            surfaces.forEach(this::addTarget)
            set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
        }.build()

        captureSession.setRepeatingRequest(captureRequest, captureCallback, handler)
    }

    /**
     * The fields are reset even if a close call throws, so the controller always returns to its
     * unopened state.
     */
    fun close() {
        try {
            captureSession?.close()
            cameraDevice?.close()
        } catch (e: java.lang.Exception) {
            Log.w(TAG, "Failed to close camera", e)
        }
        captureSession = null
        cameraDevice = null
        surfaces.clear()
    }

    /**
     * Starts capture with provided surfaces as targets.
     * @param surfaces  list of target surfaces
     */
    suspend fun startCapture(surfaces: List<Surface>) {
        Log.d(TAG, "Starting capture. cameraId=$cameraId, surfaces.size=${surfaces.size}")
        val cameraDevice = openCamera()
        val captureSession = obtainSession(cameraDevice, surfaces)

        startRepeatingRequest(cameraDevice, surfaces, captureSession);
    }

    /**
     * The device stays open, so a later startCapture reuses it and only builds a new session.
     */
    fun stopCapture() {
        captureSession?.close()
        captureSession = null
        surfaces.clear()
    }

    /**
     * This callback reports the configure result to the createCaptureSession caller, sharing its
     * lock and completed flag so that only one outcome is delivered.
     */
    private class SessionStateCallback(private val device: CameraDevice, private val continuation: Continuation<CameraCaptureSession>, private val completed: BooleanRef) : CameraCaptureSession.StateCallback() {
        override fun onConfigureFailed(session: CameraCaptureSession) {
            Log.d(TAG, "CaptureSession configure failed. cameraId=${device.id}")
            synchronized(continuation) {
                if (!completed.element) {
                    completed.element = true
                    continuation.resumeWithException(RuntimeException("CaptureSessionConfigureFailed"))
                }
            }
        }

        override fun onConfigured(session: CameraCaptureSession) {
            Log.d(TAG, "CaptureSession configured. cameraId=${device.id}")
            synchronized(continuation) {
                if (!completed.element) {
                    completed.element = true
                    continuation.resume(session)
                }
            }
        }

    }


}

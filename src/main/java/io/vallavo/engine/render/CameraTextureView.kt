/*
 * Shows a camera preview on a TextureView. bind only stores the layer and camera manager. The
 * preview begins when the texture becomes available (applyLayer) or when start drains the layer's
 * actions, and both paths go through startPreview. startPreview wraps the texture in a Surface
 * only once, and updateTransform then rotates and scales the view to keep the camera's aspect
 * ratio. Destroying the texture or calling reset stops the preview on that surface.
 */
package io.vallavo.engine.render

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import app.layer.CameraLayer
import app.layer.SetFlagAction
import app.layer.SetPositionAction
import app.model.enums.LayerSide
import app.layout.Size2
import io.vallavo.engine.event.PPCameraManager
import io.vallavo.engine.manager.PlayerContext
import io.vallavo.engine.util.SizeFitter

/**
 * Shows the preview for a CameraLayer. It starts only after bind has run and the surface
 * texture is available.
 */
class CameraTextureView(context: Context): TextureView(context), PlayableView<CameraLayer> {
    private var layer: CameraLayer? = null
    private var cameraManager: PPCameraManager? = null
    /**
     * Created by ensureSurface and reused by every start and stop call until the texture is
     * destroyed.
     */
    private var surface: Surface? = null
    private var surfaceAvailable = false
    /**
     * Non-null while a preview is requested; only then do size changes recompute the transform.
     */
    private var facing: LayerSide? = null
    /**
     * Read once at construction; when no display is available it falls back to 0, the value of
     * Surface.ROTATION_0.
     */
    private val displayRotation: Int = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
        context.display?.rotation
    } else {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        @Suppress("DEPRECATION")
        windowManager?.defaultDisplay?.rotation
    } ?: 0
    private val cameraSize = Size2()
    private val viewSize = Size2()
    init {
        surfaceTextureListener = object : SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
                // Covers bind running before the texture existed: applyLayer now starts the
                // preview from the layer's current position.
                surfaceAvailable = true
                applyLayer()
            }
            override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {}
            override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
                if (facing != null) {
                    updateTransform()
                }
            }
            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
                // The surface is dropped so ensureSurface wraps the next texture afresh; returning
                // true lets the TextureView release the SurfaceTexture itself.
                surface?.let {
                    cameraManager?.stopPreview(it)
                }
                surface = null
                return true
            }
        }
    }

    override fun reset() {
        // The surface is kept, so a later bind and start reuse it.
        layer = null
        surface?.let {
            cameraManager?.stopPreview(it)
        }
        cameraManager = null
    }

    override fun bind(layer: CameraLayer, env: PlayerContext) {
        this.layer = layer
        this.cameraManager = env.cameraManager
    }

    private fun applyLayer() {
        val layer = layer ?: return
        val cameraPosition = layer.cameraPosition
        val isChangingCamera = layer.isChanging
        layer.clearActions()
        if (cameraPosition != null) {
            startPreview(cameraPosition)
            // When the layer is not changing, the preview is stopped right after starting and the
            // view stays visible.
            if (!isChangingCamera) {
                stopCamera(false)
            }
        }
    }

    override fun start() {
        layer?.let { layer ->
            while (true) {
                // Drains actions in order until pollAction returns null; other action types are
                // skipped.
                when (val action = layer.pollAction() ?: return) {
                    is SetPositionAction -> {
                        startPreview(action.position)
                    }
                    is SetFlagAction -> {
                        stopCamera(action.flag)
                    }
                }
            }
        }
    }

    /**
     * True when the output's width and height must be swapped, e.g. ROTATION_0 with cameraRotation
     * 90, but not ROTATION_90 with 90.
     */
    private fun isSwappedDimensions(cameraRotation: Int): Boolean {
        return when (displayRotation) {
            Surface.ROTATION_0, Surface.ROTATION_180 -> cameraRotation == 90 || cameraRotation == 270
            Surface.ROTATION_90, Surface.ROTATION_270 -> cameraRotation == 0 || cameraRotation == 180
            else -> false
        }
    }

    @SuppressLint("NewApi")
    private fun ensureSurface(cameraManager: PPCameraManager): Surface? {
        surface?.let {
            return it
        }

        // Before onSurfaceTextureAvailable there is nothing to wrap, so callers get null and skip
        // the preview.
        if (!surfaceAvailable) return null
        val surfaceTexture = this.surfaceTexture ?: return null

        // The buffer takes the camera's output size before the Surface wraps it, so
        // updateTransform scales full-size frames.
        surfaceTexture.setDefaultBufferSize(
            cameraManager.outputSize.width,
            cameraManager.outputSize.height
        )
        val newSurface = Surface(surfaceTexture)
        surface = newSurface
        updateTransform()

        return newSurface
    }

    // Rotates and scales the view so the preview keeps the camera's aspect ratio
    @SuppressLint("NewApi")
    private fun updateTransform() {
        val cameraManager = this.cameraManager ?: return
        val cameraRotation = cameraManager.cameraRotation ?: return
        // No aspect ratio is computed from a zero side.
        if (width == 0 || height == 0 || cameraManager.outputSize.width == 0 || cameraManager.outputSize.height == 0) return

        cameraSize.setSize(cameraManager.outputSize.width, cameraManager.outputSize.height)
        if (isSwappedDimensions(cameraRotation)) {
            cameraSize.swapDimensions()
        }

        viewSize.setSize(width, height)

        // Counter-rotates against the display: ROTATION_90 turns the view 270 degrees,
        // ROTATION_270 turns it 90.
        rotation = when(displayRotation) {
            Surface.ROTATION_90 -> 270f
            Surface.ROTATION_180 -> 180f
            Surface.ROTATION_270 -> 90f
            else -> 0f
        }

        // In landscape the view is rotated, so it is fitted to the inverted ratio, then scaled
        // into height by width.
        if (displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270) {
            SizeFitter.fitToAspectRatio(viewSize, 1 / cameraSize.getAspectRatio())
            SizeFitter.scaleToFit(viewSize, height.toFloat(), width.toFloat())
        } else {
            SizeFitter.fitToAspectRatio(viewSize, cameraSize.getAspectRatio())
        }

        // A 1080×1920 view fitted to 1080×1440 gives scaleX 1 and scaleY 0.75.
        scaleX = viewSize.width / width.toFloat()
        scaleY = viewSize.height / height.toFloat()
    }

    private fun startPreview(facing: LayerSide) {
        // Stored before the early returns, so size changes still rerun updateTransform.
        this.facing = facing
        val cameraManager = this.cameraManager ?: return
        val surface = ensureSurface(cameraManager) ?: return

        visibility = View.VISIBLE
        when (facing) {
            LayerSide.FRONT -> {
                cameraManager.startPreview(surface, PPCameraManager.CameraFacing.FRONT)
            }

            LayerSide.BACK -> {
                cameraManager.startPreview(surface, PPCameraManager.CameraFacing.BACK)
            }
            else -> {}
        }
    }
    private fun stopCamera(disableVisibility: Boolean) {
        // Cleared first, so size changes stop retransforming even when nothing can be stopped.
        facing = null
        val surface = this.surface ?: return
        val cameraManager = this.cameraManager ?: return
        cameraManager.stopPreview(surface)
        if (disableVisibility) {
            visibility = View.INVISIBLE
        }
    }
}

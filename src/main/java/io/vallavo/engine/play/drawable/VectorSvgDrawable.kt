/*
 * Draws an SVG as vectors with AndroidSVG, parsing it once at construction and rendering straight
 * to the canvas on every draw, so decode and release have nothing to do.
 */
package io.vallavo.engine.play.drawable

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import com.caverock.androidsvg.PreserveAspectRatio
import com.caverock.androidsvg.SVG

class VectorSvgDrawable(resourceId: String, svgString: String) : ResourceDrawable(resourceId) {
    private val documentAspectRatio: Float
    private var svgDocument: SVG
    private var renderedBytes = 0L

    override val aspectRatio: Float
        get() = documentAspectRatio

    override val byteSize: Long
        get() = renderedBytes

    override val baseBytes: Long
        get() = 0L

    override val isPersistent: Boolean
        get() = false

    init {
        svgDocument = SVG.getFromString(svgString).apply {
            // STRETCH lets the document fill the target rect without keeping its proportions.
            documentPreserveAspectRatio = PreserveAspectRatio.STRETCH
        }

        documentAspectRatio = svgDocument.documentAspectRatio

        // Gives the document a view box from its declared size, so rendering into rect scales its
        // content.
        if (svgDocument.documentViewBox == null) {
            svgDocument.setDocumentViewBox(0f, 0f, svgDocument.documentWidth, svgDocument.documentHeight)
        }
    }

    override fun draw(canvas: Canvas, rect: RectF, paint: Paint?) {
        var layerCount: Int? = null

        // Draws into an offscreen layer at the paint's alpha so the translucency applies to the
        // whole image; apart from its alpha, the paint is not used.
        if (Build.VERSION.SDK_INT >= 21 && paint != null && paint.alpha < 255) {
            layerCount = canvas.saveLayerAlpha(rect, paint.alpha)
        }

        svgDocument.setDocumentWidth(rect.width())
        svgDocument.setDocumentHeight(rect.height())
        svgDocument.renderToCanvas(canvas, rect)

        if (layerCount != null) canvas.restoreToCount(layerCount)
    }

    override fun decode(sampleSize: Int) {}

    override fun release() {}
}

package io.vallavo.engine.render

import android.graphics.Path
import android.graphics.RectF
import app.shape.Line
import app.shape.Rect2
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class)
class ShapePathBuilderTest {
    private fun boundsOf(path: Path) = RectF().also { path.computeBounds(it, true) }

    @Test
    fun roundRectSpansItsWidthAndHeight() {
        val path = Path()
        ShapePathBuilder.appendShape(Rect2(10f, 20f, 100f, 50f, 8f, 8f), path)
        assertEquals(RectF(10f, 20f, 110f, 70f), boundsOf(path))
    }

    @Test
    fun lineRunsFromFirstToSecondPoint() {
        val path = Path()
        ShapePathBuilder.appendShape(Line(0f, 5f, 30f, 40f), path)
        assertEquals(RectF(0f, 5f, 30f, 40f), boundsOf(path))
    }
}

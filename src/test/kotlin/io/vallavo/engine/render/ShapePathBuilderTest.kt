/*
 * Checks ShapePathBuilder.appendShape by the bounds of the Path it appends to. Native graphics let
 * computeBounds measure real geometry. A rect given (10, 20, 100, 50) must span to (110, 70), so
 * its last two numbers act as width and height.
 */
package io.vallavo.engine.render

import android.graphics.Path
import android.graphics.RectF
import app.action.parser.PathParser
import app.shape.Line
import app.shape.Path2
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

    @Test
    fun aRelativeLineAfterCloseStartsFromTheLatestMove() {
        val d = "M 0 0 L 10 0 M 20 20 L 30 20 Z l 5 5"
        val path = Path()
        ShapePathBuilder.appendShape(Path2(d, PathParser(d).parse()), path)
        // After Z the pen returns to the subpath's start (20, 20), so l 5 5 ends at (25, 25) and
        // the bottom becomes 25. Starting from (0, 0), the line would end at (5, 5) and the bottom
        // would stay at 20.
        assertEquals(RectF(0f, 0f, 30f, 25f), boundsOf(path))
    }
}

/*
 * Checks the curve with control points (0.42, 0) and (0.58, 1): it returns 0 and 1 exactly at the
 * ends and a value within 0.01 of 0.5 at the middle. It lags the diagonal at 0.25 and leads it at
 * 0.75, and a control x of 1.5 must throw.
 */
package app.easing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CubicBezierEasingTest {
    @Test
    fun easeCurveKeepsEndsAndBendsTheMiddle() {
        val ease = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)
        assertEquals(0f, ease.valueAt(0f), 0f)
        assertEquals(1f, ease.valueAt(1f), 0f)
        assertEquals(0.5f, ease.valueAt(0.5f), 0.01f)
        assertTrue(ease.valueAt(0.25f) < 0.25f)
        assertTrue(ease.valueAt(0.75f) > 0.75f)
    }

    @Test(expected = RuntimeException::class)
    fun controlPointOutsideTheUnitRangeIsRefused() {
        CubicBezierEasing(1.5f, 0f, 0.5f, 1f)
    }
}

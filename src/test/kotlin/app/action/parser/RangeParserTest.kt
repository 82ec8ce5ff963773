/*
 * Tests RangeParser.parseRange on small JSON ranges. The measure unit decides how a reversed range
 * is read.
 */
package app.action.parser

import android.app.Application
import app.model.enums.MeasureUnit
import io.vallavo.engine.util.JsonWrapper
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ui.animation.AnimationException

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RangeParserTest {
    private fun parse(json: String, unit: MeasureUnit) =
        RangeParser.parseRange(JsonWrapper(JSONObject(json)), unit)

    @Test
    fun reversedAngleRangeWrapsAroundZeroButOtherUnitsKeepTheBounds() {
        // BT from 350 to 10 has its lower bound above its upper bound.
        val json = """{"rangeType":"BT","rangeFrom":350,"rangeTo":10}"""
        val angle = parse(json, MeasureUnit.DEGREE)
        // For degrees the range runs from 350 through 0 to 10, so 0 and 355 match and 180 does
        // not.
        assertTrue(angle.test(0f))
        assertTrue(angle.test(355f))
        assertFalse(angle.test(180f))
        val pixels = parse(json, MeasureUnit.PIXEL)
        // For pixels no value lies between 350 and 10 read as plain bounds, so even 0 fails.
        assertFalse(pixels.test(0f))
        assertFalse(pixels.test(180f))
    }

    @Test
    fun atLeastReadsOnlyTheLowerBound() {
        val p = parse("""{"rangeType":"GTE","rangeFrom":5}""", MeasureUnit.PIXEL)
        // GTE includes its bound: 5 passes and 4.9 fails.
        assertTrue(p.test(5f))
        assertFalse(p.test(4.9f))
    }

    @Test(expected = AnimationException::class)
    fun rangeTypeNamesAreCaseSensitive() {
        // Lower-case bt is rejected with AnimationException.
        parse("""{"rangeType":"bt","rangeFrom":1,"rangeTo":2}""", MeasureUnit.PIXEL)
    }
}

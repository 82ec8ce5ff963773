/*
 * Converts a seek expression given in seconds into an IntValue of milliseconds. create returns
 * null when the expression yields no number.
 */
package app.interaction.effect

import app.expression.ast.Expression
import app.layer.IntValue
import app.layer.SealedLayerKind
import kotlin.math.roundToInt

class SeekEffect(
    private val seekTime: Expression,
) : ResponseFactory() {

    override fun create(): SealedLayerKind? {
        val time = seekTime.evaluateNumber() ?: return null
        // Rounds to the nearest whole millisecond, so 1.2346 seconds gives 1234.6 and then 1235.
        val milliSeconds = (time * 1000).roundToInt()
        return IntValue(milliSeconds)
    }
}

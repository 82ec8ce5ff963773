/*
 * Callbacks for a trigger's errors, its start and end, and each timing event it records.
 */
package app.expression.ast

import app.scene.player.TimingStats

interface TriggerListener  {
    fun onError(error: ExpressionError)
    fun onStart(triggerId: String, repeatable: Boolean, handled: Boolean)
    fun onEvent(event: TimingStats)
    fun onEnd(triggerId: String, repeatable: Boolean, handled: Boolean)
}

/*
 * Fires its responses when a reported key equals the key it was built for, and tells the caller
 * whether it matched.
 */
package app.trigger.input

import app.expression.ast.TriggerObserver
import app.input.touch.KeyCode
import app.interaction.effect.ResponseList
import app.model.enums.TriggerType
import app.trigger2.ResponseTrigger

class KeyTrigger(
    ctx: TriggerObserver,
    responses: ResponseList,
    private val key: KeyCode,
) : ResponseTrigger(TriggerType.KEY, ctx, responses) {

    /**
     * Returns true only on a match, after the observer and responses have run; any other key
     * changes nothing and returns false.
     */
    fun tryFire(key: KeyCode, timestamp: Long): Boolean {
        if (this.key == key) {
            ctx?.extendOrFireAt(timestamp)
            fire(timestamp)
            return true
        }
        return false
    }

    override fun reset() {}

}

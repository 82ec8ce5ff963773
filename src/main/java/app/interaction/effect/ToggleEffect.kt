/*
 * Turns scrolling on or off for a container after a delay. The delayed message reads `enabled`
 * from its owner when it ticks.
 */
package app.interaction.effect

import app.expression.ast.Expression
import app.expression.ast.ResponseTracker
import app.layer.ContainerLayer
import app.trigger.Message2
import app.trigger.VariableMessage

class ToggleEffect(
    layer: ContainerLayer,
    private val enabled: Boolean,
    fDelay: Expression,
    updater: ResponseTracker?
) : DelayedResponse(layer, fDelay, updater) {
    /**
     * Built once and reused for every run, with the container's qualified name as the message
     * name.
     */
    private val animation = ToggleAnimation(layer, this, layer.qualifiedName)

    override fun createAction(time: Long): Message2 = animation

    fun isEnabled(): Boolean = enabled

    class ToggleAnimation(
        private val containerLayer: ContainerLayer,
        private val toggle: ToggleEffect,
        name: String
    ) : VariableMessage(name, null, false) {
        override fun onTick(time: Long) {
            containerLayer.isScrollEnabled = toggle.isEnabled()
        }
    }
}

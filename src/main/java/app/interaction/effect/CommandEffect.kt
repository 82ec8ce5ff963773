/*
 * Starts or stops a camera layer's position after a delay. `DelayedResponse` schedules the action
 * returned by `createAction`. Its tick calls `applyCommand`, which acts only for START or STOP.
 */
package app.interaction.effect

import app.expression.ast.Expression
import app.expression.ast.ResponseTracker
import app.layer.CameraLayer
import app.layer.ChangeTarget
import app.model.enums.LayerTarget
import app.model.enums.RunState
import app.trigger.Message2
import app.trigger.VariableMessage

class CommandEffect(
    layer: CameraLayer,
    private val command: RunState,
    private val target2: LayerTarget?,
    fDelay: Expression,
    updater: ResponseTracker?
) : DelayedResponse(layer, fDelay, updater) {
    private val timer = object : VariableMessage(layer.qualifiedName, null, false) {
        override fun onTick(time: Long) {
            applyCommand()
        }
    }

    /**
     * Each call returns the same timer object, not a new one.
     */
    override fun createAction(time: Long): Message2 = timer

    override fun collectProperties(out: MutableSet<ChangeTarget>) {}

    private fun applyCommand() {
        val targetLayer = layer as? CameraLayer ?: return
        when (command) {
            // START uses `LayerTarget.CURRENT` when no target was given; any other run state does
            // nothing.
            RunState.START -> targetLayer.setCameraPosition(target2 ?: LayerTarget.CURRENT)
            RunState.STOP -> targetLayer.setPositionFollowing(false)
            else -> {}
        }
    }
}

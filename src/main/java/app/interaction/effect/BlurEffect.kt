/*
 * Schedules a blur style change on a blur layer as a timed message, with an optional repeat and a
 * delay taken from `timing`. When the response tracker is attached and has a last id, each start
 * is recorded under that id. Nothing is posted if there is no scheduler.
 */
package app.interaction.effect

import app.expression.ast.ResponseTracker
import app.layer.BlurLayer
import app.layer.ChangeTarget
import app.layout.RepeatSpec
import app.model.enums.BlurStyle
import app.trigger.VariableMessage
import io.vallavo.core.utils.Interpolations
import ui.animation.timeline.TimingParams

class BlurEffect(
    effectLayer: BlurLayer,
    private val blurStyle: BlurStyle,
    private val timing: TimingParams,
    private val repeat: RepeatSpec?,
    updater: ResponseTracker?
) : SimpleResponse(effectLayer, updater) {
    private val blurLayer = effectLayer
    private val blurAnimation = object : VariableMessage(effectLayer.qualifiedName, null, false) {
        // Recomputes the duration from `timing` on every read and stores it, so `onTick` hands the
        // latest value to `setBlurStyle`.
        override val durationMs: Long
            get() {
                this.duration = Interpolations.toMillis(timing.duration, 0L)
                return this.duration
            }

        override fun onTick(time: Long) {
            blurLayer.setBlurStyle(blurStyle, this.duration)
        }
    }

    override fun collectProperties(out: MutableSet<ChangeTarget>) {}

    override fun execute(time: Long) {
        val delayMs = Interpolations.toMillis(timing.delay, 0L)
        val trackerId = updater?.lastId
        // A callback is built only if the tracker is attached and has an id. It records each start
        // with the same value as both begin and end.
        val callback: ((Long, Int) -> Unit)? = if (updater?.isAttached() == true && trackerId != null) {
            ({ start: Long, index: Int -> updater!!.recordLong(trackerId, index, delayMs, start, start) })
        } else {
            null
        }

        val scheduler = scheduler
        if (scheduler != null) {
            scheduler.post(blurAnimation, repeat, delayMs, callback)
        }
    }
}

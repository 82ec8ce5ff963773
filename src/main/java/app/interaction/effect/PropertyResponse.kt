/*
 * Builds one animation timeline for a layer from property assignments and posts it to the
 * scheduler on each execute. The add methods put animations on the shared timeline and record each
 * typed property as a layer/type change target, which collectProperties reports. execute evaluates
 * the delay and posts that same timeline with the optional repeat and a timing callback.
 */
package app.interaction.effect

import app.animation.ColorProperty
import app.animation.FloatProperty
import app.expression.ast.Expression
import app.expression.ast.ResponseTracker
import app.layer.ChangeTarget
import app.layer.Layer
import app.layout.RepeatSpec
import app.model.enums.AdjustMode
import app.model.enums.RotationSense
import ui.animation.timeline.RotationAnimationBuilder
import ui.animation.timeline.TimingParams
import ui.animation.timeline.Timeline
import ui.animation.timeline.ValueAnimationBuilder
import io.vallavo.core.utils.Interpolations

abstract class PropertyResponse(
    layer: Layer,
    private val definition: ui.animation.timeline.TimingParams,
    tracker: ResponseTracker?
) : SimpleResponse(layer, tracker) {

    private var repeat: RepeatSpec? = null
    /**
     * Captured at construction, so the change targets and the timeline use the same layer name.
     */
    private val layerName: String = layer.qualifiedName
    private val delay: Expression = definition.delay
    private val entries: MutableList<ChangeTarget> = mutableListOf()
    /**
     * One timeline per response, reused on every post; its duration and easing come from the
     * timing definition.
     */
    private val binding: Timeline = Timeline(
        layer.qualifiedName,
        definition.duration,
        definition.easing
    )

    override fun execute(time: Long) {
        val scheduler = scheduler
        // Without a scheduler nothing is posted and no timing is recorded.
        scheduler?: return
        val delayMs = Interpolations.toMillis(delay, 0L)
        val updater = updater
        val id = updater?.lastId
        // The recorded end is the post time plus the timeline duration: posting at 1000 with a 300
        // ms timeline records 1000 to 1300.
        val callback: ((trim: Long, total: Int) -> Unit)? = if (updater?.isAttached() == true && id != null){
            { t, i -> this.updater!!.recordLong(id, i, delayMs, t, t + binding.durationMs) }
        } else {
            null
        }
        scheduler.post(binding, repeat, delayMs, callback)
    }

    override fun collectProperties(out: MutableSet<ChangeTarget>) {
        out.addAll(entries)
    }

    fun addProperty(property: ColorProperty, expression: Expression?) {
        expression ?: return
        binding.addValueAssignment(property, expression)
        // A property without a type still animates but is not reported as a change target.
        property.type?.let { type -> entries.add(ChangeTarget(layerName, type)) }
    }

    fun addKeyframeProperty(
        property: FloatProperty?,
        expression: Expression?,
        operation: AdjustMode,
        direction: RotationSense
    ) {
        // Both property and expression must be present, or nothing is added.
        property ?: return
        expression ?: return
        binding.addAnimation(
            property,
            RotationAnimationBuilder(expression, operation, direction)
        )
        property.type?.let { type -> entries.add(ChangeTarget(layerName, type)) }
    }

    fun addRelativeProperty(property: FloatProperty, expression: Expression?, operation: AdjustMode) {
        expression ?: return
        binding.addAnimation(
            property,
            ValueAnimationBuilder(expression, operation)
        )
        property.type?.let { type -> entries.add(ChangeTarget(layerName, type)) }
    }

    /**
     * Looks up the layer property by name and dispatches on its kind. Float properties go through
     * addRelativeProperty with the given mode (SET by default), and colour properties go through
     * addProperty, which takes no mode. A missing layer, an unknown name, a null expression or any
     * other property kind adds nothing.
     */
    fun setPropertyByName(propertyName:String, expression: Expression?, operation: AdjustMode = AdjustMode.SET) {
        val target = layer?: return
        val property = target.getPropertyByName(propertyName)?: return
        expression?: return
        when(property) {
            is FloatProperty -> addRelativeProperty(property, expression, operation)
            is ColorProperty -> addProperty(property, expression)
        }
    }

    fun addOnComplete(runnable: (time: Long) -> Unit) {
        // Registered on the shared timeline, so the listener applies to every post of it.
        binding.addUpdateListener(runnable)
    }

    fun setRepeat(repeat: RepeatSpec?) {
        this.repeat = repeat
    }
}

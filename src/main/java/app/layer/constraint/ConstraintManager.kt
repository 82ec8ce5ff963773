/*
 * Wires every constrained layer in a Scene into property change listeners and replays the
 * constraints on demand. Listeners only enqueue layer names. Changes to a layer's own axisNames go
 * to selfQueue, and changes to a parent's watched sizes go to parentQueue. flush then refreshes
 * the groups of self-changed layers and applies the groups of every child of each queued parent.
 */
package app.layer.constraint

import app.binding.PendingAction
import app.layer.Layer
import io.vallavo.core.model.Scene

internal class ConstraintManager(scene: Scene) {

    private enum class Side {
        PARENT,
        SELF,
    }

    /**
     * Each layer's position in forEachLayer order, used to sort both queues.
     */
    private val layerIndices: MutableMap<String, Int> = LinkedHashMap()
    private val pendingActions: MutableMap<String, PendingAction> = LinkedHashMap()
    private val childConstraints: MutableMap<String, MutableList<ConstraintGroup>> = LinkedHashMap()
    private val constraintsByLayer: MutableMap<String, ConstraintGroup> = LinkedHashMap()
    private val parentQueue: MutableList<String> = ArrayList()
    private val selfQueue: MutableList<String> = ArrayList()

    init {
        var counter = 0
        scene.forEachLayer { layer ->
            layerIndices[layer.qualifiedName] = counter++
            val parentLayer = layer.parentLayer ?: return@forEachLayer
            val constraint = ConstraintGroup.create(layer) ?: return@forEachLayer

            childConstraints.getOrPut(parentLayer.qualifiedName) { ArrayList() }
            registerProperties(parentLayer, constraint.getWidthNames(), Side.PARENT)
            registerProperties(layer, constraint.getAxisNames(), Side.SELF)
            childConstraints[parentLayer.qualifiedName]?.add(constraint)
            constraintsByLayer[layer.qualifiedName] = constraint
        }
    }

    // Keeps each queue free of duplicates and ordered by scene traversal order.
    private fun enqueue(name: String, queue: MutableList<String>) {
        if (queue.contains(name)) return
        queue.add(name)
        if (queue.size > 1) {
            queue.sortWith(compareBy { layerIndices[it] })
        }
    }

    private fun registerProperties(layer: Layer, names: Collection<String>, side: Side) {
        // Reuses one cached action per layer and side, keyed by qualifiedName plus the side name;
        // enqueue keeps repeated firings from duplicating queue entries.
        val action = pendingFor(layer, side)
        names.forEach { name ->
            val property = layer.getPropertyByName(name) ?: return@forEach
            property.changeObservable.listeners.add(action)
        }
    }

    private fun pendingFor(layer: Layer, side: Side): PendingAction {
        val key = layer.qualifiedName + side.toString()
        return pendingActions.getOrPut(key) {
            val queue = if (side == Side.PARENT) parentQueue else selfQueue
            object : PendingAction {
                override fun execute() {
                    enqueue(layer.qualifiedName, queue)
                }
            }
        }
    }

    fun flush() {
        // Refresh runs first, so a layer's own moves become its baseline before the parent's size
        // is applied.
        selfQueue.forEach { key ->
            constraintsByLayer[key]?.refresh()
        }
        // If applying constraints changes a child that is itself a parent, its listener can
        // enqueue it while this loop runs, and the loop drains those entries too.
        while (parentQueue.isNotEmpty()) {
            val key = parentQueue.removeAt(0)
            childConstraints[key]?.forEach { it.apply() }
        }
        // Cleared after the parent pass, so names added to selfQueue while constraints were
        // applied are dropped, not refreshed on the next flush.
        selfQueue.clear()
    }
}

/*
 * Splits a scene's layer tree, flattened depth-first, into an ordered list of segments that is
 * computed once at construction. Each layer named in splittingLayerIds becomes its own
 * SingleLayer, and the remaining layers are grouped into LayerRun segments. The finer grouping
 * also starts a new run whenever a layer moves into or out of the scene's bound layers. If that
 * grouping yields more than five segments, it is replaced by the coarse grouping.
 */
package io.vallavo.core.model

import app.layer.ContainerLayer
import app.layer.Layer

class LayerSplitter(
    private val scene: Scene,
    private val splittingLayerIds: Collection<String>
) {
    val segments = mutableListOf<Segment>()

    /**
     * Layer ids from the scene's bindings, matched against each layer's qualifiedName; only
     * membership is tested.
     */
    private val layerIds = LinkedHashSet<String>()

    init {
        for (label in scene.bindings) {
            layerIds.add(label.layerId)
        }
        // Must run after layerIds is filled, because the finer grouping reads it.
        split()
    }

    /**
     * Collects all layers of the scene, containers included, in depth-first order,
     * recursively traversing all nested containers.
     */
    private fun collectLayers(): List<Layer> {
        val layers = mutableListOf<Layer>()
        val root: ContainerLayer? = scene.rootLayer
        if (root != null) {
            addLayersRecursively(layers, root)
        }
        return layers
    }

    /**
     * Adds each container before its children, so a parent always comes before its descendants.
     */
    private fun addLayersRecursively(layers: MutableList<Layer>, container: ContainerLayer) {
        layers.add(container)
        for (child in container.children2) {
            if (child is ContainerLayer) {
                addLayersRecursively(layers, child)
            } else {
                layers.add(child)
            }
        }
    }

    private fun buildSegmentsWithMarks() {
        segments.clear()
        val layers = collectLayers()
        var currentRun = mutableListOf<Layer>()
        var lastInLayerIds = false

        for (layer in layers) {
            if (splittingLayerIds.contains(layer.qualifiedName)) {
                // The run being closed may be empty, for example when two splitting layers are
                // adjacent.
                segments.add(LayerRun(currentRun))
                currentRun = mutableListOf()
                segments.add(SingleLayer(layer))
                continue
            }

            val curInLayerIds = layerIds.contains(layer.qualifiedName)
            // Example with no splitters: unbound A, bound B and unbound C give runs [A], [B], [C].
            // If the first layer is bound, an empty run comes first.
            if (curInLayerIds != lastInLayerIds) {
                segments.add(LayerRun(currentRun))
                currentRun = mutableListOf()
                currentRun.add(layer)
                lastInLayerIds = curInLayerIds
                continue
            }

            currentRun.add(layer)
        }

        segments.add(LayerRun(currentRun))
    }

    private fun buildSegmentsSimple() {
        segments.clear()
        val layers = collectLayers()
        var currentRun = mutableListOf<Layer>()

        for (layer in layers) {
            if (splittingLayerIds.contains(layer.qualifiedName)) {
                segments.add(LayerRun(currentRun))
                currentRun = mutableListOf()
                segments.add(SingleLayer(layer))
                continue
            }

            currentRun.add(layer)
        }

        segments.add(LayerRun(currentRun))
    }

    fun split() {
        buildSegmentsWithMarks()

        if (segments.size > 5) {
            buildSegmentsSimple()
        }
    }

    abstract class Segment

    class LayerRun(val layers: List<Layer>) : Segment()

    class SingleLayer(val layer: Layer) : Segment()
}

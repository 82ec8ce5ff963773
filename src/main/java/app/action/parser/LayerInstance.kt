package app.action.parser

import app.layer.ContainerLayer
import io.vallavo.core.utils.PathUtils

/**
 * Tracks nested expanded instances for multi-level property overrides.
 * This allows overrides to be propagated through the entire nesting hierarchy.
 *
 * @param sceneId The scene ID where this expansion occurred.
 * @param namespace The namespace for layers inside this expanded component.
 * @param parent The layer being expanded.
 * @param overrides Overrides that were applied at this level (may be propagated to nested levels).
 */
class LayerInstance(
    val sceneId: String,
    val namespace: String,
    val parent: ContainerLayer,
    val overrides: Overrides? = null
) {
    /**
     * Creates a new instance with a different parent layer.
     */
    fun withParent(newParent: ContainerLayer): LayerInstance {
        // Only the parent changes. The scene, namespace and overrides carry over unchanged.
        return LayerInstance(sceneId, namespace, newParent, overrides)
    }

    /**
     * Creates a nested instance for parsing inside this instance's root layer.
     *
     * @param instanceRootLayer The root layer of this component instance.
     * @param overriding The resolved overrides for this level.
     * @return A new LayerInstance for parsing nested content.
     */
    fun instantiate(instanceRootLayer: ContainerLayer, overriding: Overrides): LayerInstance {
        // Each expansion level appends one segment. For example, namespace "a" with root
        // namespaceId "b" gives joinPath("a", "b").
        val namespace = PathUtils.joinPath(this.namespace, instanceRootLayer.namespaceId)
        // A nested instance narrows its own overrides to this child and combines them with the
        // given ones. At the top level, with no overrides, the given ones are used as they are.
        val resolvedOverrides = overrides?.forChild(instanceRootLayer.namespaceId, overriding) ?: overriding
        return LayerInstance(sceneId, namespace, instanceRootLayer, resolvedOverrides)
    }
}

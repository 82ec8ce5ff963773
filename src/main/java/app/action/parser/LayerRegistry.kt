/*
 * Indexes a layer tree into lookup maps by qualified name, by group namespace id and by scoped
 * name, and answers lookups from the parser and from expression scope resolution. The constructor
 * walks the whole tree from the root, and addLayer indexes later layers and their subtrees the
 * same way. The getLayer and property getters read a layer id and a property name from JSON,
 * resolve them within a namespace, and throw AnimationException when either cannot be found.
 */
package app.action.parser

import app.animation.BindableProperty
import app.animation.FloatProperty
import app.expression.ast.ScopeResolver
import app.layer.ContainerLayer
import app.layer.Layer
import app.settings.JsonMap
import io.vallavo.core.utils.PathUtils
import ui.animation.AnimationException

/**
 * Registry for resolving layer references during parsing.
 * Handles lookups by namespace ID, name, and default IDs.
 */
class LayerRegistry(
    rootLayer: ContainerLayer
) : ScopeResolver {

    /**
     * Only the qualified name is kept, so rootLayer re-reads the map and returns whatever
     * container is indexed under that name at the time.
     */
    private val rootId: String = rootLayer.qualifiedName
    private val layersById = mutableMapOf<String, Layer>()
    private val layersByNamespace = mutableMapOf<String, Layer>()
    private val layersByName = mutableMapOf<String, Layer>()

    init {
        indexLayer(rootLayer)
    }

    /**
     * Recursive walk over the subtree: for layers that share a key, layersById and
     * layersByNamespace keep the last one indexed, while layersByName keeps the first.
     */
    private fun indexLayer(layer: Layer) {
        layersById[layer.qualifiedName] = layer

        // Index by name (joinPath(namespace, name)); the first layer with a given key wins
        layer.name?.let { name ->
            val scopeKey = PathUtils.joinPath(layer.namespace, name)
            if (!layersByName.containsKey(scopeKey)) {
                layersByName[scopeKey] = layer
            }
        }

        layer.group?.let { group ->
            val nsId = PathUtils.joinPath(group.namespace, group.nsId)
            // A grouped layer is keyed by its group's id here and, if the key is still free, by
            // its group's name below, so a reference in either form reaches it.
            layersByNamespace[nsId] = layer

            val groupNsKey = PathUtils.joinPath(group.namespace, group.name)
            if (!layersByName.containsKey(groupNsKey)) {
                layersByName[groupNsKey] = layer
            }
        }

        if (layer is ContainerLayer) {
            for (child in layer.children2) {
                indexLayer(child)
            }
        }
    }

    /**
     * Adds a newly created layer to the registry.
     */
    fun addLayer(layer: Layer) {
        indexLayer(layer)
    }

    /**
     * Qualified names take precedence over group namespace ids when both maps hold the same key.
     */
    fun findById(id: String): Layer? = layersById[id] ?: layersByNamespace[id]

    fun findByNamespace(namespace: String, nsId: String): Layer? {
        val fromId = layersById[PathUtils.joinPath(namespace, nsId)]
        if (fromId != null) return fromId

        val key = PathUtils.joinPath(namespace, nsId)
        return layersByNamespace[key]
    }

    override fun resolveLayer(namespace: String, layerName: String): Layer? {
        val key = PathUtils.joinPath(namespace, layerName)
        return layersByName[key]
    }

    /**
     * Iterates over all indexed layers.
     */
    fun forEachLayer(fn: (Layer) -> Unit) {
        // Layers that shared a qualified name appear once, as the last one indexed.
        layersById.values.forEach(fn)
    }

    /**
     * Gets the root layer.
     */
    val rootLayer: ContainerLayer?
        get() = layersById[rootId] as? ContainerLayer

    fun getLayer(json: JsonMap, layerIdKey: String, namespace: String): Layer {
        val layerId = JsonValues.getRequiredString(json, layerIdKey)
        return findByNamespace(namespace, layerId)
            ?: throw AnimationException("Invalid layerId : $layerId")
    }

    fun getProperty(json: JsonMap, layerIdKey: String, propertyNameKey: String, namespace: String): FloatProperty {
        val layer = getLayer(json, layerIdKey, namespace)
        val propertyName = JsonValues.getRequiredString(json, propertyNameKey)
        return layer.findTimeline(propertyName)
            ?: throw AnimationException("Invalid property name: $propertyName")
    }

    fun getTypedProperty(json: JsonMap, layerIdKey: String, propertyNameKey: String, namespace: String): BindableProperty<*> {
        val layer = getLayer(json, layerIdKey, namespace)
        val propertyName = JsonValues.getRequiredString(json, propertyNameKey)
        return layer.getPropertyByName(propertyName)
            ?: throw AnimationException("Invalid property name: $propertyName")
    }
}

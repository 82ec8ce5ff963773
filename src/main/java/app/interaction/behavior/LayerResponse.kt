/*
 * Narrows Response to responses built with a non-null Layer.
 */
package app.interaction.behavior

import app.expression.ast.ResponseTracker
import app.layer.Layer

abstract class LayerResponse(layer: Layer, tracker: ResponseTracker?) :
    Response(layer, tracker)

/*
 * Callback taking a name, container layer and model, each possibly null.
 */
package app.action.parser

import app.layer.ContainerLayer
import io.vallavo.core.model.PPPieModel

interface PathListener {
    fun accept(name: String?, layer: ContainerLayer?, model: PPPieModel?)
}

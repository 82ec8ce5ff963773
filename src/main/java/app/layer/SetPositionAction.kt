/*
 * Camera action from setCameraPosition, carrying the resolved side to show.
 */
package app.layer

import app.model.enums.LayerSide

class SetPositionAction(val position: LayerSide) : LayerAction()

/*
 * Camera action from setPositionFollowing, carrying whether following is turned on.
 */
package app.layer

class SetFlagAction(val flag: Boolean) : LayerAction()

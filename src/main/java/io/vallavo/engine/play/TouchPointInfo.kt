/*
 * Holds one pointer's latest x and y, updated in place on each move.
 */
package io.vallavo.engine.play

class TouchPointInfo(var posX: Float, var posY: Float)

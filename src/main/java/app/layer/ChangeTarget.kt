/*
 * Names one property of one layer, compared by value as a data class.
 */
package app.layer

import app.animation.PropertyKey

data class ChangeTarget(
    val layerId: String,
    val property: PropertyKey,
)

/*
 * Contract for adding a layer's outline into a caller's path at a given scale.
 */
package io.vallavo.engine.render

import android.graphics.Path

interface PathShaper {
    fun shape(path: Path, scale: Float, offset: Float, forShadow: Boolean)
}

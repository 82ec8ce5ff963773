/*
 * A lookup context that may have a parent and finds float, color and string properties by name.
 */
package app.expression.ast

import app.animation.ColorProperty
import app.animation.FloatProperty
import app.animation.StringProperty

interface Scope {

    val parent: Scope?

    fun findTimeline(name: String): FloatProperty?

    fun findProperty(name: String): ColorProperty?

    fun findTrigger(name: String): StringProperty?
}

/*
 * Process-wide map from easing name to shared Easing, filled by EasingFactory.
 */
package app.easing

object EasingCache {
    val cache = hashMapOf<String, Easing>()
}

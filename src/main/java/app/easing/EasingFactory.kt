/*
 * Resolves an easing name to an Easing through a single shared factory instance. It first looks
 * the name up in EasingCache and builds a curve only on a miss. Cubic Bézier curves cover most
 * names, and ElasticEasing or BounceEasing handle the elastic and bounce families. Each built
 * curve is stored under its name, so every later call with that name returns the same object.
 */
package app.easing

class EasingFactory private constructor() {
    fun forName(easingName: String?): Easing {
        // A null name gives the linear easing and is never cached.
        easingName ?: return LinearEasing.getInstance()
        // A cache hit returns the stored object itself, so all callers share it, including its
        // mutable time field.
        var easing = EasingCache.cache[easingName]
        if (easing == null) {
            // A bare family name is an alias for one member: EASE_IN, EASE_OUT and EASE_IN_OUT map
            // to their CUBIC curves, and BOUNCE maps to EASE_IN_OUT.BOUNCE.
            when (easingName) {
                "EASE" -> easing = CubicBezierEasing(0.25f, 0.1f, 0.25f, 1f)
                "EASE_IN.CUBIC", "EASE_IN" -> easing = CubicBezierEasing(0.32f, 0f, 0.67f, 0f)
                "EASE_IN.SINE" -> easing = CubicBezierEasing(0.12f, 0f, 0.39f, 0f)
                "EASE_IN.QUAD" -> easing = CubicBezierEasing(0.11f, 0f, 0.5f, 0f)
                "EASE_IN.QUART" -> easing = CubicBezierEasing(0.5f, 0f, 0.75f, 0f)
                "EASE_IN.QUINT" -> easing = CubicBezierEasing(0.64f, 0f, 0.78f, 0f)
                "EASE_IN.EXPO" -> easing = CubicBezierEasing(0.7f, 0f, 0.84f, 0f)
                "EASE_IN.CIRC" -> easing = CubicBezierEasing(0.55f, 0f, 1f, 0.45f)
                "EASE_IN.BACK" -> easing = CubicBezierEasing(0.36f, 0f, 0.66f, -0.56f)
                "EASE_IN.ELASTIC" -> easing = ElasticEasing("EASE_IN")
                "EASE_IN.BOUNCE" -> easing = BounceEasing("EASE_IN")
                "EASE_OUT.CUBIC", "EASE_OUT" -> easing = CubicBezierEasing(0.33f, 1f, 0.68f, 1f)
                "EASE_OUT.SINE" -> easing = CubicBezierEasing(0.61f, 1f, 0.88f, 1f)
                "EASE_OUT.QUAD" -> easing = CubicBezierEasing(0.5f, 1f, 0.89f, 1f)
                "EASE_OUT.QUART" -> easing = CubicBezierEasing(0.25f, 1f, 0.5f, 1f)
                "EASE_OUT.QUINT" -> easing = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)
                "EASE_OUT.EXPO" -> easing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)
                "EASE_OUT.CIRC" -> easing = CubicBezierEasing(0f, 0.55f, 0.45f, 1f)
                "EASE_OUT.BACK" -> easing = CubicBezierEasing(0.34f, 1.56f, 0.64f, 1f)
                "EASE_OUT.ELASTIC" -> easing = ElasticEasing("EASE_OUT")
                "EASE_OUT.BOUNCE" -> easing = BounceEasing("EASE_OUT")
                "EASE_IN_OUT.CUBIC", "EASE_IN_OUT" -> easing = CubicBezierEasing(0.65f, 0f, 0.35f, 1f)
                "EASE_IN_OUT.SINE" -> easing = CubicBezierEasing(0.37f, 0f, 0.63f, 1f)
                "EASE_IN_OUT.QUAD" -> easing = CubicBezierEasing(0.45f, 0f, 0.55f, 1f)
                "EASE_IN_OUT.QUART" -> easing = CubicBezierEasing(0.76f, 0f, 0.24f, 1f)
                "EASE_IN_OUT.QUINT" -> easing = CubicBezierEasing(0.83f, 0f, 0.17f, 1f)
                "EASE_IN_OUT.EXPO" -> easing = CubicBezierEasing(0.87f, 0f, 0.13f, 1f)
                "EASE_IN_OUT.CIRC" -> easing = CubicBezierEasing(0.85f, 0f, 0.15f, 1f)
                "EASE_IN_OUT.BACK" -> easing = CubicBezierEasing(0.68f, -0.6f, 0.32f, 1.6f)
                "EASE_IN_OUT.ELASTIC" -> easing = ElasticEasing("EASE_IN_OUT")
                "EASE_IN_OUT.BOUNCE", "BOUNCE" -> easing = BounceEasing("EASE_IN_OUT")
                else -> easing = LinearEasing.getInstance()
            }
            // Unknown names are cached as linear too, so a repeated unknown name skips the when
            // block from then on.
            EasingCache.cache[easingName] = easing
        }
        return easing
    }

    companion object {
        /**
         * The constructor is private, so this is the only instance.
         */
        val instance = EasingFactory()
    }
}

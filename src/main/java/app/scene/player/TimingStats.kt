package app.scene.player

import kotlin.math.max

/**
 * Running statistics over recorded samples: the maximum end value, the average of
 * (end - start) and the number of samples.
 */
open class TimingStats(
    val startValue: Int,
    initialCount: Int,
    private val initialValue: Int,
    var maxValue: Int,
    sceneId: String,
    namespace: String,
    targetType: String,
    targetId: String,
    var sampleCount: Int,
    private var avg: Int,
    value: Int?,
) {
    /**
     * Holds the start of the latest sample, not its end.
     */
    var lastValue = initialValue

    fun recordSample(start: Int, end: Int) {
        lastValue = start
        maxValue = max(maxValue, end)
        // Integer running mean, truncated: avg 10 over 2 samples plus a new span of 13 gives (20 +
        // 13) / 3 = 11.
        avg = (avg * sampleCount + (end - start)) / (sampleCount + 1)
        sampleCount += 1
    }
}

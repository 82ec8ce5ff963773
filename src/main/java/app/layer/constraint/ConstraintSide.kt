/*
 * Resolves one axis of a layer inside its parent as three segments: startSize before the layer,
 * endSize for the layer itself and trailingSize after it. resolve maps these onto a new available
 * length. It keeps some segments as they are, shares the rest of the space in proportion and
 * exposes the result through resolvedStart and resolvedEnd. setSizes and setEndSize change the
 * baseline between resolves.
 */
package app.layer.constraint

class ConstraintSide(
    private val fixedStart: Boolean,
    private val fixedEnd: Boolean,
    private val fixedSize: Boolean,
    private var startSize: Float,
    private var endSize: Float,
    totalSize: Float,
) {
    var resolvedStart = startSize
        private set
    var resolvedEnd = endSize
        private set
    private var trailingSize = totalSize - startSize - endSize

    /**
     * When true, the start segment is kept as is; otherwise it takes a share of the free space.
     */
    private fun canShrinkStart(): Boolean = fixedStart || (startSize <= 0f && !(fixedEnd && fixedSize))

    /**
     * When true, the trailing segment is kept as is.
     */
    private fun canShrinkEnd(): Boolean = fixedSize || (trailingSize <= 0f && !(fixedEnd && fixedStart))

    private fun <T> pick(cond: Boolean, value: T, fallback: T): T {
        // Returns value when cond holds, fallback otherwise.
        return if (!cond) fallback else value
    }

    fun resolve(available: Float) {
        // Only the size is fixed: keep the center at the same relative position.
        if (fixedEnd && !fixedStart && !fixedSize) {
            // total is the layer's center. E.g. start 40, size 20, parent 200 and available 400
            // give center 50, scaled to 100, so resolvedStart is 90.
            val total = startSize + endSize / 2f
            // An empty axis centers the layer. A center at or before 0 stays put, one at or past
            // the far edge keeps its distance from it, and any other center keeps its relative
            // position.
            if (total == 0f && getTotalSize() == 0f) {
                resolvedStart = available / 2f - endSize / 2f
            } else if (total <= 0f) {
                resolvedStart = total - endSize / 2f
            } else if (total >= getTotalSize()) {
                resolvedStart = available + (total - getTotalSize()) - endSize / 2f
            } else {
                resolvedStart = available * total / getTotalSize() - endSize / 2f
            }
            resolvedEnd = endSize
            return
        }

        fun computeShare(size: Float, free: Float, total: Float): Float {
            return if (total == 0f) {
                // When nothing flexes, the free space is added to the size instead of being
                // shared.
                size + (free - total)
            } else {
                size * free / total
            }
        }

        val shrinkStart = canShrinkStart()
        val shrinkEnd = canShrinkEnd()
        val flexToken = !shrinkStart
        val fixedToken = 0f
        // nominalSize sums the flexible segments, and free is what remains of available after the
        // kept ones; each flexible segment gets size * free / nominalSize.
        val nominalSize = pick(flexToken, startSize, fixedToken) +
            pick(!fixedEnd, endSize, fixedToken) +
            pick(!shrinkEnd, trailingSize, fixedToken)
        val free = available -
            pick(shrinkStart, startSize, fixedToken) -
            pick(fixedEnd, endSize, fixedToken) -
            pick(shrinkEnd, trailingSize, fixedToken)

        // Example: start 50, size 100, trailing 50, nothing fixed, available 400. All three flex,
        // so start becomes 100 and size 200. With fixedStart and fixedSize set, only the size
        // flexes: free is 300, so the size is 300.
        resolvedStart = pick(shrinkStart, startSize, computeShare(startSize, free, nominalSize))
        resolvedEnd = pick(fixedEnd, endSize, computeShare(endSize, free, nominalSize))

        // A flexible size that would go negative is clamped to 0.
        if (resolvedEnd < 0f && shrinkStart && !fixedEnd && shrinkEnd) {
            resolvedStart = startSize
            resolvedEnd = 0f
        }
    }

    fun setSizes(start: Float, end: Float, total: Float) {
        // Resets the baseline; the resolved values equal the inputs until the next resolve.
        resolvedStart = start
        resolvedEnd = end
        startSize = start
        endSize = end
        trailingSize = total - start - end
    }

    fun getTotalSize(): Float = startSize + endSize + trailingSize

    fun setEndSize(value: Float) {
        // In this branch trailingSize is left as is, so getTotalSize changes by the size
        // difference.
        if (fixedStart || fixedSize) {
            endSize = value
            return
        }

        val total = getTotalSize()
        // The start moves by half the change so the center stays put: start 40, size 20, total 200
        // and new size 60 give start 20 and trailing 120.
        startSize += (endSize - value) / 2f
        endSize = value
        trailingSize = total - startSize - endSize
    }
}

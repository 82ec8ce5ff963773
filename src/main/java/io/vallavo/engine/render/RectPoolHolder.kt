/*
 * Shares one process-wide pool of RectF objects through get(); reset leaves returned rects
 * unchanged, so borrowers must set every edge.
 */
package io.vallavo.engine.render

import android.graphics.RectF
import io.vallavo.engine.util.ObjectPool

class RectPoolHolder : ObjectPool<RectF>() {
    override fun create(): RectF {
        return RectF()
    }

    override fun reset(item: RectF) {}

    companion object {
        private val instance = RectPoolHolder()
        fun get(): RectPoolHolder {
            return instance
        }
    }
}

package app.expression.ast

import app.scene.player.TimingStats

/**
 * Per-response event recorder. Creates timing items for one response and hands
 * them to the trigger listener. Events close to the current item extend it
 * instead of creating a new one, and events recorded under a key are merged into
 * that key's item while they stay close together.
 */
class ResponseTracker(private val parentObserver: ResponseScope, private val responseId: String) : ErrorObserver {

    private var currentItem: TimingStats? = null
    private val itemsByKey: MutableMap<Int, TimingStats> = mutableMapOf()

    override val namespace get() = parentObserver.namespace

    // Access to the trigger
    private val state get() = parentObserver.state
    /**
     * The start value of the trigger state's current event, or null when there is no event.
     */
    val lastId: Int? get() = parentObserver.state.currentEvent?.startValue

    override fun reportError(error: ExpressionError) {
        // Tags the error with this response's id before forwarding it to the scope.
        error.setSource(responseId)
        parentObserver.reportError(error)
    }

    /**
     * count starts at 1 and totalTime is end - start; for example, start 200 and end 260 give
     * totalTime 60. Without an id, a new one comes from IdGenerator.
     */
    private fun createItem(
        lastValue: Int,
        initialValue: Int,
        start: Int,
        end: Int,
        id: Int?,
    ): TimingStats =
        TimingStats(
            startValue = id ?: IdGenerator.next(),
            initialCount = initialValue,
            initialValue = start,
            maxValue = end,
            sceneId = parentObserver.scene.sceneId,
            namespace = namespace,
            targetType = "RESPONSE",
            targetId = responseId,
            sampleCount = 1,
            avg = end - start,
            value = lastValue,
        )

    /**
     * With no listener attached, nothing is created and null is returned. Otherwise the item
     * becomes currentItem before the listener receives it.
     */
    private fun addItem(lastValue: Int, initialValue: Int, start: Int, end: Int, id: Int? = null): TimingStats? {
        val notifier = parentObserver.errorNotifier.observer ?: return null
        val item = createItem(lastValue, initialValue, start, end, id).also { currentItem = it }
        notifier.onEvent(item)
        return item
    }

    fun isAttached() : Boolean = parentObserver.errorNotifier.observer != null

    /**
     * A time within 100 of the current item's maxValue extends that item. For example, with
     * maxValue 1000, time 1080 extends it, while time 1150 starts a new item at [1150, 1150].
     */
    fun advanceTo(time: Int) {
        // Exit early if no observer
        if (parentObserver.errorNotifier.observer == null) return

        // Exit early if the trigger state is already handled
        val responded = state.handled
        if (responded) return

        // currMax is read before beginEvent, so the gap is measured against the item as it stood
        // before this event.
        val currMax = currentItem?.maxValue

        // Advance the time
        state.beginEvent(time)

        // Exit early if start value is not available
        val start = state.currentEvent?.startValue ?: return

        // Compare current item with new time
        if (currMax != null && (time - currMax) <= 100) {
            // Extend existing item
            currentItem?.maxValue = time
        } else {
            // Create new item with both bounds at the given time
            addItem(start, 0, time, time)
        }
    }

    /**
     * toInt keeps only the low 32 bits, so times outside the Int range wrap around.
     */
    fun advanceToLong(time: Long) = advanceTo(time.toInt())

    /**
     * Does nothing when there is no current item.
     */
    fun extendCurrent(time: Int) {
        currentItem?.maxValue = time
    }


    fun appendItem(time: Int) {
        // Retrieve start value
        val start = state.currentEvent?.startValue ?: return
        // Always starts a new item; there is no gap check and no handled check as in advanceTo.
        addItem(start, 0, time, time)
    }

    /**
     * Records one item under [key]. A repeat of a known key less than 50 after that
     * item's last value is added to it as a sample; otherwise a new item with the same
     * id replaces it. While the state has multiple entries, samples always go into an
     * existing item.
     */
    fun recordEvent(lastValue: Int, key: Int, initialValue: Int, start: Int, end: Int) {
        val existing = itemsByKey[key]
        if (existing == null) {
            // With multiple entries, a new key joins currentItem instead of getting its own item.
            // If there is no current item yet, nothing is recorded.
            if (state.hasMultipleEntries()) {
                // This merges multiple entries into the current item
                val targeted = currentItem ?: return
                targeted.recordSample(start, end)
                itemsByKey[key] = targeted
            } else {
                // When no listener is attached, nothing is stored under key, so the next call
                // treats the key as new again.
                val item = addItem(lastValue, initialValue, start, end)
                item?.let {
                    itemsByKey[key] = it
                }
            }
        } else {
            // The gap is measured from the existing item's lastValue. For example, with lastValue
            // 300, start 340 adds a sample and start 360 creates a replacement item.
            if (state.hasMultipleEntries() || (start - existing.lastValue) < 50) {
                existing.recordSample(start, end)
            } else {
                // The replacement item takes existing.startValue as its id.
                val item = addItem(lastValue, initialValue, start, end, existing.startValue)
                item?.let {
                    itemsByKey[key] = it
                }
            }
        }
    }


    /**
     * Long values are narrowed with toInt, which wraps anything outside the Int range.
     */
    fun recordLong(lastValue: Int, key: Int, initialValue: Long, start: Long, end: Long) {
        recordEvent(lastValue, key, initialValue.toInt(), start.toInt(), end.toInt())
    }
}

package app.model.enums

/**
 * Layer movement direction among siblings.
 */
enum class LayerOrder {
    /** Move the target layer to the bottom of siblings. */
    BACK,

    /** Move the target layer to the top of siblings. */
    FRONT,

    /** Move one step back. */
    BACKWARD,

    /** Move one step forward. */
    FORWARD,

    ;

    /** Resolve the target index, or `null` when already at the edge. */
    fun nextIndex(currentIndex: Int, siblingCount: Int): Int? =
        when (this) {
            // BACK and FRONT always return an index, even at that edge; with no siblings, FRONT
            // gives -1.
            BACK -> 0
            FRONT -> siblingCount - 1
            BACKWARD -> if (currentIndex > 0) currentIndex - 1 else null
            FORWARD -> if (currentIndex < siblingCount - 1) currentIndex + 1 else null
        }
}

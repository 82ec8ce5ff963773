package app.model.enums

/** Paging mode for scroll containers */
enum class PagingMode {
    NONE,
    SCROLL,
    PAGING,

    ;

    /** Convert to Orientation (NONE returns null) */
    fun toOrientation(): Orientation? =
        when (this) {
            // SCROLL maps to vertical and PAGING to horizontal; NONE has no orientation.
            SCROLL -> Orientation.VERTICAL
            PAGING -> Orientation.HORIZONTAL
            NONE -> null
        }
}

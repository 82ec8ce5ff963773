/*
 * Wraps either a bare family name or an engine font entry as one list row, with flags for select
 * mode, expansion and deletion marking. Family rows sort by name ahead of all entry rows, and
 * entry rows compare equal among themselves.
 */
package io.vallavo.companion.font_manager

import io.vallavo.engine.play.font.PPFontManager

class FontItem: Comparable<FontItem> {
    constructor(family: String) {
        this.family = family
        fontEntry = null
    }

    constructor(fontEntry: PPFontManager.FontEntry) {
        family = null
        this.fontEntry = fontEntry
    }

    override fun compareTo(other: FontItem): Int {
        return if (family != null) {
            if (other.family != null) {
                family.compareTo(other.family)
            } else {
                -1
            }
        } else {
            if (other.family != null) {
                1
            } else {
                0
            }
        }
    }

    /**
     * A family row shows its family, and an entry row joins family and subfamily with a hyphen,
     * e.g. family "Serif" and subfamily "Bold" give "Serif-Bold".
     */
    fun getDisplayName(): String? {
        return if (fontEntry == null) {
            family
        } else "${fontEntry.family}-${fontEntry.subfamily}"
    }

    val family: String?

    val fontEntry: PPFontManager.FontEntry?

    var inSelectMode = false

    var expanded = false

    var markedForDeletion = false
}

/*
 * Returns the child at an index, throwing IndexOutOfBoundsException with the child count if it is
 * absent.
 */
package app.view.ext

import android.view.View
import android.view.ViewGroup

public fun ViewGroup.getChildView(index: Int): View {
    val result = getChildAt(index)
    if (result == null) throw IndexOutOfBoundsException("Index: $index, Size: $childCount")
    else return result
}

/*
 * Reads colors and drawables through ResourcesCompat, passing a null theme so theme attributes
 * inside the resource are not resolved.
 */
package app.ui

import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat

internal object ResourceHelper {
  fun getColor(resources: Resources, id: Int): Int =
      ResourcesCompat.getColor(resources, id, null)

  /**
   * May return null, so callers must handle a missing drawable.
   */
  fun getDrawable(resources: Resources, id: Int): Drawable? =
      ResourcesCompat.getDrawable(resources, id, null)
}

/*
 * Declares the actions the font screen sends to its presenter, mostly by list position, plus bind,
 * which takes the view and a lifecycle coroutine scope, and release.
 */
package io.vallavo.companion.font_manager

import androidx.lifecycle.LifecycleCoroutineScope
import java.io.FileInputStream

interface FontManagerPresenter {
    fun setSelectMode(enabled: Boolean)
    fun deleteSelectedFonts()
    fun onFontLongPress(position: Int)
    fun installFont(stream: FileInputStream)
    fun setItemSelected(position: Int, selected: Boolean)
    fun onFontClick(position: Int)
    fun bind(view: FontManagerView, scope: LifecycleCoroutineScope)
    fun release()
}

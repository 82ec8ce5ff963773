/*
 * Presents installed fonts as a list of family rows that expand into per-font rows, and lets the
 * user mark rows for deletion, install fonts and uninstall them. fontsByFamily holds every entry
 * of each family, familyItems holds each family's row state, and fontItems is the ordered row
 * model the view indexes into, with child rows present only while a family is expanded.
 * Construction loads the fonts and registers an observer, and bind must follow to supply the view
 * and scope, since observer events are dropped until a scope exists. deleteSelectedFonts starts
 * uninstalls on the IO dispatcher but changes no rows itself; rows are removed when the observer
 * reports each deletion.
 */
package io.vallavo.companion.font_manager

import android.util.Log
import androidx.lifecycle.LifecycleCoroutineScope
import app.cache.RankedMultiset
import app.ui.AnalyticsTracker
import io.vallavo.core.utils.PPIOUtils
import io.vallavo.engine.play.font.PPFontManager
import java.io.FileInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FontManagerPresenter2(
    private val fontManager: PPFontManager
) : FontManagerPresenter {
    private var view: FontManagerView? = null
    private var coroutineScope: CoroutineScope? = null
    /**
     * Every installed entry grouped by family, kept whether or not the family is expanded;
     * expandGroup builds child rows from it.
     */
    private val fontsByFamily = HashMap<String, MutableList<PPFontManager.FontEntry>>()
    /**
     * Flat row model: each family key is a row, followed by its FontItem child rows while that
     * family is expanded, so view indexes map onto its nodes.
     */
    private val fontItems = RankedMultiset<String, FontItem>()
    /**
     * Per-family row state: whether the family is expanded, in select mode and marked for
     * deletion.
     */
    private val familyItems = HashMap<String, FontItem>()

    // Font manager callbacks are dispatched back to the main thread before touching the list state.
    private val fontManagerObserver = object : PPFontManager.Observer {
        override fun onFontAdded(fontEntry: PPFontManager.FontEntry) {
            // Before bind there is no scope, so the event is dropped rather than applied off the
            // main thread.
            val scope = coroutineScope ?: return
            scope.launch(Dispatchers.Main.immediate) {
                addFont(fontEntry)
            }
        }

        override fun onFontDeleted(fontEntry: PPFontManager.FontEntry) {
            val scope = coroutineScope ?: return
            scope.launch(Dispatchers.Main.immediate) {
                AnalyticsTracker.logEvent("DeleteFonts")
                removeFont(fontEntry)
            }
        }
    }

    init {
        loadFonts()
        // Registered once per instance; dispose is the only place it is unregistered, and release
        // leaves the observer and scope in place.
        fontManager.registerObserver(fontManagerObserver)
    }

    private fun loadFonts() {
        val fonts = fontManager.fonts
        fontsByFamily.clear()
        fontItems.clear()

        for (newFontEntry in fonts) {
            // The first entry of a family creates its list, its key row and its row state, so each
            // family gets exactly one row.
            if (!fontsByFamily.containsKey(newFontEntry.family)) {
                fontsByFamily[newFontEntry.family] = ArrayList()
                val fontFamily = newFontEntry.family
                val fontItem = FontItem(newFontEntry.family)
                fontItems.addKey(fontFamily)
                familyItems[fontFamily] = fontItem
            }

            // Cannot be null here, because the branch above creates the list for any new family.
            fontsByFamily[newFontEntry.family]!!.add(newFontEntry)
        }
    }

    override fun bind(view: FontManagerView, coroutineScope: LifecycleCoroutineScope) {
        this.view = view
        this.coroutineScope = coroutineScope

        view.showFontGroups(familyItems, fontItems)
        updateEmptyState()
        // Runs after showFontGroups so the view is already filled when select mode is restored.
        syncSelection(view)
    }

    override fun deleteSelectedFonts() {
        val familyIterator = familyItems.entries.iterator()

        while (familyIterator.hasNext()) {
            val familyItem = familyIterator.next()
            // An empty list means the family is collapsed, so only the family flag says whether
            // all its fonts are wanted.
            val fontGroup = fontItems.valuesOf(familyItem.key)

            if (fontGroup.isEmpty()) {
                removeFoldedItems(familyItem)
            } else {
                removeUnfoldedItems(fontGroup)
            }
        }
    }

    override fun release() {
        view = null
    }

    override fun setItemSelected(index: Int, isSelected: Boolean) {
        val node = fontItems.getNode(index)
        val familyItem = familyItems[node.key] ?: return
        val familyIndex = fontItems.rankOf(node.key)
        val fontGroup = fontItems.valuesOf(node.key)

        // A key-only node is a family row: marking it marks every loaded child. A child row
        // updates the family flag to "all children marked for deletion".
        if (node.isKeyOnly) {
            familyItem.markedForDeletion = isSelected
            setGroupPending(fontGroup, isSelected, familyIndex)
        } else {
            (node.value ?: return).markedForDeletion = isSelected
            familyItem.markedForDeletion = fontGroup.all { it.markedForDeletion }

            view?.onItemChanged(index)
            view?.onItemChanged(familyIndex)
        }

        updateSelectionCount()
    }

    override fun onFontLongPress(index: Int) {
        val node = fontItems.getNode(index)
        val familyItem = familyItems[node.key] ?: return
        // The new mode is the opposite of the pressed family's current mode, so a long press
        // toggles select mode and also marks or unmarks the pressed row.
        val isSelected = !familyItem.inSelectMode

        setSelectMode(isSelected)
        setItemSelected(index, isSelected)
    }

    override fun setSelectMode(selectMode: Boolean) {
        setItemsChecked(selectMode)
        view?.setSelectionMode(selectMode)
    }

    override fun installFont(inputStream: FileInputStream) {
        Log.i(TAG, "Installing font from inputStream")

        // Runs on the caller's thread; any exception is logged and shown, and the stream is closed
        // in every case.
        try {
            fontManager.installFont(inputStream)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to install font", e)
            view?.showError(e)
        } finally {
            PPIOUtils.closeQuietly(inputStream)
        }
    }

    override fun onFontClick(index: Int) {
        val node = fontItems.getNode(index)
        // Only family rows toggle expansion; clicks on child rows are ignored.
        if (!node.isKeyOnly) return
        val familyItem = familyItems[node.key] ?: return

        if (familyItem.expanded) {
            collapseGroup(index)
        } else {
            expandGroup(index)
        }
    }

    private fun addFont(fontEntry: PPFontManager.FontEntry) {
        val family = fontEntry.family
        val fontGroup: MutableList<PPFontManager.FontEntry>
        val familyItem: FontItem

        // A new family gets its row state and key row first, and the view is told about that
        // insertion before any child row is added.
        if (fontsByFamily[family] == null) {
            fontGroup = ArrayList()
            fontsByFamily[fontEntry.family] = fontGroup
            familyItem = FontItem(fontEntry.family)
            familyItems[family] = familyItem

            val familyIndex = fontItems.addKey(family)
            view?.onItemInserted(familyIndex)
        } else {
            fontGroup = fontsByFamily[family]!!
            familyItem = familyItems[family] ?: return
        }

        // The entry must be in fontsByFamily before expandGroup runs, because expandGroup builds
        // child rows from that list.
        fontGroup.add(fontEntry)
        val familyIndex = fontItems.rankOf(family)

        if (familyItem.expanded) {
            val itemIndex = fontItems.addValue(family, FontItem(fontEntry))
            view?.onItemInserted(itemIndex)
        } else {
            // A collapsed family is expanded, which creates rows for all its entries including the
            // new one, so the added font is shown.
            expandGroup(familyIndex)
        }

        updateEmptyState()
    }

    fun removeFont(fontEntry: PPFontManager.FontEntry) {
        val family = fontEntry.family
        val fontGroup = fontsByFamily[family] ?: return
        val familyItem = familyItems[family] ?: return

        // Group and row index are read before removing rows, since the family row sits above its
        // children and keeps that index while a child below it is removed.
        fontGroup.remove(fontEntry)
        val index = fontItems.rankOf(family)

        if (familyItem.expanded) {
            // Look for the child row of this entry below its family row.
            var itemIndex = index + 1
            val max = fontItems.size

            while (itemIndex <= max) {
                val node = fontItems.getNode(itemIndex)
                if (node.value != null && node.value!!.fontEntry == fontEntry) {
                    fontItems.removeAt(itemIndex)
                    view?.onItemRemoved(itemIndex)
                    break
                }
                itemIndex++
            }
        }

        // The family row goes only after the last entry is removed, and after its child row, so
        // index still points at the family row.
        if (fontGroup.isEmpty()) {
            fontsByFamily.remove(family)
            familyItems.remove(family)

            fontItems.removeAt(index)
            view?.onItemRemoved(index)
        }

        updateEmptyState()
    }

    fun dispose() {
        fontManager.unregisterObserver(fontManagerObserver)
    }

    private fun uninstallFont(fontEntry: PPFontManager.FontEntry) {
        Log.i(TAG, "Uninstalling font ${fontEntry.postscriptName}")
        fontManager.uninstallFont(fontEntry.postscriptName)
    }

    private fun updateEmptyState() {
        if (hasNoItems()) {
            view?.showEmptyGuide()
        } else {
            view?.hideEmptyGuide()
        }

        // Select all is offered only while at least one row exists.
        view?.setSelectAllEnabled(!hasNoItems())
    }

    private fun hasNoItems(): Boolean = fontItems.size == 0

    private fun setGroupPending(
        items: MutableList<FontItem>,
        isPending: Boolean,
        groupIndex: Int
    ) {
        if (items.isEmpty()) {
            view?.onItemChanged(groupIndex)
        } else {
            items.forEach { it.markedForDeletion = isPending }
            // The range starts at the family row and spans it plus its children; for a family at 4
            // with 3 child rows this covers rows 4 to 7.
            view?.onItemRangeChanged(groupIndex, items.size + 1)
        }
    }

    private fun expandGroup(groupIndex: Int) {
        val node = fontItems.getNode(groupIndex)
        val familyItem = familyItems[node.key] ?: return
        val fontCollection = fontsByFamily[familyItem.family] ?: return

        // Expanding twice would add a second set of child rows, so an expanded family is left as
        // it is.
        if (familyItem.expanded) return

        familyItem.expanded = true
        view?.onItemChanged(groupIndex)

        fontCollection.forEach {
            val fontItem = FontItem(it)
            // Child rows copy the family's mode and mark, so expanding a family that is marked
            // shows all of its fonts marked.
            fontItem.inSelectMode = familyItem.inSelectMode
            fontItem.markedForDeletion = familyItem.markedForDeletion

            fontItems.addValue(node.key, fontItem)
        }

        view?.onItemRangeInserted(groupIndex, fontCollection.size)
    }

    private fun collapseGroup(groupIndex: Int) {
        val fontFamily = fontItems.getNode(groupIndex).key
        val familyItem = familyItems[fontFamily] ?: return
        if (!familyItem.expanded) return

        familyItem.expanded = false
        view?.onItemChanged(groupIndex)

        // The count removed is reported only if non-zero, since a family with no child rows has
        // nothing to remove.
        val removed = fontItems.removeAll(fontFamily)
        if (removed > 0) {
            view?.onItemRangeRemoved(groupIndex, removed)
        }
    }

    private fun setItemsChecked(isChecked: Boolean) {
        familyItems.forEach { (fontFamily, familyItem) ->
            if (familyItem.inSelectMode == isChecked) return@forEach

            familyItem.inSelectMode = isChecked
            if (!isChecked) familyItem.markedForDeletion = false

            fontItems.valuesOf(fontFamily)?.forEach { fontItem ->
                fontItem.inSelectMode = isChecked
                if (!isChecked) fontItem.markedForDeletion = false
            }
        }

        // A full refresh is sent because any number of families and child rows may have changed.
        view?.onDataSetChanged()
    }

    private fun updateSelectionCount() {
        var count = 0

        familyItems.forEach { (fontFamily, familyItem) ->
            val fontGroup = fontItems.valuesOf(fontFamily)
            // A collapsed family counts all of its fonts when marked, for example 5 for a marked
            // family of 5; an expanded one counts only its marked child rows, such as 2 of 3.
            val updateSize = if (fontGroup.isEmpty()) {
                if (!familyItem.markedForDeletion) return@forEach
                fontsByFamily[fontFamily]?.size ?: return@forEach
            } else {
                fontGroup.filter { it.markedForDeletion }.size
            }

            count += updateSize
        }

        view?.onSelectionCountChanged(count)
    }

    private fun syncSelection(v: FontManagerView) {
        // After rebinding, restore select mode if any family is still in select mode.
        for (familyItem in familyItems.values) {
            if (familyItem.inSelectMode) {
                v.setSelectionMode(true)
                updateSelectionCount()
                break
            }
        }
    }

    private fun removeFoldedItems(entry: Map.Entry<String, FontItem>): Boolean {
        if (!entry.value.markedForDeletion) return false
        // toList takes a copy, so the IO coroutine iterates a snapshot while removeFont may change
        // the family's list on the main thread.
        val items = fontsByFamily[entry.key]?.toList() ?: return false

        coroutineScope?.launch(Dispatchers.IO) {
            items.forEach { uninstallFont(it) }
        }

        return true
    }

    private fun removeUnfoldedItems(items: MutableList<FontItem>) {
        // The marked rows are filtered on the calling thread before the coroutine starts, so later
        // changes to the marks do not alter this batch.
        val pendingItems = items.filter(FontItem::markedForDeletion)

        coroutineScope?.launch(Dispatchers.IO) {
            for (familyItem in pendingItems) {
                // Family rows carry no fontEntry and are skipped; only font rows are uninstalled.
                uninstallFont(familyItem.fontEntry ?: continue)
            }
        }
    }

    companion object {
        private const val TAG = "g"
    }
}

/*
 * Keeps the saved pies from LocalPieManager, the set of selected pies and a selection-mode flag,
 * and reports each change to an optional PieListView. Whenever the manager reports a change or
 * removal, the whole list is reloaded from the manager. All this state lives here rather than in
 * the view. When setListView attaches a view, the full state is replayed to it, so a recreated
 * view can take over where the previous one stopped.
 */
package app.ui.pies

import app.data.local.LocalPie
import app.data.local.LocalPieManager
import app.ui.AnalyticsTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SavedPresenter(
    private val pieManager: LocalPieManager
): PieSelectionMode {

    private var view: PieListView? = null
    private val pies = mutableListOf<LocalPie>()
    private val selectedPies = mutableSetOf<LocalPie>()

    /**
     * Reloads run on the main thread; Main.immediate runs them in place when the callback is
     * already on the main thread.
     */
    private val pieManagerObserver = object: LocalPieManager.Listener {
        override fun onChanged() {
            GlobalScope.launch(Dispatchers.Main.immediate) {
                reloadPies()
            }
        }

        override fun onRemoved(index: Int) {
            AnalyticsTracker.logEvent("DeleteSavedPie")
            GlobalScope.launch(Dispatchers.Main.immediate) {
                reloadPies()
            }
        }
    }

    init {
        // The list is loaded before the observer is registered, so the presenter holds data even
        // before any change is reported.
        pies.addAll(pieManager.getAll())
        pieManager.addObserver(pieManagerObserver)
    }

    override fun detach() {
        view = null
        pieManager.removeObserver(pieManagerObserver)
    }

    override fun deleteSelected() {
        for (pie in selectedPies) {
            pieManager.remove(pie)
        }
        clearSelection()
    }

    override fun startSelection() {
        if (!isSelecting()) {
            setSelectionMode(true)
            view?.onSelectionModeChanged(true)
        }
    }

    override fun clearSelection() {
        // Does nothing outside selection mode. Otherwise the view is told to clear its selection
        // before it is told that the mode has ended.
        if (!isSelecting()) {
            return
        }
        selectedPies.clear()
        view?.onSelectionCleared()
        setSelectionMode(false)
        view?.onSelectionModeChanged(false)
    }

    private var selectionMode = false

    override fun isSelecting(): Boolean {
        return selectionMode
    }

    /**
     * Removing the last selected pie does not end selection mode. The index passed on is -1 if the
     * pie is no longer in the list.
     */
    override fun toggleSelection(pie: LocalPie) {
        if (selectedPies.contains(pie)) {
            selectedPies.remove(pie)
        } else {
            selectedPies.add(pie)
            startSelection() // Does nothing if already selecting
        }
        view?.showPies(pies, selectedPies)
        view?.onPieChanged(pie, pies.indexOf(pie), selectedPies.contains(pie))
        view?.onSelectedCountChanged(selectedPies.size)
    }

    /**
     * A null view only clears the reference; the pie-manager observer stays registered until
     * detach is called.
     */
    override fun setListView(view: PieListView?) {
        this.view = view
        view ?: return
        view.showPies(pies, selectedPies)
        updateViewState()
        view.onSelectionModeChanged(isSelecting())
        view.onSelectedCountChanged(selectedPies.size)
    }

    fun setSelectionMode(enabled: Boolean) {
        selectionMode = enabled
    }

    fun reloadPies() {
        pies.clear()
        pies.addAll(pieManager.getAll())
        updateViewState()
        view?.showPies(pies, selectedPies)
    }

    private fun updateViewState() {
        val piesEmpty = pies.isEmpty()
        if (piesEmpty) {
            view?.showEmptyList()
        } else {
            view?.showPieList()
        }
        // The select action is enabled only while there is at least one pie.
        view?.onSelectEnabledChanged(!piesEmpty)
    }
}

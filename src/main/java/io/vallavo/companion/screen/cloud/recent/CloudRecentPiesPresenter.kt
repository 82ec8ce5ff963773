/*
 * Keeps an in-memory list of selectable recent pies that mirrors the recent-pie repository, and
 * pushes list changes to an attached view. Repository callbacks, searches, long presses and
 * deletions each rewrite the shared pies list first and then notify the view. View updates run on
 * the main dispatcher through the lifecycle scope passed to attachView. detachView clears the view
 * and scope, so later changes only touch the list. dispose must be called to unregister the
 * repository listener added at construction.
 */
package io.vallavo.companion.screen.cloud.recent

import androidx.lifecycle.LifecycleCoroutineScope
import app.cloud.pie.RecentPie
import app.library.RecentPies
import io.vallavo.companion.app.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CloudRecentPiesPresenter(recentCloudPieRepo: RecentPies) : RecentPiesPresenter {

    private var view: RecentPiesView? = null

    private var coroutineScope: CoroutineScope? = null

    private val recentCloudPieRepo: RecentPies = recentCloudPieRepo

    private val cloudPieRepo = AppContainer.getInstance().cloudPieRepo

    private val pies: MutableList<SelectableRecentCloudPie> = mutableListOf()

    private var selectModeEnabled: Boolean = false

    private val listener: RecentPies.RecentPiesListener =
        object : RecentPies.RecentPiesListener {
            override fun onRecentChanged() {
                // With no scope attached, the list is still reloaded but no view is notified;
                // launch returns a job, so the elvis branch runs only when the scope is null.
                coroutineScope?.launch(Dispatchers.Main.immediate) {
                    loadPies()
                    view?.onDataSetChanged()
                    updateEmptyState()
                } ?: loadPies()
            }

            override fun onRecentItemMoved(
                fromPosition: Int,
                toPosition: Int,
                item: RecentPie
            ) {
                pies.removeAt(fromPosition)
                // Moves the entry to mirror the repository; the re-created wrapper starts
                // unselected and outside select mode.
                pies.add(toPosition, createSelectable(item))
                coroutineScope?.launch(Dispatchers.Main.immediate) {
                    view?.onItemRangeChanged(toPosition, fromPosition - toPosition + 1)
                }
            }
        }

    init {
        loadPies()

        recentCloudPieRepo.addListener(listener)
    }

    private fun createSelectable(recentCloudPie: RecentPie): SelectableRecentCloudPie =
        SelectableRecentCloudPie(recentCloudPie)

    private fun createSelectableWithMode(recentCloudPie: RecentPie, selectModeEnabled: Boolean): SelectableRecentCloudPie =
        SelectableRecentCloudPie(recentCloudPie).apply {
            this.selectModeEnabled = selectModeEnabled
        }

    /**
     * Reports the first item's flag as the list's select mode, then the selected count; an empty
     * list sends neither.
     */
    private fun updateSelectAll() {
        if (pies.isNotEmpty()) {
            view?.onSelectionModeChanged(pies[0].selectModeEnabled)
            updateSelectedCount()
        }
    }

    private fun applySelectMode() {
        val selectables: List<SelectableRecentCloudPie> =
            recentCloudPieRepo.recent.filterNotNull().map {
                createSelectableWithMode(it, selectModeEnabled)
            }
        pies.clear()
        pies.addAll(selectables)
    }

    /**
     * Rebuilds the list from the repository with default flags, so select mode and selections are
     * cleared, unlike applySelectMode, which keeps the current mode.
     */
    private fun loadPies() {
        pies.clear()
        val pies: List<SelectableRecentCloudPie> =
            recentCloudPieRepo.recent.filterNotNull().map(::createSelectable)
        this.pies.addAll(pies)
    }

    private fun filterPies(keyword: String) {
        val libraryPieIds: List<String> =
            cloudPieRepo.findPiesByQuery(keyword).map { it.id }

        // Keeps the repository's recent order and drops pies missing from the query result, for
        // example recent [a,b,c] with matches [c,a] gives [a,c].
        val userRecentPies: List<RecentPie> =
            recentCloudPieRepo.recent.filterNotNull().filter { it.id in libraryPieIds }

        val pies: List<SelectableRecentCloudPie> =
            userRecentPies.map { createSelectableWithMode(it, selectModeEnabled) }

        this.pies.clear()
        this.pies.addAll(pies)
    }

    private fun updateEmptyState() {
        if (pies.isEmpty()) {
            view?.showEmptyState()
        } else {
            view?.showPieList()
        }
        view?.onSelectEnabledChanged(pies.isNotEmpty())
    }

    private fun updateSelectedCount() {
        view?.onSelectedCountChanged(pies.count { it.selected })
    }

    override fun detachView() {
        this.view = null
        this.coroutineScope = null
    }

    override fun deleteSelected() {
        val itemsToBeRemoved = pies.filter { it.selected }
        itemsToBeRemoved.forEach {
            // The index is looked up again for each item because every removal shifts the
            // positions of later items.
            val position = pies.indexOf(it)
            pies.removeAt(position)
            view?.onItemRemoved(position)
            recentCloudPieRepo.remove(it.recentCloudPie.id)
        }
        updateEmptyState()
    }

    override fun setPieSelected(position: Int, selected: Boolean) {
        pies[position].selected = selected
        view?.onItemChanged(position)
        updateSelectedCount()
    }

    override fun onPieLongPress(position: Int) {
        // Toggles relative to the pressed item: outside select mode a long press turns the mode on
        // and selects that item, and inside it turns the mode off and deselects it.
        val selected = !pies[position].selectModeEnabled
        view?.onSelectionModeChanged(selected)
        setSelectionMode(selected)
        setPieSelected(position, selected)
    }

    override fun setSelectionMode(selectMode: Boolean) {
        pies.forEach {
            it.selectModeEnabled = selectMode
            // Leaving select mode clears all selections; entering it keeps them.
            if (!selectMode) it.selected = selectMode
        }
        selectModeEnabled = selectMode
        view?.onDataSetChanged()
    }

    override fun search(keyword: String) {
        // An empty keyword restores the full list and keeps the current select mode.
        if (keyword.isEmpty()) {
            applySelectMode()
        } else {
            filterPies(keyword)
        }
        updateSelectedCount()
        view?.onDataSetChanged()
        updateEmptyState()
    }

    override fun attachView(view: RecentPiesView, coroutineScope: LifecycleCoroutineScope) {
        this.view = view
        this.coroutineScope = coroutineScope

        coroutineScope.launch(Dispatchers.Main.immediate) {
            view.showPies(pies)
            updateSelectAll()
            updateEmptyState()
        }
    }

    fun dispose() {
        recentCloudPieRepo.removeListener(listener)
    }
 }

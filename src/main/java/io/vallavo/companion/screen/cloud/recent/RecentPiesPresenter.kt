/*
 * Operations the fragment drives on the presenter: attach and detach around each view, search,
 * deletion, and selection by adapter position.
 */
package io.vallavo.companion.screen.cloud.recent

import androidx.lifecycle.LifecycleCoroutineScope

interface RecentPiesPresenter {
    fun attachView(view: RecentPiesView, lifecycleScope: LifecycleCoroutineScope)
    fun detachView()

    fun deleteSelected()

    fun search(keyword: String)

    fun setSelectionMode(selectMode: Boolean)
    fun setPieSelected(position: Int, selected: Boolean)
    fun onPieLongPress(position: Int)
}

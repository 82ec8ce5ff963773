/*
 * Pages data into a RecyclerView as the user scrolls. A scroll listener calls loadData near the
 * end of the list, which fetches the next page off the main thread, appends it to pages and calls
 * the subclass callbacks. The loading flag holds back overlapping loads, and generation lets
 * reload discard the results of fetches that started before it.
 */
package app.widget.common

import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

abstract class InfiniteScrollLoader<T>(private val layoutManager : LinearLayoutManager, recyclerView: RecyclerView) {

    protected abstract fun fetchPage(offset: Int): PagedList<T>
    protected abstract fun onDataLoaded()
    protected abstract fun onLoadFailed()

    private var loading = false
    @Volatile private var generation = 0
    val pages = PagedList<T>()

    init {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (!pages.hasMore) return
                // Skip while a load is already in progress
                if (loading) return

                // preload data when there's 15 items left, starting at 0
                if (layoutManager.findLastVisibleItemPosition() + 15 > layoutManager.itemCount) {
                    Log.d(TAG, "Loading more items")
                    // With 40 items, a last visible position of 26 gives 41 > 40 and loads, while
                    // 25 does not.
                    loadData()
                }
            }
        })
    }

    /**
     * Loads data asynchronously, adds items to internal buffer and invokes callbacks on
     * the background coroutine
     */
    fun loadData() {
        loading = true
        val gen = generation

        GlobalScope.launch {
            try {
                // The offset is the number of items already buffered, so each page continues where
                // the previous one ended.
                val page = fetchPage(pages.size())
                // A reload since this fetch began makes the page stale, so it is dropped and the
                // loading flag is left to the newer load.
                if (gen != generation) return@launch
                pages.appendFrom(page)
                onDataLoaded()
            } catch (e: Throwable) {
                Log.e(TAG, "Failed to load data", e)
                if (gen == generation) onLoadFailed()
            }

            if (gen == generation) loading = false
        }
    }

    fun reload() {
        generation++
        pages.clear()
        loadData()
    }

    companion object {
        private const val TAG = "f"
    }
}

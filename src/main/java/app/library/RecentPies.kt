/*
 * Keeps a newest-first list of recently opened pies, loaded lazily from the RevisionStore the
 * first time recent is read. recordOpened always writes the access time to the store, and once the
 * list is loaded it also moves that pie to the front and reports the move. Logging out clears the
 * in-memory list and resets the loaded flag, so the next read reloads from the store. Full reloads
 * and clear send onRecentChanged to listeners.
 */
package app.library

import android.util.Log
import app.cloud.CloudApiClient
import app.cloud.pie.CloudPie
import app.cloud.pie.RecentPie
import app.data.recent.RevisionStore
import java.util.Date

class RecentPies(private val dao: RevisionStore, apiClient: CloudApiClient) {
    interface RecentPiesListener {
        fun onRecentItemMoved(fromIndex: Int, toIndex: Int, pie: RecentPie)

        fun onRecentChanged()
    }

    private val listeners: MutableSet<RecentPiesListener> = LinkedHashSet()
    private var recentList: MutableList<RecentPie> = mutableListOf()
    /**
     * While false, recordOpened only writes to the store and leaves the list alone.
     */
    private var loaded = false

    init {
        // On logout only memory is cleared; the stored revisions stay, and the next read of recent
        // loads them again.
        apiClient.addListener(object : CloudApiClient.NoOpClientListener() {
            override fun onLoggedOut() {
                Log.i(TAG, "Clearing recent pie cache")
                recentList.clear()
                loaded = false
            }
        })
    }

    /**
     * Copies the store results into a new ArrayList so the list can be changed in place later;
     * sorting is skipped for zero or one item.
     */
    private fun reloadFromDb() {
        val iterableResult = dao.allRevisions
        val recent = ArrayList<RecentPie>()
        recent += iterableResult
        if (recent.size > 1) {
            recent.sortWith(RecentPiesComparator())
        }
        recentList = recent
        for (listener in listeners) {
            listener.onRecentChanged()
        }
    }

    fun addListener(listener: RecentPiesListener) {
        listeners.add(listener)
    }

    /**
     * The flag is set before reloading, and the internal mutable list itself is returned.
     */
    val recent: List<RecentPie?>
        get() {
            if (!loaded) {
                Log.i(TAG, "Loading recent pies from DB")
                loaded = true
                reloadFromDb()
            }
            return recentList
        }

    /**
     * The same timestamp goes to the store and to the in-memory entry, so both agree on the open
     * date.
     */
    fun recordOpened(pie: CloudPie) {
        val timestamp = Date()
        dao.setLastAccess(pie.id, timestamp)
        if (loaded) {
            // For a pie not in the list, currentIndex stays -1 and is passed on as fromIndex: a
            // new pie reports (-1, 0), and one at index 3 reports (3, 0).
            val currentIndex = recentList.indexOfFirst { it.id == pie.id }
            if (currentIndex >= 0) {
                recentList.removeAt(currentIndex)
            }
            val recentPie = RecentPie(pie.id, timestamp)
            recentList.add(0, recentPie)
            for (listener in listeners) {
                listener.onRecentItemMoved(currentIndex, 0, recentPie)
            }
        }
    }

    /**
     * Listeners are notified before the store is cleared; loaded stays as it was, so a loaded list
     * simply stays empty.
     */
    fun clear() {
        recentList = mutableListOf()
        for (listener in listeners) {
            listener.onRecentChanged()
        }
        dao.clearAll()
    }

    /**
     * Sends no listener callback and works whether or not the list is loaded.
     */
    fun remove(id: String) {
        val currentIndex = recentList.indexOfFirst { it.id == id }
        if (currentIndex >= 0) {
            recentList.removeAt(currentIndex)
        }
        dao.removeRevisionsOf(id)
    }

    fun removeListener(listener: RecentPiesListener) {
        listeners.remove(listener)
    }

    // Newest open date first.
    private class RecentPiesComparator : Comparator<RecentPie> {
        /**
         * Swapping the arguments reverses the natural date order, giving descending order.
         */
        override fun compare(o1: RecentPie, o2: RecentPie): Int {
            return compareValues(o2.openDate, o1.openDate)
        }
    }

    companion object {
        private val TAG: String = RecentPies::class.java.simpleName
    }

}

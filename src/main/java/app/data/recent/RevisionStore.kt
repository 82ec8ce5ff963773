package app.data.recent

import app.cloud.pie.RecentPie
import java.util.Date

/**
 * Revision records per pie: removeRevisionsOf clears one pie, clearAll clears every pie.
 */
interface RevisionStore {

    val allRevisions: List<RecentPie>

    fun setLastAccess(pieId: String, date: Date)

    fun removeRevisionsOf(pieId: String)

    fun clearAll()
}

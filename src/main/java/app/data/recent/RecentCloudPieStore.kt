/*
 * Records when each cloud pie was last opened, in the RecentCloudPie SQLite table, storing
 * openDate as epoch milliseconds. Writes and deletes by id go through the database or the private
 * table helper. Reads go through a DatabaseTable subclass that maps each row to a RecentPie.
 * allRevisions lists the most recently opened pies first.
 */
package app.data.recent

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.cloud.pie.RecentPie
import java.util.Date

class RecentCloudPieStore(private val db: SQLiteDatabase) : RevisionStore {
    private val table = RecentCloudPieTable(db, COLUMNS)

    override fun removeRevisionsOf(id: String) {
        table.delete("id=?", arrayOf(id))
    }

    override fun setLastAccess(id: String, openDate: Date) {
        val cv = ContentValues()
        cv.put("id", id)
        cv.put("openDate", openDate.time)
        // SQLite REPLACE deletes a row that clashes on a unique key before inserting. An existing
        // row is updated only where the table's schema makes id unique.
        db.replace("RecentCloudPie", null, cv)
    }

    override val allRevisions: List<RecentPie>
        get() = table.query(null, arrayOf(), "openDate DESC")

    override fun clearAll() {
        // The condition 1=1 matches every row, so all history is deleted.
        table.delete("1=1", arrayOf())
    }

    private class RecentCloudPieTable(database: SQLiteDatabase, columns: List<String>) :
        DatabaseTable<RecentPie>(database, "RecentCloudPie", columns) {
        override fun readRow(cursor: Cursor): RecentPie {
            // A row with a null id or openDate throws here instead of giving a partial RecentPie.
            val id = getString(cursor, "id")!!
            val openDate = getDate(cursor, "openDate")!!
            return RecentPie(id, openDate)
        }

        override fun toValues(entity: RecentPie, includeId: Boolean): ContentValues {
            val cv = ContentValues()
            // With includeId false, only openDate is put, so the values can't change the id
            // column.
            if (includeId) {
                cv.put("id", entity.id)
            }
            cv.put("openDate", entity.openDate.time)
            return cv
        }

        /**
         * Bound to the ? in keyClause, so key lookups select the row whose id matches the entity.
         */
        override fun keyArgs(entity: RecentPie): Array<String> {
            return arrayOf(entity.id)
        }

        override fun keyClause(): String {
            return "id=?"
        }

    }

    companion object {
        private val COLUMNS = listOf("id", "openDate")
    }
}

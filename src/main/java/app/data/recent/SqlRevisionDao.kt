/*
 * Implements RevisionDao on CloudPieRevision rows, keyed by pieId plus revisionNo. Row mapping
 * lives in the nested RevisionTable. The cache-size total and the least-recently-used list join
 * CloudPie, so they count only cached revisions (hasCache = 1) of pies with offlineAccess = 0.
 * lastAccessDate is stored as epoch milliseconds, so ascending order puts the oldest first.
 */
package app.data.recent

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.cloud.pie.CloudPieRevision

class SqlRevisionDao(private val database: SQLiteDatabase) : RevisionDao {

    private val tableName = "CloudPieRevision"
    private val columns = listOf("pieId", "revisionNo", "hasCache", "size", "offlineResources", "lastAccessDate")
    private val table = RevisionTable(database, tableName, columns)

    override fun getRevisionsForPie(pieId: String): List<CloudPieRevision> {
        // Returns the pie's revisions ordered by revisionNo, ascending.
        return table.query("pieId=?", arrayOf(pieId), "revisionNo")
    }

    override fun insertRevision(revision: CloudPieRevision) {
        table.insert(revision)
    }

    override fun updateRevision(revision: CloudPieRevision) {
        table.update(revision)
    }

    override fun getTotalCachedSize(): Long {
        // Example: cached revisions of size 100 and 50 under a pie without offline access, plus 70
        // under an offline pie, give a total of 150.
        database.rawQuery("""            SELECT sum(R.size) 
            FROM CloudPieRevision R, CloudPie P 
            WHERE R.pieId = P.id
            AND   R.hasCache = 1
            AND   P.offlineAccess = 0""", arrayOf()).use {
            it.moveToNext()
            return it.getLong(0)
        }
    }

    override fun findLeastRecentlyUsed(resultsLimit: Int): List<CloudPieRevision> {
        // R.* returns the table's columns in table order, but readRow reads each column at its
        // position in the columns list, so both orders must match. resultsLimit is an Int, so only
        // a number is put into the LIMIT.
        return table.rawQuery("""
            SELECT R.*
            FROM CloudPieRevision R, CloudPie P
            WHERE R.pieId = P.id
            AND   R.hasCache = 1
            AND   P.offlineAccess = 0
            ORDER BY R.lastAccessDate ASC
            LIMIT $resultsLimit
        """.trimIndent(), arrayOf())
    }

    /**
     * Sets the flag on every revision of the pie in a single statement, without going through
     * RevisionTable's key.
     */
    override fun setOfflineResources(pieId: String, offlineResources: Boolean) {
        val values = ContentValues()
        values.put("offlineResources", if (offlineResources) 1 else 0)
        database.update(tableName, values, "pieId=?", arrayOf(pieId))
    }

    override fun getRevision(pieId: String, revisionNo: Int): CloudPieRevision? {
        // Arguments are strings, so revisionNo is passed through toString, as keyArgs also does.
        return table.queryOne("pieId=? AND revisionNo=?", arrayOf(pieId, revisionNo.toString()))
    }

    private class RevisionTable(database: SQLiteDatabase, tableName: String, columns: List<String>) : DatabaseTable<CloudPieRevision>(database, tableName, columns) {

        override fun readRow(cursor: Cursor): CloudPieRevision {
            return CloudPieRevision(
                pieId = getString(cursor, "pieId")!!,
                revisionNo = getInt(cursor, "revisionNo")!!,
                hasCache = getBoolean(cursor, "hasCache")!!,
                size = getInt(cursor, "size")!!,
                offlineResources = getBoolean(cursor, "offlineResources")!!,
                lastAccessDate = getDate(cursor, "lastAccessDate")!!,
            )
        }

        override fun toValues(entity: CloudPieRevision, includeId: Boolean): ContentValues {
            val values = ContentValues()
            // Both key columns are written only on insert; update leaves them alone and finds the
            // row through keyClause.
            if (includeId) {
                values.put("pieId", entity.pieId)
                values.put("revisionNo", entity.revisionNo)
            }
            values.put("hasCache", if (entity.hasCache) 1 else 0)
            values.put("size", entity.size)
            values.put("offlineResources", if (entity.offlineResources) 1 else 0)
            // Stores the date as milliseconds, which getDate turns back into a Date.
            values.put("lastAccessDate", entity.lastAccessDate.time)
            return values
        }

        override fun keyClause() = "pieId=? AND revisionNo=?"

        override fun keyArgs(entity: CloudPieRevision) = arrayOf(entity.pieId, entity.revisionNo.toString())
    }
}

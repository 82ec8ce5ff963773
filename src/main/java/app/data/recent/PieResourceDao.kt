/*
 * Tracks cached resources in the PieResource table by id, size and last access time, and picks
 * which ones may be evicted. Single-row reads and writes go through the nested PieResourceTable,
 * built on DatabaseTable. The size total and the eviction scan use raw SQL that skips any resource
 * linked in OfflinePieResource to a CloudPie with offlineAccess = 1. recordAccess creates or
 * refreshes a row, while touch only changes the timestamp of a row that already exists.
 */
package app.data.recent

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.cloud.pie.PieResource

class PieResourceDao(private val database: SQLiteDatabase) {

    companion object {

        /**
         * DatabaseTable maps each name to its position in this list, and readRow reads columns by
         * that position.
         */
        private val columns = listOf("id", "size", "lastAccessTime")
    }

    private val table = PieResourceTable(database, columns)

    fun recordAccess(resourceId: String, size: Int) {
        // Looks the row up by id. A missing row is inserted together with its key; an existing one
        // is rewritten by key with the new size and the current time in milliseconds.
        val resource = table.queryOne("id=?", arrayOf(resourceId))
        if (resource == null) {
            table.insert(PieResource(resourceId, size, System.currentTimeMillis()))
        } else {
            table.update(resource.copy(size=size, lastAccessTime = System.currentTimeMillis()))
        }
    }

    fun removeResource(resourceId: String) {
        table.delete("id=?", arrayOf(resourceId))
    }

    /**
     * Get the sum of sizes for the stored resources.  The size only takes into consideration resources
     * not selected for offline access
     */
    fun getTotalSize(): Long {
        // The LEFT JOIN with IS NULL keeps only resources that have no link to an offline pie.
        // Example: A (size 10) is linked to an offline pie and B (size 5) has no link, so the sum
        // is 5.
        database.rawQuery("""        SELECT sum(R.size)
        FROM PieResource R
        LEFT JOIN (
            SELECT OCR.resourceId
            FROM OfflinePieResource OCR, CloudPie P
            WHERE OCR.pieId = P.id
            AND   P.offlineAccess = 1
            GROUP BY OCR.resourceId
        ) OCR ON OCR.resourceId = R.id
        WHERE OCR.resourceId IS NULL""", arrayOf()).use {
            it.moveToNext()
            return it.getLong(0)
        }
    }

    /**
     * Calls [action] for each resource not selected for offline access, least recently accessed
     * first, until [action] returns false.
     */
    fun forEachEvictable(action: (id: String, size: Int) -> Boolean) {
        // Applies the same exclusion as getTotalSize; ascending lastAccessTime puts the least
        // recently accessed resource first.
        val query = """        SELECT R.id, R.size
        FROM PieResource R
        LEFT JOIN (
            SELECT OCR.resourceId
            FROM OfflinePieResource OCR, CloudPie P
            WHERE OCR.pieId = P.id
            AND   P.offlineAccess = 1
            GROUP BY OCR.resourceId
        ) OCR ON OCR.resourceId = R.id
        WHERE OCR.resourceId IS NULL
        ORDER BY R.lastAccessTime ASC"""
        val cursor = database.rawQuery(query, arrayOf())
        while (cursor.moveToNext()) {
            val id = cursor.getString(0)
            val size = cursor.getInt(1)
            val doContinue = action(id, size)
            // A false return from action ends the loop, and the cursor is still closed below.
            if (!doContinue) {
                break
            }
        }
        cursor.close()
    }

    fun touch(resourceId: String) {
        // The time is bound as a string argument. An id with no row updates nothing; it does not
        // insert one.
        database.execSQL("UPDATE PieResource SET lastAccessTime=? WHERE id=?", arrayOf(System.currentTimeMillis().toString(), resourceId))

    }

    /**
     * The key is id alone, so update rewrites only size and lastAccessTime.
     */
    private class PieResourceTable(database: SQLiteDatabase, columns: List<String>) : DatabaseTable<PieResource>(database, "PieResource", columns) {

        override fun readRow(cursor: Cursor): PieResource {
            return PieResource(
                id = getString(cursor, "id")!!,
                size = getInt(cursor, "size")!!,
                lastAccessTime = getLong(cursor, "lastAccessTime")!!
            )
        }

        override fun toValues(entity: PieResource, includeKey: Boolean): ContentValues {
            val values = ContentValues()
            // Insert writes id; update leaves it out because keyClause already locates the row.
            if (includeKey) {
                values.put("id", entity.id)
            }
            values.put("size", entity.size)
            values.put("lastAccessTime", entity.lastAccessTime)
            return values
        }

        override fun keyClause() = "id=?"

        override fun keyArgs(entity: PieResource) = arrayOf(entity.id)
    }
}

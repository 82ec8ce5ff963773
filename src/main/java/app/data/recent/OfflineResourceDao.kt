/*
 * Maintains pie-to-resource links in the OfflinePieResource table: one call adds a (pieId,
 * resourceId) pair with REPLACE, another drops every link of a pie.
 */
package app.data.recent

import android.database.sqlite.SQLiteDatabase

class OfflineResourceDao(private val database: SQLiteDatabase) {

    private val tableName = "OfflinePieResource"

    fun addResource(pieId: String, resourceId: String) {
        database.execSQL("""
            REPLACE INTO $tableName
            (pieId, resourceId) values (?, ?)
        """, arrayOf(pieId, resourceId))
    }


    fun removeResources(pieId: String) {
        database.delete(tableName, "pieId=?", arrayOf(pieId))
    }
}

/*
 * Implements PieDao on the CloudPie table through the nested PieTable, which maps each CloudPie
 * field to a column and back. Lookups by local id use the key column. findPie and deletePie
 * address a pie by serverAddress plus orgPieId, with a separate IS NULL form for a null address.
 * Booleans are stored as 1 or 0 and turned back into Boolean by getBoolean.
 */
package app.data.recent

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.cloud.pie.CloudPie

class SqlPieDao(private val database: SQLiteDatabase) : PieDao {

    private val tableName = "CloudPie"
    /**
     * query builds its SELECT list from these names, and readRow resolves each column by its
     * position here, so every name must be an actual column of CloudPie.
     */
    private val columns = listOf("id", "serverAddress", "orgPieId", "lastRevisionNo", "name", "shareable", "accessedByPublicSharing", "updateLastRevision",
                                 "creatorId", "creatorFirstName","creatorLastName", "creatorUsername", "personalSpace", "projectId", "projectName", "offlineAccess", "passwordRequired")
    private val table = PieTable(database, tableName, columns)

    override fun insertPie(pie: CloudPie) {
        table.insert(pie)
    }

    override fun searchPies(keyword: String): List<CloudPie> {
        // queryWhere appends the text as given, so the leading space and WHERE are required. The
        // keyword is wrapped in % for a substring match, so "ap" finds "Map"; any % or _ typed in
        // the keyword act as wildcards.
        return table.queryWhere(" WHERE name LIKE ?", arrayOf("%$keyword%"))
    }

    override fun getOfflinePies(): List<CloudPie> {
        // No ORDER BY is given, so the rows come back in whatever order SQLite returns them.
        return table.query("offlineAccess = 1", arrayOf(), null)
    }

    override fun getPie(id: String): CloudPie? {
        return table.queryOne("id=?", arrayOf(id))
    }

    override fun updatePie(pie: CloudPie) {
        table.update(pie)
    }

    override fun findPie(serverAddress: String?, orgPieId: String): CloudPie? {
        return if (serverAddress == null) {
            // In SQL, serverAddress=? never matches when the value is null, so a null address
            // needs the is null form.
            table.queryOne("serverAddress is null and orgPieId=?", arrayOf(orgPieId))
        } else {
            table.queryOne("serverAddress=? and orgPieId=?", arrayOf(serverAddress, orgPieId))
        }
    }

    override fun searchOfflinePies(keyword: String): List<CloudPie> {
        return table.queryWhere(" WHERE name LIKE ? AND offlineAccess = 1", arrayOf("%$keyword%"))
    }

    override fun deletePie(serverAddress: String?, orgPieId: String) {
        if (serverAddress == null) {
            // The same null split as findPie applies here, so a pie stored without an address can
            // still be deleted.
            table.delete("serverAddress is null and orgPieId=?", arrayOf(orgPieId))
        } else {
            table.delete("serverAddress=? and orgPieId=?", arrayOf(serverAddress, orgPieId))
        }
    }

    override fun deleteNonShareablePies() {
        // Matches rows whose shareable flag was written as 0 by toValues.
        table.delete("shareable = 0", arrayOf())
    }


    private class PieTable(database: SQLiteDatabase, tableName: String, columns: List<String>) : DatabaseTable<CloudPie>(database, tableName, columns) {

        /**
         * Each !! throws if its column holds NULL. passwordRequired falls back to false instead,
         * so a row with a NULL there still loads. Creator names and project fields are read as
         * nullable.
         */
        override fun readRow(cursor: Cursor): CloudPie {
            return CloudPie(
                id = getString(cursor, "id")!!,
                orgPieId = getString(cursor, "orgPieId")!!,
                serverAddress = getString(cursor, "serverAddress")!!,
                lastRevisionNo = getInt(cursor, "lastRevisionNo")!!,
                name = getString(cursor, "name")!!,
                shareable = getBoolean(cursor, "shareable")!!,
                accessedByPublicSharing = getBoolean(cursor, "accessedByPublicSharing")!!,
                updateLastRevision = getBoolean(cursor, "updateLastRevision")!!,
                creatorId = getString(cursor, "creatorId")!!,
                creatorFirstName = getString(cursor, "creatorFirstName"),
                creatorLastName = getString(cursor, "creatorLastName"),
                creatorUsername = getString(cursor, "creatorUsername")!!,
                personalSpace = getBoolean(cursor, "personalSpace")!!,
                projectId = getString(cursor, "projectId"),
                projectName = getString(cursor, "projectName"),
                offlineAccess = getBoolean(cursor, "offlineAccess")!!,
                passwordRequired = getBoolean(cursor, "passwordRequired") ?: false,
            )
        }

        /**
         * Update passes includeId false, so id is never changed; every other field is written on
         * each insert and update.
         */
        override fun toValues(entity: CloudPie, includeId: Boolean): ContentValues {
            val values = ContentValues()
            if (includeId) {
                values.put("id", entity.id)
            }
            values.put("orgPieId", entity.orgPieId)
            values.put("serverAddress", entity.serverAddress)
            values.put("lastRevisionNo", entity.lastRevisionNo)
            values.put("name", entity.name)
            values.put("shareable", if (entity.shareable) 1 else 0)
            values.put("accessedByPublicSharing", if (entity.accessedByPublicSharing) 1 else 0)
            values.put("updateLastRevision", if (entity.updateLastRevision) 1 else 0)
            values.put("creatorId", entity.creatorId)
            values.put("creatorFirstName", entity.creatorFirstName)
            values.put("creatorLastName", entity.creatorLastName)
            values.put("creatorUsername", entity.creatorUsername)
            values.put("personalSpace", if (entity.personalSpace) 1 else 0)
            values.put("projectId", entity.projectId)
            values.put("projectName", entity.projectName)
            values.put("offlineAccess", if (entity.offlineAccess) 1 else 0)
            values.put("passwordRequired", if (entity.passwordRequired) 1 else 0)
            return values
        }

        override fun keyClause() = "id=?"

        override fun keyArgs(entity: CloudPie) = arrayOf(entity.id)
    }
}

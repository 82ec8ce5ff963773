/*
 * Owns the SQLite schema for cloud pies: one CloudPie row per server and original pie id, plus
 * tables for recent opens, cached revisions, stored resources and resources kept for offline use.
 * A new database is built at version 5 by onCreate. Older ones go through onUpgrade, whose steps
 * build on each other and, from version 3 or below, rebuild the tables from the old recent list.
 * onOpen turns on the foreign keys that the cascading deletes rely on.
 */
package app.pie

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.io.File
import java.util.UUID
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PieDatabaseHelper(
    private val context: Context
) :
    SQLiteOpenHelper(context, "VallaVo", null, 5) {

    companion object {
        private val TAG: String = PieDatabaseHelper::class.java.simpleName
    }

    /**
     * id is a locally generated key that the other tables reference, while the unique index allows
     * only one row for each server address and original pie id pair.
     */
    private fun createCloudPieTable(db: SQLiteDatabase) {
        // passwordRequired is already part of this definition, so a fresh or rebuilt table never
        // needs addPasswordRequiredColumn.
        val createTableQuery = """CREATE TABLE CloudPie (
    id TEXT PRIMARY KEY,
    serverAddress TEXT NOT NULL,
    orgPieId TEXT NOT NULL,
    lastRevisionNo INTEGER NOT NULL,
    name TEXT,
    shareable INTEGER NOT NULL,
    accessedByPublicSharing INTEGER NOT NULL,
    updateLastRevision INTEGER NOT NULL,
    creatorId TEXT,
    creatorFirstName TEXT,
    creatorLastName TEXT,
    creatorUsername TEXT NOT NULL,
    personalSpace INTEGER NOT NULL,
    projectId TEXT,
    projectName TEXT,
    offlineAccess INTEGER NOT NULL,
    passwordRequired INTEGER NOT NULL DEFAULT 0
);"""

        db.execSQL(createTableQuery)

        val indexQuery = "CREATE UNIQUE INDEX IDX_CloudPie_Address ON CloudPie (serverAddress, orgPieId)"
        db.execSQL(indexQuery)
    }

    /**
     * Only for databases at version 4, whose CloudPie table lacks this column; SQLite rejects
     * adding a column that already exists.
     */
    private fun addPasswordRequiredColumn(db: SQLiteDatabase) {
        val query = "ALTER TABLE CloudPie ADD COLUMN passwordRequired INTEGER NOT NULL DEFAULT 0;"
        db.execSQL(query)
    }

    /**
     * Each row shares its id with a CloudPie row and is removed with it through the cascade, which
     * SQLite enforces only while foreign keys are on.
     */
    private fun createRecentCloudPieTable(db: SQLiteDatabase) {
        val query = """CREATE TABLE RecentCloudPie (
    id TEXT PRIMARY KEY,
    openDate INTEGER,
    CONSTRAINT fk_id FOREIGN KEY (id) REFERENCES CloudPie (id) ON DELETE CASCADE
);"""

        db.execSQL(query)
    }

    private fun createCloudPieRevisionTable(db: SQLiteDatabase) {
        val query = """CREATE TABLE CloudPieRevision (
    pieId TEXT NOT NULL,
    revisionNo INTEGER NOT NULL,
    hasCache INTEGER NOT NULL,
    size INTEGER NOT NULL,
    offlineResources INTEGER NOT NULL,
    lastAccessDate INTEGER NOT NULL,
    PRIMARY KEY (pieId, revisionNo),
    CONSTRAINT fk_pieId FOREIGN KEY (pieId) REFERENCES CloudPie (id) ON DELETE CASCADE
);"""

        db.execSQL(query)
    }

    /**
     * Has no foreign key, so resource rows stay when pies are deleted.
     */
    private fun createPieResourceTable(db: SQLiteDatabase) {
        val query = """CREATE TABLE PieResource (
    id TEXT NOT NULL PRIMARY KEY,
    size INTEGER NOT NULL,
    lastAccessTime INTEGER NOT NULL
);"""

        db.execSQL(query)
    }

    private fun createOfflinePieResourceTable(db: SQLiteDatabase) {
        val query = """CREATE TABLE OfflinePieResource (
    pieId TEXT NOT NULL,
    resourceId TEXT NOT NULL,
    PRIMARY KEY (pieId, resourceId),
    CONSTRAINT fk_pieId FOREIGN KEY (pieId) REFERENCES CloudPie (id) ON DELETE CASCADE
);"""

        db.execSQL(query)
    }

    /**
     * The deletion runs in a coroutine, so onUpgrade returns without waiting for it, and a failure
     * is only logged and never fails the migration.
     */
    private fun deleteOldCacheDir() {
        val dir = File(File(context.cacheDir, "vallavo"), "resources")
        if(dir.exists()) {
            GlobalScope.launch {
                Log.i(TAG, "Deleting old resource cache dir")
                try {
                    dir.deleteRecursively()
                }
                catch (e: Throwable) {
                    Log.e(TAG, "Failed to delete old cache dir", e)
                }
            }
        }
    }

    override fun onOpen(db: SQLiteDatabase?) {
        super.onOpen(db)
        // SQLite leaves foreign key enforcement off for each connection by default. The framework
        // calls onOpen after onCreate and onUpgrade, so those steps run without it.
        db?.execSQL("PRAGMA foreign_keys = ON;")
    }

    override fun onCreate(db: SQLiteDatabase?) {
        if(db == null) {
            return
        }
        Log.i(TAG, "Creating tables")
        createCloudPieTable(db)
        createRecentCloudPieTable(db)
        createCloudPieRevisionTable(db)
        createPieResourceTable(db)
        createOfflinePieResourceTable(db)
    }

    /**
     * Steps run cumulatively from the stored version. For example, oldVersion 2 adds personalSpace
     * and then rebuilds, while oldVersion 4 only adds passwordRequired. The last check uses ==
     * rather than <= because the rebuild already creates that column.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if(db == null) {
            return
        }
        if(oldVersion <= 1) {
            Log.i(TAG, "Migrating from v1")
            // shareable and personalSpace are added to the old recent table so that
            // migrateRecentCloudPies can read them whatever the starting version.
            db.execSQL("ALTER TABLE RecentCloudPie ADD shareable INTEGER;")
        }
        if(oldVersion <= 2) {
            Log.i(TAG, "Migrating from v2")
            db.execSQL("ALTER TABLE RecentCloudPie ADD personalSpace INTEGER;")
        }
        if(oldVersion <= 3) {
            Log.i(TAG, "Migrating from v3")
            deleteOldCacheDir()
            // Renaming first frees the RecentCloudPie name for the new table; the old rows are
            // read from the renamed table and dropped only after copying.
            db.execSQL("ALTER TABLE RecentCloudPie RENAME TO RecentCloudPieOld")
            createCloudPieTable(db)
            createRecentCloudPieTable(db)
            createCloudPieRevisionTable(db)
            createPieResourceTable(db)
            createOfflinePieResourceTable(db)
            // Must run after the new tables exist; it inserts each CloudPie row before its
            // RecentCloudPie row, so the reference always has a target.
            migrateRecentCloudPies(db)
            db.execSQL("DROP TABLE RecentCloudPieOld")
        }
        if(oldVersion == 4) {
            Log.i(TAG, "Migrating from v4")
            addPasswordRequiredColumn(db)
        }
    }

    /**
     * Turns each distinct server and original pie id in the old recent list into one CloudPie row
     * with a fresh UUID and one RecentCloudPie row holding its open date. Copied pies start with
     * offline access off, updateLastRevision set and passwordRequired at its default of 0.
     */
    private fun migrateRecentCloudPies(db: SQLiteDatabase) {
        val cursor = db.rawQuery("SELECT * FROM RecentCloudPieOld", arrayOf())
        val migratedPieUrls = HashSet<String>()
        while(cursor.moveToNext()) {
            val orgPieId = cursor.getString(cursor.getColumnIndex("pieId"))
            var serverAddress = cursor.getString(cursor.getColumnIndex("serverAddress"))
            // Rows with no server get a fixed default address, which then also forms part of the
            // duplicate key.
            if(serverAddress == null) {
                serverAddress = "https://cloud.vendor.example"
            }
            val lastRevisionNo = cursor.getInt(cursor.getColumnIndex("lastRevisionNo"))
            val name = cursor.getString(cursor.getColumnIndex("name"))
            val shareable = cursor.getInt(cursor.getColumnIndex("shareable"))
            val creatorId = cursor.getString(cursor.getColumnIndex("creatorId"))
            val creatorFirstName = cursor.getString(cursor.getColumnIndex("creatorFirstName"))
            val creatorLastName = cursor.getString(cursor.getColumnIndex("creatorLastName"))
            val creatorUsername = cursor.getString(cursor.getColumnIndex("creatorUsername"))
            val personalSpace = cursor.getInt(cursor.getColumnIndex("personalSpace"))
            val projectId = cursor.getString(cursor.getColumnIndex("projectId"))
            val projectName = cursor.getString(cursor.getColumnIndex("projectName"))
            val openDate = cursor.getString(cursor.getColumnIndex("openDate"))
            // Used only as the duplicate key; the length prefix keeps two pairs from joining into
            // the same text.
            val pieUrl = "${serverAddress.length}:$serverAddress$orgPieId"
            // Rows of the same pie are migrated only once
            if(pieUrl in migratedPieUrls) {
                continue
            }
            var pieId = UUID.randomUUID().toString()
            // A pie counts as publicly shared only when it is shareable, outside a personal space
            // and has no project: shareable 1, personalSpace 0 and projectId null give 1, and any
            // project id gives 0.
            val accessedByPublicSharing = if(shareable == 1 && personalSpace == 0 && projectId == null) 1 else 0

            val insertPie = ContentValues()
            insertPie.put("id", pieId)
            insertPie.put("serverAddress", serverAddress)
            insertPie.put("orgPieId", orgPieId)
            insertPie.put("lastRevisionNo", lastRevisionNo)
            insertPie.put("name", name)
            insertPie.put("shareable", shareable)
            insertPie.put("accessedByPublicSharing", accessedByPublicSharing)
            insertPie.put("updateLastRevision", 1)
            insertPie.put("creatorId", creatorId)
            insertPie.put("creatorFirstName", creatorFirstName)
            insertPie.put("creatorLastName", creatorLastName)
            insertPie.put("creatorUsername", creatorUsername)
            insertPie.put("personalSpace", personalSpace)
            insertPie.put("projectId", projectId)
            insertPie.put("projectName", projectName)
            insertPie.put("offlineAccess", 0)
            db.insert("CloudPie", null, insertPie)

            val insertRecentPie = ContentValues()
            insertRecentPie.put("id", pieId)
            insertRecentPie.put("openDate", openDate)
            db.insert("RecentCloudPie", null, insertRecentPie)

            // Added only after both inserts, so a skipped row never changes the keys.
            migratedPieUrls.add(pieUrl)
        }
        cursor.close()
    }
}

package app.data.recent

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.util.Date

/**
 * Base class that handles mapping of entities to SQLite tables.
 *
 * @param database SQLite database.
 * @param tableName Name of table entities will be stored in.
 * @param colNames Names of columns in table.  One member should be designated as the key column,
 * and should be returned by the [keyClause] and [keyArgs] methods.
 *
 */
abstract class DatabaseTable<T>(
    private val database: SQLiteDatabase,
    private val tableName: String,
    colNames: List<String>) {

    private val columnList: String
    private val columnIndex = mutableMapOf<String, Int>()

    init {
        columnList = colNames.joinToString(separator=", ")
        // Maps each column name to its position. The getters read the cursor at that position, so
        // every query must select columns in colNames order, as query and queryWhere do through
        // columnList.
        for (i in colNames.indices) {
            columnIndex.put(colNames[i], i)
        }
    }

    /**
     * Deletes entities matching the given string `condition`
     *
     * @param condition Condition for matching entities to be deleted.  Should contain the SQL
     * placeholders ? for the given values in the [arguments] array in order
     * @param arguments Array of Strings that represent the textual value of the values that will be
     * substituted in the condition matcher.
     */
    fun delete(condition: String, arguments: Array<String>): Int {
        // Returns the number of rows deleted, 0 if none matched.
        return database.delete(tableName, condition, arguments)
    }

    protected fun getBoolean(cursor: Cursor, columnName: String): Boolean? {
        // Any non-zero integer reads as true, and NULL stays null.
        return getInt(cursor, columnName)?.let { it != 0 }
    }

    protected fun getDate(cursor: Cursor, columnName: String): Date? {
        return getLong(cursor, columnName)?.let { Date(it) }
    }

    protected fun getInt(cursor: Cursor, columnName: String): Int? {
        // Returns null both for a SQL NULL and for a column name not in colNames.
        return columnIndex[columnName]?.let { if(!cursor.isNull(it)) cursor.getInt(it) else null }
    }

    protected fun getLong(cursor: Cursor, columnName: String): Long? {
        return columnIndex[columnName]?.let { if(!cursor.isNull(it)) cursor.getLong(it) else null }
    }

    protected fun getString(cursor: Cursor, columnName: String): String? {
        return columnIndex[columnName]?.let { if(!cursor.isNull(it)) cursor.getString(it) else null }
    }

    fun insert(entity: T) {
        database.insert(tableName, null, toValues(entity, true))
    }

    /**
     * Query entities from the database, with the entity objects then constructed using [readRow],
     * and returned in a list
     *
     * @param selection Optional conditional predicate to select entities from the database.
     * Each member of [arguments] will be substituted in turn for the placeholders ? or ?1 ?2 ?3 etc.
     * @param arguments Values for placeholders in [selection].
     * @param orderBy  Specifies one or more columns to use to order the entities returned by the query.
     * @param limit Limits the number of entities returned by the query.
     * @return List of entities matching conditions in table
     */
    fun query(selection: String?, arguments: Array<String>, orderBy: String?, limit: Int? = null): List<T> {
        var querySql = "SELECT $columnList FROM $tableName"
        // An empty selection is treated like null, so no WHERE is added and every row is returned.
        if (selection != null && selection.isNotEmpty()) {
            querySql += " WHERE $selection"
        }
        if (orderBy != null && orderBy.isNotEmpty()) {
            querySql += " ORDER BY $orderBy"
        }
        // The limit caps the row count only. No offset is applied.
        if (limit != null) {
            querySql += " LIMIT $limit"
        }
        return rawQuery(querySql, arguments)
    }

    /**
     * Query entities from the database where condition matches predicate
     * @param condition Condition used for expected entities.  Should begin with "WHERE" if specified.
     * @param arguments Values for placeholders in [condition].
     */
    fun queryWhere(condition: String, arguments: Array<String> = arrayOf()): List<T> {
        var querySql = "SELECT $columnList FROM $tableName"
        if (condition.isNotEmpty()) {
            // The condition is appended with no separator, so it must begin with a space, e.g. "
            // WHERE name LIKE ?".
            querySql = querySql + condition
        }
        return rawQuery(querySql, arguments)
    }

    /**
     * Query a single entity from the database.  This method is suitable for queries on the key column
     * values where only a single entity is expected to match.  If multiple entities match the
     * query, then only the first returned by the database query is returned.
     *
     * @param selection Optional conditional predicate string to select entities from the database.
     * Each member of [arguments] will be substituted in turn for the placeholders ? or ?1 ?2 ?3 etc.
     * @param arguments Values for placeholders in [selection].
     * @param orderBy  Specifies one or more columns to use to order the entities returned by the query.
     */
    fun queryOne(selection: String?, arguments: Array<String>, orderBy: String? = null): T? {
        // fetches all matching rows through query() and keeps the first
        val entities = query(selection, arguments, orderBy)
        return if (entities.isNotEmpty()) entities[0] else null
    }

    fun rawQuery(sql: String, arguments: Array<String>): List<T> {
        val entities = mutableListOf<T>()
        // The arguments are bound to the ? placeholders in order.
        val cursor = database.rawQuery(sql, arguments)
        while (cursor.moveToNext()) {
            entities.add(readRow(cursor))
        }
        // Closed only after every row has been read into the list.
        cursor.close()
        return entities
    }

    /**
     * Replaces the row in the table with the same key as [entity] with the new data for [entity]
     *
     * @param entity Entity that can be uniquely identified by the key method for the table,
     * with the updated data that will be persisted to the database table.
     */
    fun update(entity: T) {
        // The key columns are left out of the values (includeKey false) and used only to find the
        // row. If no row has the key, no row changes and nothing is inserted.
        database.update(tableName, toValues(entity, false), keyClause(), keyArgs(entity))
    }

    /**
     * Read the values from the row pointed to by the given cursor, and extract them when
     * instantiating the entity.
     */
    protected abstract fun readRow(cursor: Cursor): T

    /**
     * Create a content values object that stores the entity object's column values,
     * to be inserted into the database.
     *
     * @param entity The entity object to write to the database.
     * @param includeKey Whether to include the key columns.  If false, only include columns that
     * will be updated when the row is updated.
     */
    protected abstract fun toValues(entity: T, includeKey: Boolean): ContentValues

    /**
     * The sql string that expresses the condition that is true for a single row in the table, based
     * on the key columns.  It should contain a ? placeholder for each key column
     * in order.  The values should be returned by the [keyArgs] method.
     */
    protected abstract fun keyClause(): String

    /**
     * Values of the key columns of [entity], in the order of the placeholders in [keyClause].
     */
    protected abstract fun keyArgs(entity: T): Array<String>

}

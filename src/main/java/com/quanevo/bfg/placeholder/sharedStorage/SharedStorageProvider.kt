/*
 * Exposes one SQLite table of string keys and values, each with a timestamp, through a
 * ContentProvider. The table path addresses the whole table, and the table path plus one segment
 * addresses the row whose _key is that segment. Insert works only on the table URI and replaces
 * any row with the same key. Query, update and delete narrow to one row when given a row URI. Each
 * operation takes the database from the helper made in onCreate and notifies observers of the URI
 * it touched.
 */
package com.quanevo.bfg.placeholder.sharedStorage

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.util.Log
import java.util.HashMap

class SharedStorageProvider : ContentProvider() {

    private val TAG = SharedStorageProvider::class.simpleName

    private var m_dbHelper: DBHelper? = null
    private var m_db: SQLiteDatabase? = null

    /**
     * The path shared_storage matches WHOLE_TABLE and shared_storage/<key> matches ROW_BY_KEY;
     * anything else gives NO_MATCH.
     */
    private val sUriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(AUTHORITY, m_dbName, requestType.WHOLE_TABLE)
        addURI(AUTHORITY, "$m_dbName/*", requestType.ROW_BY_KEY)
    }

    object dbFields {
        val _key = "_key"
        val _value = "_value"
        val _updated = "_updated"
    }

    object requestType {
        const val WHOLE_TABLE = 1
        const val ROW_BY_KEY = 2
    }

    override fun onCreate(): Boolean {

        Log.d(TAG, "onCreate")

        // The database is not opened here; the helper opens or creates it on the first
        // writableDatabase call made by a request.
        val context = context ?: return false
        m_dbHelper = DBHelper(context)
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {

        Log.d(TAG, "insert: " + uri.toString())

        // Row URIs are refused, since the key comes from values and not from the path.
        if (sUriMatcher.match(uri) != requestType.WHOLE_TABLE)
            throw IllegalArgumentException("Wrong URI: $uri")

        m_db = m_dbHelper?.writableDatabase
        // replace is INSERT OR REPLACE. A row with the same _key is deleted and re-inserted, so
        // _updated resets to current_timestamp unless values supply it. The throw happens when
        // the helper or database is null, or when replace fails and returns -1.
        m_db?.replace(m_dbName, null, values)?.takeIf { it != -1L } ?:
            throw IllegalArgumentException("Unable to insert into db: $uri")

        // The returned URI ends in the inserted row's _key, for example .../shared_storage/a, as
        // the row URIs that query, update and delete take.
        val resUri = CONTENT_URI.buildUpon().appendPath(values?.getAsString(dbFields._key)).build()
        context?.contentResolver?.notifyChange(resUri, null)
        return resUri
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor {

        Log.d(TAG, "query: " + uri.toString())

        val qb = SQLiteQueryBuilder()
        qb.tables = m_dbName
        // Maps each exposed column to itself; a null projection selects these three columns.
        qb.projectionMap = HashMap(
            mapOf(
                Pair(dbFields._key, dbFields._key),
                Pair(dbFields._value, dbFields._value),
                Pair(dbFields._updated, dbFields._updated)
            )
        )

        var concreteSelection : String? = null
        var concreteSelectionArgs : Array<String>? = null

        // Only the row-key case adds a filter. The caller's selection, selectionArgs and sortOrder
        // are not passed on, so the table URI and any unmatched URI return every row.
        when(sUriMatcher.match(uri)) {
            requestType.WHOLE_TABLE -> {
                Log.d(TAG, "WHOLE_TABLE")
            }
            requestType.ROW_BY_KEY -> {
                Log.d(TAG, "ROW_BY_KEY")
                val key = uri.lastPathSegment ?: ""
                concreteSelection = dbFields._key + " = ?"
                // The key is bound as an argument, so a key such as a'b needs no quoting.
                concreteSelectionArgs = Array<String>(1, {key})
            }
        }

        m_db = m_dbHelper?.writableDatabase
        val c = qb.query(
            m_db, projection, concreteSelection, concreteSelectionArgs,
            null, null, null
        )
        c.setNotificationUri(context?.contentResolver, uri)
        return c
    }

    override fun getType(uri: Uri): String? {

        Log.d(TAG, "getType: " + uri.toString())

        // For a row URI the result is vnd.android.shared_storage.item followed directly by
        // AUTHORITY and .shared_storage. The table URI gives the same string with .item turned
        // into .dir, and any other URI gives null.
        val contentType = "vnd.android.$m_dbName.item"
        val contentItemType = "$contentType$AUTHORITY.$m_dbName"
        return when (sUriMatcher.match(uri)) {
            requestType.WHOLE_TABLE -> {
                contentItemType.replace(".item", ".dir")
            }
            requestType.ROW_BY_KEY -> contentItemType
            else -> return null
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<String>?): Int {

        Log.d(TAG, "update: " + uri.toString())

        // On the table URI the caller's selection is used as given, so a null selection updates
        // every row.
        var concreteSelection = selection
        when(sUriMatcher.match(uri)) {
            requestType.WHOLE_TABLE -> {
                Log.d(TAG, "WHOLE_TABLE")
            }
            requestType.ROW_BY_KEY -> {
                Log.d(TAG, "ROW_BY_KEY")
                val key = uri.lastPathSegment
                Log.d(TAG, "key = $key")
                // key is quoted as an SQL string literal
                val quotedKey = DatabaseUtils.sqlEscapeString(key ?: "")
                // With selection "_value = ?" and key a, this gives "_value = ? AND _key = 'a'";
                // the caller's selectionArgs still fill the ? marks in selection.
                concreteSelection = when {
                    selection.isNullOrEmpty() ->
                        "${dbFields._key} = $quotedKey"
                    else -> "$selection AND ${dbFields._key} = $quotedKey"
                }
            }
            else -> {
                throw IllegalArgumentException("Wrong URI: $uri")
            }
        }

        m_db = m_dbHelper?.writableDatabase
        // A null helper or database yields 0 rows, and observers are notified even when nothing
        // changed.
        val count = m_db?.update(m_dbName, values, concreteSelection, selectionArgs) ?: 0
        context?.contentResolver?.notifyChange(uri, null)
        return count
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {

        Log.d(TAG, "delete: " + uri.toString())

        // As in update, a null selection on the table URI deletes every row, and a row URI appends
        // the quoted key with AND.
        var concreteSelection = selection
        when(sUriMatcher.match(uri)) {
            requestType.WHOLE_TABLE -> {
                Log.d(TAG, "WHOLE_TABLE")
            }
            requestType.ROW_BY_KEY -> {
                Log.d(TAG, "ROW_BY_KEY")
                val key = uri.lastPathSegment
                Log.d(TAG, "key = $key")
                // key is quoted as an SQL string literal
                val quotedKey = DatabaseUtils.sqlEscapeString(key ?: "")
                concreteSelection = when {
                    selection.isNullOrEmpty() ->
                        "${dbFields._key} = $quotedKey"
                    else -> "$selection AND ${dbFields._key} = $quotedKey"
                }
            }
            else -> {
                throw IllegalArgumentException("Wrong URI: $uri")
            }
        }

        m_db = m_dbHelper?.writableDatabase
        val count = m_db?.delete(m_dbName, concreteSelection, selectionArgs) ?: 0
        context?.contentResolver?.notifyChange(uri, null)
        return count
    }

    /**
     * onCreate runs only when the database file does not exist yet, and builds the table from
     * m_dbCreateQuery.
     */
    private class DBHelper(context: Context) : SQLiteOpenHelper(
        context, m_dbName, null, m_dbVersion) {

        override fun onCreate(db: SQLiteDatabase?) {
            db?.execSQL(m_dbCreateQuery)
        }

        override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {}
    }

    /**
     * These values are set when the class loads and are read by both the provider and DBHelper.
     * m_dbCreateQuery is built from m_dbName at that point, so the SQL and every request use the
     * same table name.
     */
    companion object staticFields {

        var m_dbName = "shared_storage"
            private set
        var m_dbVersion = 1
            private set
        /**
         * _key is the primary key, which is what lets replace in insert overwrite a row with the
         * same key; _updated defaults to the time of insert.
         */
        var m_dbCreateQuery =
            "CREATE TABLE IF NOT EXISTS `$m_dbName` (\n" +
            "  `${dbFields._key}` varchar(255) primary key,\n" +
            "  `${dbFields._value}` varchar(255),\n" +
            "  `${dbFields._updated}` timestamp default current_timestamp\n" +
            ");"
            private set

        val AUTHORITY = "com.quanevo.fg1.free2play." +
                SharedStorageProvider::class.simpleName

        fun fullContentPathFromAuthority(authority: String): String {
            return "content://$authority/$m_dbName"
        }
        val CONTENT_STR = fullContentPathFromAuthority(AUTHORITY)
        val CONTENT_URI: Uri = Uri.parse(CONTENT_STR)
    }
}

/*
 * Drives SharedStorageProvider through the app's ContentResolver. The provider holds a key/value
 * table at CONTENT_URI, and each row is addressed by appending its key to that URI. Inserting an
 * existing key replaces its value, and the MIME types follow a fixed dir/item pattern. An insert
 * with no key, or any call on an unknown path, must throw IllegalArgumentException.
 */
package com.quanevo.bfg.placeholder.sharedStorage

import android.content.ContentValues
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SharedStorageProviderTest {

    private val resolver = RuntimeEnvironment.getApplication().contentResolver
    private val table = SharedStorageProvider.CONTENT_URI
    private val rowA = Uri.withAppendedPath(table, "a")

    private fun value(v: String) = ContentValues().apply { put("_value", v) }

    private fun put(key: String, v: String) = resolver.insert(table, value(v).apply { put("_key", key) })!!

    /**
     * Reads the cursor into a map, with the key from column 0 and the value from column 1; use
     * closes the cursor afterwards.
     */
    private fun rows(uri: Uri): Map<String, String> =
        resolver.query(uri, arrayOf("_key", "_value"), null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) to c.getString(1) else null }.toMap()
        }

    @Test fun sharesKeyValuePairs() {
        put("a", "1")
        // A second insert for key a replaces its value instead of adding a row.
        put("a", "2")
        put("b", "3")
        assertEquals(mapOf("a" to "2", "b" to "3"), rows(table))
        assertEquals(mapOf("a" to "2"), rows(rowA))
        assertEquals(1, resolver.update(rowA, value("5"), null, null))
        // A row URI and a selection combine: row a now holds 5 after the update, so matching on
        // the old value 2 deletes nothing.
        assertEquals(0, resolver.delete(rowA, "_value = ?", arrayOf("2")))
        assertEquals(1, resolver.delete(table, "_key = ?", arrayOf("b")))
        assertEquals(mapOf("a" to "5"), rows(table))
        assertEquals("vnd.android.shared_storage.dir${SharedStorageProvider.AUTHORITY}.shared_storage", resolver.getType(table))
        assertEquals("vnd.android.shared_storage.item${SharedStorageProvider.AUTHORITY}.shared_storage", resolver.getType(rowA))
        // Builds the table URI from the authority string alone, without a resolver.
        assertEquals("content://other.app/shared_storage", SharedStorageProvider.fullContentPathFromAuthority("other.app"))
    }

    @Test fun insertGivesTheRowUri() {
        val uri = put("a", "1")
        // The returned URI is the table URI with the key appended, so it equals rowA.
        assertEquals(rowA, uri)
        assertEquals(mapOf("a" to "1"), rows(uri))
        assertThrows(IllegalArgumentException::class.java) { resolver.insert(table, ContentValues()) }
    }

    @Test fun wrongUriThrows() {
        val wrong = Uri.parse("content://${SharedStorageProvider.AUTHORITY}/other")
        assertThrows(IllegalArgumentException::class.java) { resolver.insert(wrong, value("1")) }
        assertThrows(IllegalArgumentException::class.java) { resolver.update(wrong, value("1"), null, null) }
        assertThrows(IllegalArgumentException::class.java) { resolver.delete(wrong, null, null) }
    }
}

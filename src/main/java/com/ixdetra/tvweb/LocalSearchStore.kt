/*
 * Keeps a local SQLite copy of searchable items and runs substring searches over it. replace swaps
 * the whole item set in one transaction and records the sync time in the meta table, which
 * lastSync and isStale read. Each name is stored alongside a normalized form produced by norm.
 * search normalizes the query the same way, so matching ignores case, accents and punctuation.
 * Results come back as a JSON array.
 */
package com.ixdetra.tvweb

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteStatement
import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

class LocalSearchStore(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DB, null, 1) {

    /**
     * One searchable entry; type and remoteId together form the table's primary key.
     */
    data class Item(
        val type: String,
        val remoteId: String,
        val name: String,
        val icon: String,
        val ext: String
    )

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE items(
                type TEXT NOT NULL,
                remote_id TEXT NOT NULL,
                name TEXT NOT NULL,
                norm TEXT NOT NULL,
                icon TEXT,
                ext TEXT,
                PRIMARY KEY(type, remote_id)
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX idx_items_norm ON items(norm)")
        db.execSQL("CREATE TABLE meta(k TEXT PRIMARY KEY, v TEXT NOT NULL)")
    }

    /**
     * Any version change drops both tables, losing the cached items and the sync time until the
     * next replace.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS items")
        db.execSQL("DROP TABLE IF EXISTS meta")
        onCreate(db)
    }

    fun count(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM items", null).use {
        if (it.moveToFirst()) it.getInt(0) else 0
    }

    fun lastSync(): Long = readableDatabase.rawQuery("SELECT v FROM meta WHERE k='last_sync'", null).use {
        // A missing row or a non-numeric value yields 0, which isStale treats as stale.
        if (it.moveToFirst()) it.getString(0).toLongOrNull() ?: 0L else 0L
    }

    /**
     * The default maximum age is 12 hours (43,200,000 ms).
     */
    fun isStale(maxAgeMs: Long = 12 * 60 * 60_000L): Boolean {
        val t = lastSync()
        return t <= 0L || System.currentTimeMillis() - t > maxAgeMs
    }

    fun replace(items: List<Item>) {
        // The delete, the inserts and the sync stamp commit together. If anything throws,
        // endTransaction runs without setTransactionSuccessful, so everything rolls back and the
        // old data stays.
        writableDatabase.beginTransaction()
        var stmt: SQLiteStatement? = null
        try {
            writableDatabase.delete("items", null, null)
            stmt = writableDatabase.compileStatement(
                "INSERT OR REPLACE INTO items(type,remote_id,name,norm,icon,ext) VALUES(?,?,?,?,?,?)"
            )
            // Because of INSERT OR REPLACE, a later duplicate (type, remoteId) in the same list
            // overwrites the earlier one.
            for (item in items) {
                stmt.bindString(1, item.type)
                stmt.bindString(2, item.remoteId)
                stmt.bindString(3, item.name)
                // The normalized column is computed from the name only.
                stmt.bindString(4, norm(item.name))
                stmt.bindString(5, item.icon)
                stmt.bindString(6, item.ext)
                stmt.executeInsert()
            }
            val cv = ContentValues().apply {
                put("k", "last_sync")
                put("v", System.currentTimeMillis().toString())
            }
            writableDatabase.insertWithOnConflict("meta", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            writableDatabase.setTransactionSuccessful()
        } finally {
            stmt?.close()
            writableDatabase.endTransaction()
        }
    }

    fun search(query: String, limit: Int = 90): JSONArray {
        val key = norm(query)
        // A query that normalizes to fewer than two characters, such as "é" or "!!", returns an
        // empty array without touching the database.
        if (key.length < 2) return JSONArray()
        val out = JSONArray()
        // Matching is a substring LIKE on norm, sorted by name ignoring case; the limit is bound
        // as a string parameter.
        readableDatabase.rawQuery(
            "SELECT type,remote_id,name,icon,ext FROM items WHERE norm LIKE ? ORDER BY name COLLATE NOCASE LIMIT ?",
            arrayOf("%$key%", limit.toString())
        ).use { c ->
            while (c.moveToNext()) {
                // Column indices follow the SELECT order: 0 type, 1 remote_id, 2 name, 3 icon, 4
                // ext. A null icon or ext becomes an empty string.
                out.put(
                    JSONObject()
                        .put("id", c.getString(1))
                        .put("name", c.getString(2))
                        .put("icon", c.getString(3) ?: "")
                        .put("type", c.getString(0))
                        .put("ext", c.getString(4) ?: "")
                )
            }
        }
        return out
    }

    companion object {
        private const val DB = "sp_search.db"

        fun norm(value: String): String {
            // Example: "Canción N°1!" is lowercased, then NFD splits ó into o plus a combining
            // mark. The mark is removed, and runs of non-alphanumeric characters collapse to
            // spaces, giving "cancion n 1".
            val lower = value.lowercase()
            val decomposed = Normalizer.normalize(lower, Normalizer.Form.NFD)
            return decomposed
                .replace("\\p{M}+".toRegex(), "")
                .replace("[^a-z0-9]+".toRegex(), " ")
                .trim()
        }
    }
}

/*
 * Persists one Session3 as a JSON string under a single SharedPreferences key. load, save and
 * clear each call init first, so any of them may be the first call. toJson writes the object that
 * fromJson reads back, and a stored value that fails to parse yields null rather than an
 * exception.
 */
package com.ixdetra.tvweb

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistent slot for the active [Session3], backed by SharedPreferences.
 */
object SessionStore3 {
    private const val FILE = "sp3_session"
    private const val KEY = "session"

    private lateinit var prefs: SharedPreferences

    /**
     * Only the first call binds prefs, using the application context; later calls keep the
     * existing instance whatever context they pass.
     */
    fun init(context: Context) {
        if (!::prefs.isInitialized) {
            prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        }
    }

    fun load(context: Context): Session3? {
        init(context)
        val raw = prefs.getString(KEY, null) ?: return null
        // Malformed JSON is caught here; a missing required field makes fromJson itself return
        // null.
        return runCatching { fromJson(JSONObject(raw)) }.getOrNull()
    }

    fun save(context: Context, session: Session3) {
        init(context)
        prefs.edit().putString(KEY, toJson(session).toString()).apply()
    }

    fun clear(context: Context) {
        init(context)
        // Removes every entry in the file, not only the session key.
        prefs.edit().clear().apply()
    }

    fun fromJson(root: JSONObject): Session3? {
        // Accept the session either wrapped under "data" or at the top level.
        val data = root.optJSONObject("data") ?: root
        // optString yields an empty string for an absent key, so missing and blank credentials
        // both end parsing with null.
        val server = data.optString("server").takeIf { it.isNotBlank() } ?: return null
        val username = data.optString("username").takeIf { it.isNotBlank() } ?: return null
        val password = data.optString("password").takeIf { it.isNotBlank() } ?: return null
        val hidden = HashMap<String, Set<String>>()
        data.optJSONObject("hidden_categories")?.let { obj ->
            val keys = obj.keys()
            while (keys.hasNext()) {
                val kind = keys.next()
                // Entries whose value is not an array are skipped.
                val arr = obj.optJSONArray(kind) ?: continue
                // toSet drops duplicates, so ["a","a","b"] becomes {"a","b"}, while category_order
                // below keeps all three in sequence.
                hidden[kind] = (0 until arr.length()).map { arr.optString(it) }.toSet()
            }
        }
        val order = HashMap<String, List<String>>()
        data.optJSONObject("category_order")?.let { obj ->
            val keys = obj.keys()
            while (keys.hasNext()) {
                val kind = keys.next()
                val arr = obj.optJSONArray(kind) ?: continue
                order[kind] = (0 until arr.length()).map { arr.optString(it) }
            }
        }
        return Session3(server, username, password, hidden, order)
    }

    fun toJson(session: Session3): JSONObject {
        val hidden = JSONObject()
        session.hidden.forEach { (k, v) -> hidden.put(k, JSONArray(v.toList())) }
        val order = JSONObject()
        session.order.forEach { (k, v) -> order.put(k, JSONArray(v)) }
        // Fields are written at the top level, which fromJson reads when no "data" object is
        // present.
        return JSONObject()
            .put("server", session.server)
            .put("username", session.username)
            .put("password", session.password)
            .put("hidden_categories", hidden)
            .put("category_order", order)
    }
}

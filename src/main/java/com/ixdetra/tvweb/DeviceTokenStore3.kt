/*
 * Keeps a device token and a pairing code in one private SharedPreferences file. Every accessor
 * calls init first, which binds the preferences once to the application context, so callers need
 * no setup order. Writes use apply, so they reach disk asynchronously.
 */
package com.ixdetra.tvweb

import android.content.Context
import android.content.SharedPreferences

object DeviceTokenStore3 {
    private const val FILE = "sp3_token"
    private const val KEY = "token"
    private const val KEY_CODE = "pair_code"
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        // This guard makes repeated calls cheap; the application context from the first call is
        // kept.
        if (::prefs.isInitialized) return
        prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    }

    fun token(context: Context): String? {
        init(context)
        // A blank stored value is reported as null.
        return prefs.getString(KEY, null)?.takeIf { it.isNotBlank() }
    }

    fun pairCode(context: Context): String? {
        init(context)
        return prefs.getString(KEY_CODE, null)?.takeIf { it.isNotBlank() }
    }

    fun savePairCode(context: Context, code: String) {
        init(context)
        prefs.edit().putString(KEY_CODE, code).apply()
    }

    fun save(context: Context, token: String) {
        init(context)
        prefs.edit().putString(KEY, token).apply()
    }

    fun clearAuth(context: Context) {
        init(context)
        // Removes only the token, so the pairing code survives; clear, by contrast, wipes the
        // whole file.
        prefs.edit().remove(KEY).apply()
    }

    fun clear(context: Context) {
        init(context)
        prefs.edit().clear().apply()
    }
}

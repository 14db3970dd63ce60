/*
 * Stores widget values in a private SharedPreferences file opened from the application context,
 * reading synchronously and writing with apply.
 */
package br.com.aldevex.bfocus.widget.internal

import android.content.Context
import android.content.SharedPreferences

import br.com.aldevex.bfocus.widget.core.KeyValueStore

/**
 * `KeyValueStore` sobre SharedPreferences privadas do próprio módulo do widget.
 */
internal class PrefsStore(context: Context) : KeyValueStore {
    /**
     * The application context keeps no Activity alive, and the fixed file name keeps these keys
     * apart from the host app's default preferences.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("br.com.aldevex.bfocus.widget", Context.MODE_PRIVATE)

    override fun get(key: String): String? = prefs.getString(key, null)

    override fun put(key: String, value: String) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // following get already sees the value.
        prefs.edit().putString(key, value).apply()
    }

    override fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }
}

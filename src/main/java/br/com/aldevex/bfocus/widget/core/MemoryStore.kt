/*
 * Keeps KeyValueStore entries only in a concurrent in-memory map; nothing persists, and removing
 * an absent key does nothing.
 */
package br.com.aldevex.bfocus.widget.core

import java.util.concurrent.ConcurrentHashMap

internal class MemoryStore : KeyValueStore {
    private val map = ConcurrentHashMap<String, String>()
    override fun get(key: String): String? = map[key]
    override fun put(key: String, value: String) {
        map[key] = value
    }
    override fun remove(key: String) {
        map.remove(key)
    }
}

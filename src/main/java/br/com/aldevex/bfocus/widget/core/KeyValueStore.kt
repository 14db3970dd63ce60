package br.com.aldevex.bfocus.widget.core

/**
 * Armazenamento chave-valor injetado. O `MemoryStore` é a implementação em memória.
 */
internal interface KeyValueStore {
    /**
     * Null means no value is stored for the key.
     */
    fun get(key: String): String?
    fun put(key: String, value: String)
    fun remove(key: String)
}

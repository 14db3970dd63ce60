package br.com.aldevex.bfocus.widget.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

object Js {
    // Tamanho máx. de string JSON aceita; evita parsear payloads gigantes.
    const val MAX_LENGTH = 1_000_000

    /** Parse de uma string JSON → [JsonObject], ou null se inválida/não-objeto. */
    fun parseObject(raw: String?): JsonObject? {
        // The length check runs before parsing; null and oversized input return null, like invalid
        // JSON.
        if (raw == null || raw.length > MAX_LENGTH) return null
        return try {
            Json.parseToJsonElement(raw) as? JsonObject
        } catch (_: Exception) {
            null
        } catch (_: StackOverflowError) {
            null
        }
    }
}

/*
 * Typed, lenient readers for JsonObject fields that return null, or an empty list, when a key is
 * missing or holds the wrong JSON kind.
 */
package br.com.aldevex.bfocus.widget.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal fun JsonObject.str(key: String): String? = (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * Goes through Double and truncates, so 3.7 gives 3; a quoted "3" gives null.
 */
internal fun JsonObject.int(key: String): Int? =
    (get(key) as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toDoubleOrNull()?.toInt()

internal fun JsonObject.bool(key: String): Boolean? =
    (get(key) as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toBooleanStrictOrNull()

internal fun JsonObject.obj(key: String): JsonObject? = get(key) as? JsonObject

internal fun JsonObject.strList(key: String): List<String> =
    (get(key) as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
        ?: emptyList()

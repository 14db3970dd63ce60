/*
 * Stand-in for the widget API, which can't be had here: a small HTTP server on 127.0.0.1 answering the
 * three endpoints that WidgetRequests builds. Each answer is computed from a JSON data file (by default
 * stubs/backend-data.json), read at every request, so a changed file shows on the next refresh.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class BackendStub(private val dataFile: File, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val devices = mutableListOf<Map<String, String>>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/v1/widget/") { ex -> ex.use { reply(it) } }
        server.start()
    }

    /** The push devices kept: token, platform, app_id and the user's externalId. */
    fun devices(): List<Map<String, String>> = synchronized(devices) { devices.toList() }

    override fun close() = server.stop(0)

    private fun reply(ex: HttpExchange) {
        val (status, body) = try {
            answer(ex)
        } catch (e: Exception) {
            400 to error("WIDGET_BAD_REQUEST")
        }
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun answer(ex: HttpExchange): Pair<Int, String> {
        if (ex.requestMethod != "POST") return 405 to error("METHOD_NOT_ALLOWED")
        val keys = Json.parseToJsonElement(dataFile.readText()).obj("keys")
        val key = keys?.obj(ex.requestHeaders.getFirst("X-bFocus-Widget-Key") ?: "")
            ?: return 401 to error("WIDGET_KEY_INVALID")
        val user = Json.parseToJsonElement(
            String(Base64.getDecoder().decode(ex.requestHeaders.getFirst("X-bFocus-Widget-User")), Charsets.UTF_8),
        ) as JsonObject
        val userId = user.str("externalId")
        val customerId = user.obj("customer")?.str("externalId")
        if (userId == null || customerId == null) return 400 to error("WIDGET_USER_INVALID")
        key.str("identity_secret")?.takeIf { it.isNotEmpty() }?.let { secret ->
            val hash = user.str("userHash") ?: return 401 to error("WIDGET_VERIFIED_SESSION_REQUIRED")
            if (hash != hmacHex(secret, userId)) return 401 to error("WIDGET_USER_HASH_INVALID")
        }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        return when (ex.requestURI.path) {
            "/api/v1/widget/launcher-state" -> 200 to launcherState(key, customerId, userId, query(ex.requestURI.rawQuery))
            "/api/v1/widget/push/devices" -> push(body) { token, json ->
                devices.removeAll { it["token"] == token }
                devices += mapOf(
                    "token" to token, "platform" to (json.str("platform") ?: ""),
                    "app_id" to (json.str("app_id") ?: ""), "user" to userId,
                )
            }
            "/api/v1/widget/push/devices/unregister" -> push(body) { token, _ -> devices.removeAll { it["token"] == token } }
            else -> 404 to error("NOT_FOUND")
        }
    }

    private fun launcherState(key: JsonObject, customerId: String, userId: String, query: Map<String, String>): String {
        val product = query["product"]
        val audience = query["audience"]
        val tickets = key.list("tickets").filter { it.str("customer") == customerId && it.str("user") == userId }
        // Newest first, by publication time; a note with no audience is for everyone.
        val notes = key.list("release_notes")
            .filter { product == null || it.str("product") == product }
            .filter { audience == null || it.str("audience") in setOf(null, "both", audience) }
            .sortedByDescending { it.str("published_at") }
        val unseen = notes.filter { note -> note.list("seen_by").none { (it as? JsonPrimitive)?.content == userId } }
        val chat = key.obj("chat")
        return buildJsonObject {
            putJsonObject("data") {
                key.str("primary_color")?.let { put("primary_color", it) }
                putJsonObject("tickets") {
                    put("open_count", tickets.count { it.str("status") != "closed" })
                    put("total_count", tickets.size)
                    tickets.mapNotNull { it.str("latest_event_at") }.maxOrNull()?.let { put("latest_event_at", it) }
                }
                putJsonObject("chat") {
                    put("enabled", chat?.get("enabled") ?: JsonPrimitive(false))
                    chat?.obj("conversations")?.str(userId)?.let { put("active_conversation_id", it) }
                }
                putJsonObject("release_notes") {
                    notes.firstOrNull()?.str("version")?.let { put("badge_version", it) }
                    product?.let { key.obj("products")?.obj(it)?.str("color") }?.let { color ->
                        putJsonObject("product") { put("color", color) }
                    }
                    putJsonArray("banner_ids") {
                        unseen.filter { (it["banner"] as? JsonPrimitive)?.content == "true" }.forEach { add(it.str("id")) }
                    }
                    put("has_unseen", unseen.isNotEmpty())
                }
            }
        }.toString()
    }

    private fun push(body: String, change: (String, JsonObject) -> Unit): Pair<Int, String> {
        val json = Json.parseToJsonElement(body) as JsonObject
        val token = json.str("token")?.takeIf { it.isNotBlank() } ?: return 400 to error("WIDGET_PUSH_TOKEN_REQUIRED")
        synchronized(devices) { change(token, json) }
        return 200 to "{}"
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun error(code: String) = buildJsonObject { put("message", code) }.toString()

    private fun JsonObject.obj(name: String) = get(name) as? JsonObject
    private fun JsonObject.str(name: String) = (get(name) as? JsonPrimitive)?.takeIf { it.isString }?.content
    private fun JsonObject.list(name: String) = (get(name) as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
    private fun kotlinx.serialization.json.JsonElement.obj(name: String) = (this as? JsonObject)?.obj(name)

    companion object {
        /** The user hash that a key's identity secret accepts: HMAC-SHA256 of the user's externalId, in hex. */
        fun hmacHex(secret: String, text: String): String = Mac.getInstance("HmacSHA256")
            .apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
            .doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }

        /** Serves the data file (first argument) on 127.0.0.1 at the port given second, 8787 by default. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = BackendStub(File(args.getOrElse(0) { "stubs/backend-data.json" }), args.getOrNull(1)?.toInt() ?: 8787)
            println("widget API stand-in on ${stub.baseUrl}")
            Thread.currentThread().join()
        }
    }
}

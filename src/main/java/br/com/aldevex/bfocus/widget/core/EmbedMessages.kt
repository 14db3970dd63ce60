package br.com.aldevex.bfocus.widget.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Parsing of page messages and building of host→page scripts. */
object EmbedMessages {
    const val HOST_PROTOCOL = 1
    const val OPEN = "bfocus:open"
    const val CLOSE = "bfocus:close"
    const val NAVIGATE = "bfocus:navigate"

    const val ANDROID_CHANNEL = "bFocusAndroid"

    /** Script that asks the page bundle to flush. */
    const val FLUSH_SCRIPT = "window.bFocusEmbed && window.bFocusEmbed.flush()"

    /** Parses a raw page message; null if it is malformed or of an unknown type. */
    fun parse(raw: String?): EmbedMessage? {
        val root = Js.parseObject(raw) ?: return null
        // Messages without a string type are rejected.
        val type = root.str("type") ?: return null
        // The payload is optional: absent fields become null, but a missing error code or url
        // makes parse return null.
        val p = root.obj("payload")
        return when (type) {
            "bfocus:ready" -> EmbedMessage.Ready(p?.int("hp"), p?.str("widget"), p?.str("view"))
            "bfocus:close" -> EmbedMessage.Close
            "bfocus:unread" -> EmbedMessage.Unread((p?.int("count") ?: 0).coerceAtLeast(0))
            "bfocus:seen" -> EmbedMessage.Seen(p?.str("latest_event_at"))
            "bfocus:branding" -> EmbedMessage.Branding(p?.str("primary_color"))
            "bfocus:error" -> EmbedMessage.Error(p?.str("code") ?: return null, p.str("detail"))
            "bfocus:openExternal" -> EmbedMessage.OpenExternal(p?.str("url") ?: return null)
            "bfocus:download" -> EmbedMessage.Download(p?.str("url") ?: return null, p.str("filename"))
            "bfocus:rn:branding" -> EmbedMessage.RnBranding(p?.str("primary_color"))
            "bfocus:rn:done" -> EmbedMessage.RnDone
            "bfocus:rn:closeHistory" -> EmbedMessage.RnCloseHistory
            else -> null
        }
    }

    /**
     * Build the JS expression that delivers a host→page message to the bundle via
     * `window.bFocusEmbed.receive()`. [payload] is a JSON object, or null for a
     * message without payload.
     */
    fun receiveScript(type: String, payload: JsonObject? = null): String {
        val msg = buildJsonObject {
            put("type", type)
            // Without a payload the key is left out, not set to null.
            if (payload != null) put("payload", payload)
        }
        // The guard makes the script do nothing until the page defines bFocusEmbed. JsonObject
        // prints as JSON, e.g. {"type":"bfocus:close"}, which is a valid JS literal.
        return "window.bFocusEmbed && window.bFocusEmbed.receive($msg)"
    }
}

/*
 * Pins EmbedMessages: parse turns a page message's JSON envelope of type plus optional payload
 * into an EmbedMessage, filling defaults, or into null for anything malformed, unknown or missing
 * a required field. receiveScript builds the JavaScript that hands a message back to the page.
 */
package br.com.aldevex.bfocus.widget.core

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EmbedMessagesTest {
    /**
     * Builds the envelope text; with no payload the "payload" key is left out entirely.
     */
    private fun parse(type: String, payload: String? = null) =
        EmbedMessages.parse("""{"type":"$type"${payload?.let { ""","payload":$it""" } ?: ""}}""")

    @Test
    fun `parses each message, with defaults for what the payload lacks`() {
        // An "hp" of 1.0 is read as the integer 1, and a field the payload lacks becomes null.
        assertEquals(EmbedMessage.Ready(1, "tickets", null), parse("bfocus:ready", """{"hp":1.0,"widget":"tickets"}"""))
        // A negative count is clamped to 0, and a missing payload also gives 0.
        assertEquals(EmbedMessage.Unread(0), parse("bfocus:unread", """{"count":-3}"""))
        assertEquals(EmbedMessage.Unread(0), parse("bfocus:unread"))
        assertEquals(EmbedMessage.Seen("2026-01-01T00:00:00Z"), parse("bfocus:seen", """{"latest_event_at":"2026-01-01T00:00:00Z"}"""))
        assertEquals(EmbedMessage.Error("E", null), parse("bfocus:error", """{"code":"E"}"""))
        assertEquals(EmbedMessage.Download("https://f/a", "a.pdf"), parse("bfocus:download", """{"url":"https://f/a","filename":"a.pdf"}"""))
        assertEquals(EmbedMessage.RnDone, parse("bfocus:rn:done"))
    }

    @Test
    fun `refuses malformed, unknown and incomplete messages`() {
        assertNull(EmbedMessages.parse("not json"))
        assertNull(EmbedMessages.parse("""["bfocus:close"]"""))
        assertNull(EmbedMessages.parse("""{"type":1}"""))
        assertNull(parse("bfocus:unknown"))
        // An error message without "code" is dropped rather than given a default.
        assertNull(parse("bfocus:error", """{"detail":"no code"}"""))
        // openExternal with no payload is refused, unlike rn:done, which needs none.
        assertNull(parse("bfocus:openExternal"))
        // Text longer than Js.MAX_LENGTH gives null even though it is only spaces.
        assertNull(EmbedMessages.parse(" ".repeat(Js.MAX_LENGTH + 1)))
    }

    @Test
    fun `builds the receive script`() {
        // The call is guarded by window.bFocusEmbed, so running it before the page defines that
        // object does nothing.
        assertEquals("window.bFocusEmbed && window.bFocusEmbed.receive({\"type\":\"bfocus:close\"})", EmbedMessages.receiveScript("bfocus:close"))
        // The quote inside the payload is escaped as JSON, and the escaping is then repeated in
        // the Kotlin literal.
        assertEquals(
            "window.bFocusEmbed && window.bFocusEmbed.receive({\"type\":\"bfocus:navigate\",\"payload\":{\"view\":\"x\\\"\"}})",
            EmbedMessages.receiveScript("bfocus:navigate", buildJsonObject { put("view", "x\"") }),
        )
    }
}

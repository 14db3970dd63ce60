/*
 * Pins how WidgetApiClient sorts HTTP answers. launcherState gives Success with the parsed state
 * for a 200 with data. It gives IdentityError for a 401 with a message, ClientError for other
 * non-success codes the test lists, and Ignored for 429, 5xx, a 200 without data or a transport
 * exception. push reports true only for 2xx. A fake HttpTransport supplies each answer, so no
 * network is used.
 */
package br.com.aldevex.bfocus.widget.core

import br.com.aldevex.bfocus.widget.BFocusConfig
import br.com.aldevex.bfocus.widget.BFocusCustomer
import br.com.aldevex.bfocus.widget.BFocusUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException

class WidgetApiClientTest {
    private val settings = WidgetSettings.from(BFocusConfig("bf_pk_x", BFocusUser("u"), BFocusCustomer("c")), "app", "android/1", null)

    /**
     * Each call builds a client whose transport returns the fixed status and body, then asks for
     * launcher state.
     */
    private fun answer(status: Int, body: String) =
        WidgetApiClient(object : HttpTransport {
            override fun execute(request: HttpRequestSpec) = HttpResponse(status, body)
        }).launcherState(settings)

    @Test
    fun `classifies launcher-state answers`() {
        // primary_color stays as the raw "#fff" string even though ColorParser would refuse it.
        // The number 1 in banner_ids is dropped, and missing badge_version and has_unseen become
        // null and false.
        val ok = answer(200, """{"data":{"primary_color":"#fff","release_notes":{"product":{"color":"#000"},"banner_ids":["a",1]}}}""")
        val state = (ok as FetchResult.Success).state
        assertEquals("#fff", state.primaryColor)
        assertEquals(ReleaseNotesInfo(null, "#000", listOf("a"), false), state.releaseNotes)

        assertEquals(FetchResult.Ignored, answer(200, """{"nodata":{}}"""))
        // A 5xx is ignored even when its message is an identity code, and so is a 429.
        assertEquals(FetchResult.Ignored, answer(503, """{"message":"WIDGET_USER_HASH_INVALID"}"""))
        assertEquals(FetchResult.Ignored, answer(429, ""))
        assertEquals(FetchResult.IdentityError("WIDGET_USER_HASH_INVALID"), answer(401, """{"message":"WIDGET_USER_HASH_INVALID"}"""))
        // The code is taken from "message", else from "detail".
        assertEquals(FetchResult.ClientError(403, "WIDGET_KEY"), answer(403, """{"detail":"WIDGET_KEY"}"""))
        // A blank message falls back to "HTTP_" plus the status, even when another field such as
        // "error" is present.
        assertEquals(FetchResult.ClientError(404, "HTTP_404"), answer(404, """{"message":" ","error":"E"}"""))
        // A redirect with a non-JSON body is a client error too, coded HTTP_302.
        assertEquals(FetchResult.ClientError(302, "HTTP_302"), answer(302, "<html>"))
    }

    @Test
    fun `a transport failure is ignored, and push reports only 2xx`() {
        val failing = WidgetApiClient(object : HttpTransport {
            // The exception never leaves the client: launcherState gives Ignored and push gives
            // false.
            override fun execute(request: HttpRequestSpec): HttpResponse = throw IOException("down")
        })
        assertEquals(FetchResult.Ignored, failing.launcherState(settings))
        assertFalse(failing.push(WidgetRequests.pushUnregister(settings, "t")))
        val accepted = WidgetApiClient(object : HttpTransport {
            override fun execute(request: HttpRequestSpec) = HttpResponse(204, "")
        })
        // 204 with an empty body counts as accepted.
        assertTrue(accepted.push(WidgetRequests.pushRegister(settings, "t", "android")))
    }
}

/*
 * Pins EmbedUrl.build: settings and a page become a URL whose fragment holds host mode, protocol
 * version, client, key, the Base64 user payload, locale and parent origin, then options in a fixed
 * order. The audience and api entries appear only when the settings set them away from the
 * defaults.
 */
package br.com.aldevex.bfocus.widget.core

import br.com.aldevex.bfocus.widget.BFocusConfig
import br.com.aldevex.bfocus.widget.BFocusCustomer
import br.com.aldevex.bfocus.widget.BFocusUser
import org.junit.Assert.assertEquals
import org.junit.Test

class EmbedUrlTest {
    private val settings = WidgetSettings.from(
        BFocusConfig("bf_pk_x", BFocusUser("u"), BFocusCustomer("c"), showReleaseNotes = false, locale = "en"),
        "app", "android/1", null,
    )
    /**
     * The expected user value is the Base64 of UserPayload.json with each padding '='
     * percent-encoded as %3D.
     */
    private val user = Base64Std.encodeUtf8(UserPayload.json(settings)).replace("=", "%3D")

    @Test
    fun `the fragment carries the host, identity and options, the api only when not the default`() {
        assertEquals(
            "https://widget.sample-vendor.example/v1/embed.html#host=native&hp=1&client=android%2F1&key=bf_pk_x" +
                "&user=$user&locale=en&parentOrigin=app%3A%2F%2Fapp&showReleaseNotes=0&open=ticket%3A1%202",
            EmbedUrl.build(settings, EmbedPage.TICKETS, open = "ticket:1 2"),
        )
        // Setting apiBaseUrl and audience adds both to the fragment, with audience placed before
        // api.
        val other = settings.copy(apiBaseUrl = "https://api.example.org", audience = "internal")
        assertEquals(
            "https://widget.sample-vendor.example/v1/release-notes.html#host=browser&hp=1&client=android%2F1&key=bf_pk_x" +
                "&user=$user&locale=en&parentOrigin=app%3A%2F%2Fapp&audience=internal&api=https%3A%2F%2Fapi.example.org" +
                "&view=banner&ids=a%2Cb",
            EmbedUrl.build(other, EmbedPage.RELEASE_NOTES, HostMode.BROWSER, view = "banner", ids = listOf("a", "b")),
        )
    }
}

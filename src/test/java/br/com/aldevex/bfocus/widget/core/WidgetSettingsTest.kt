/*
 * Pins WidgetSettings.from. It validates a BFocusConfig together with an appId and a device
 * locale, throwing IllegalArgumentException on a bad key, blank ids, too short a poll or a bad
 * base URL. It then trims and normalises what it keeps, deriving the parent origin and locale and
 * defaulting the URLs.
 */
package br.com.aldevex.bfocus.widget.core

import br.com.aldevex.bfocus.widget.BFocusConfig
import br.com.aldevex.bfocus.widget.BFocusCustomer
import br.com.aldevex.bfocus.widget.BFocusUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class WidgetSettingsTest {
    private val config = BFocusConfig("bf_pk_x", BFocusUser("u"), BFocusCustomer("c"))

    /**
     * Every call uses client "android/1". The device locale defaults to none.
     */
    private fun from(c: BFocusConfig, appId: String = "app", device: String? = null) = WidgetSettings.from(c, appId, "android/1", device)

    @Test
    fun `refuses secret keys, other keys, blank ids, blank appId, short polls and bad base URLs`() {
        // The leading space shows the key is trimmed before its prefix is checked. Only a bf_pk_
        // prefix passes, a poll of 9 s is one below the minimum, and base URLs follow
        // UrlRules.requireBaseUrl.
        val bad = listOf(
            config.copy(publishableKey = " bf_sk_abc"),
            config.copy(publishableKey = "bf_live_abc"),
            config.copy(publishableKey = "pk_abc"),
            config.copy(user = BFocusUser(" ")),
            config.copy(customer = BFocusCustomer("")),
            config.copy(pollIntervalSeconds = 9),
            config.copy(apiBaseUrl = "http://api.example.org"),
            config.copy(apiBaseUrl = "https://api.example.org?x=1"),
            config.copy(embedBaseUrl = "localhost:8080"),
        )
        for (c in bad) assertThrows(c.toString(), IllegalArgumentException::class.java) { from(c) }
        assertThrows(IllegalArgumentException::class.java) { from(config, appId = " ") }
    }

    @Test
    fun `normalises key, locale, blanks and base URLs`() {
        val s = from(
            config.copy(publishableKey = " bf_pk_x ", userHash = " ", product = " p ", apiBaseUrl = "http://127.0.0.1:9/"),
            appId = " App ",
            device = "es-MX",
        )
        assertEquals("bf_pk_x", s.publishableKey)
        assertEquals("App", s.appId)
        assertEquals("app://app", s.parentOrigin)
        // With no configured locale, device "es-MX" is cut to its language, "es".
        assertEquals("es", s.locale)
        // A blank hash becomes null, and a padded product is trimmed.
        assertNull(s.userHash)
        assertEquals("p", s.product)
        assertEquals("http://127.0.0.1:9", s.apiBaseUrl)
        // An unsupported configured locale ("fr") becomes "en". With neither a configured nor a
        // device locale the result is "pt_BR".
        assertEquals("en", from(config.copy(locale = "fr")).locale)
        assertEquals("pt_BR", from(config).locale)
        // With no embedBaseUrl the default embed origin is used.
        assertEquals("https://widget.sample-vendor.example", s.embedOrigin)
    }
}

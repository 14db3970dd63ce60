/*
 * Pins UrlRules. origin keeps only scheme, lowercased host and any non-default port for http(s)
 * URLs. scheme reads a lowercased, valid scheme prefix. isLoopback accepts only named loopback
 * hosts. requireBaseUrl trims, then throws unless the URL is https, or http on loopback, with no
 * fragment.
 */
package br.com.aldevex.bfocus.widget.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UrlRulesTest {
    @Test
    fun `origin lowercases the host and drops default ports, and refuses what is not http`() {
        // The path, query, fragment and the default port 443 are dropped.
        assertEquals("https://a.example", UrlRules.origin("HTTPS://A.Example:443/x?y#z"))
        assertEquals("http://127.0.0.1:8080", UrlRules.origin("http://127.0.0.1:8080/p"))
        assertNull(UrlRules.origin("file:///etc/passwd"))
        assertNull(UrlRules.origin("not a url"))
    }

    @Test
    fun `scheme and loopback`() {
        assertEquals("javascript", UrlRules.scheme(" JavaScript:alert(1)"))
        // An empty scheme, or one with a space, gives null.
        assertNull(UrlRules.scheme(":x"))
        assertNull(UrlRules.scheme("a b:x"))
        assertTrue(UrlRules.isLoopback("[::1]") && UrlRules.isLoopback("LocalHost"))
        assertFalse(UrlRules.isLoopback("127.0.0.2"))
    }

    @Test
    fun `base URLs must be https, or http on loopback`() {
        // Surrounding spaces and every trailing slash are removed.
        assertEquals("https://api.example.org/v1", UrlRules.requireBaseUrl("api", " https://api.example.org/v1// "))
        assertEquals("http://[::1]:9", UrlRules.requireBaseUrl("api", "http://[::1]:9"))
        // A fragment, a non-http scheme or a space in the host each throws
        // IllegalArgumentException.
        for (bad in listOf("ftp://a.example", "https://a.example#f", "mailto:x", "https://a b")) {
            assertThrows(bad, IllegalArgumentException::class.java) { UrlRules.requireBaseUrl("api", bad) }
        }
    }
}

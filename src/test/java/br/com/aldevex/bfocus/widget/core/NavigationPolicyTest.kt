/*
 * Pins NavigationPolicy.decide. A URL with the embed origin stays in the WebView, with host case
 * and default port ignored. Other http(s) and safe schemes such as tel go outside, and script,
 * intent and file links are blocked or judged unsafe.
 */
package br.com.aldevex.bfocus.widget.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class NavigationPolicyTest {
    @Test
    fun `same origin stays, safe links go outside, the rest is blocked`() {
        val origin = "https://w.example"
        assertEquals(NavDecision.ALLOW, NavigationPolicy.decide("https://W.example:443/embed.html#x", origin))
        assertEquals(NavDecision.EXTERNAL, NavigationPolicy.decide("https://other.example/", origin))
        // The same host over http is a different origin, so it goes outside rather than staying
        // in.
        assertEquals(NavDecision.EXTERNAL, NavigationPolicy.decide("http://w.example/", origin))
        assertEquals(NavDecision.EXTERNAL, NavigationPolicy.decide("tel:+5511", origin))
        assertEquals(NavDecision.BLOCK, NavigationPolicy.decide("javascript:alert(1)", origin))
        assertEquals(NavDecision.BLOCK, NavigationPolicy.decide("intent://x#Intent;end", origin))
        assertFalse(NavigationPolicy.isSafeExternal("file:///sdcard/x"))
    }
}

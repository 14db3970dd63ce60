/*
 * Pins SafeDownloads. A URL is allowed over https to any real host, or over http only to loopback.
 * A filename loses path parts and illegal characters, then falls back to the URL's last segment
 * and finally to "download", capped at 120 characters.
 */
package br.com.aldevex.bfocus.widget.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SafeDownloadsTest {
    @Test
    fun `https always, http only on loopback`() {
        assertTrue(SafeDownloads.isAllowedUrl("HTTPS://files.example/a.pdf"))
        assertTrue(SafeDownloads.isAllowedUrl("http://localhost:8080/a.pdf"))
        assertFalse(SafeDownloads.isAllowedUrl("http://files.example/a.pdf"))
        // An https URL with no host, or one containing a space, is refused.
        assertFalse(SafeDownloads.isAllowedUrl("https:///a.pdf"))
        assertFalse(SafeDownloads.isAllowedUrl("file:///a.pdf"))
        assertFalse(SafeDownloads.isAllowedUrl("https://a b"))
    }

    @Test
    fun `names lose paths and illegal characters, then fall back to the URL and to download`() {
        // Both slash kinds, ".." segments and <, > and ? are removed, leaving "evil.pdf".
        assertEquals("evil.pdf", SafeDownloads.sanitizeFilename("..\\..//ev<il>?.pdf", "https://x/y"))
        // A name with nothing usable falls back to the URL's last segment, percent-decoded:
        // report%201.pdf gives "report 1.pdf".
        assertEquals("report 1.pdf", SafeDownloads.sanitizeFilename(" ..", "https://x/dir/report%201.pdf"))
        assertEquals("download", SafeDownloads.sanitizeFilename(null, "https://x/"))
        assertEquals(120, SafeDownloads.sanitizeFilename("a".repeat(200), "https://x/").length)
    }
}

/*
 * Pins ColorParser.parse: "#RRGGBB" gets alpha FF, "#AARRGGBB" keeps its alpha, and surrounding
 * spaces are trimmed. Null, a missing '#', a short value, non-hex text and other formats give
 * null.
 */
package br.com.aldevex.bfocus.widget.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ColorParserTest {
    @Test
    fun `parses RRGGBB as opaque and AARRGGBB as given, and nothing else`() {
        assertEquals(0xFF6366F1.toInt(), ColorParser.parse("#6366f1"))
        assertEquals(0x806366F1.toInt(), ColorParser.parse(" #806366F1 "))
        for (bad in listOf(null, "", "6366f1", "#fff", "#6366g1", "#12345", "rgb(1,2,3)")) assertNull(bad, ColorParser.parse(bad))
    }
}

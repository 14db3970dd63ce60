/*
 * Checks that Base64Std.encodeUtf8 gives standard-alphabet Base64 with '=' padding over the UTF-8
 * bytes, including empty input and a two-byte character.
 */
package br.com.aldevex.bfocus.widget.core

import org.junit.Assert.assertEquals
import org.junit.Test

class Base64StdTest {
    @Test
    fun `standard alphabet with padding over UTF-8`() {
        assertEquals("", Base64Std.encodeUtf8(""))
        assertEquals("Zg==", Base64Std.encodeUtf8("f"))
        assertEquals("w6k/Pz4=", Base64Std.encodeUtf8("é??>"))
    }
}

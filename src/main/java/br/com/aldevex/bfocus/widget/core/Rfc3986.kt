/*
 * Percent-encodes a string one byte at a time over its UTF-8 form. Only ASCII letters, digits and
 * - . _ ~ are kept as they are.
 */
package br.com.aldevex.bfocus.widget.core

/** RFC 3986 (unreserved = ALPHA / DIGIT / - . _ ~; demais por byte UTF-8). */
object Rfc3986 {
    private const val HEX = "0123456789ABCDEF"

    fun encode(value: String): String {
        val out = StringBuilder(value.length + 16)
        for (byte in value.toByteArray(Charsets.UTF_8)) {
            // Masking turns signed bytes into 0..255, so 'é' (bytes 0xC3 0xA9) becomes %C3%A9.
            val b = byte.toInt() and 0xFF
            val unreserved =
                (b in 0x41..0x5A) || (b in 0x61..0x7A) || (b in 0x30..0x39) ||
                    b == 0x2D || b == 0x2E || b == 0x5F || b == 0x7E
            if (unreserved) {
                out.append(b.toChar())
            } else {
                out.append('%').append(HEX[b shr 4]).append(HEX[b and 0xF])
            }
        }
        return out.toString()
    }
}

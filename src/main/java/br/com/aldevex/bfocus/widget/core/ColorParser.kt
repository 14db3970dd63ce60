package br.com.aldevex.bfocus.widget.core

/** "#RRGGBB" ou "#AARRGGBB" → ARGB; null para qualquer outra coisa. */
object ColorParser {
    private val HEX = Regex("^#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})$")

    fun parse(value: String?): Int? {
        val hex = value?.trim()?.takeIf { HEX.matches(it) }?.substring(1) ?: return null
        // Sem alfa, a cor é opaca.
        return (if (hex.length == 6) "FF$hex" else hex).toLong(16).toInt()
    }
}

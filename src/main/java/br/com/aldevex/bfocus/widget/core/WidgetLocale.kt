package br.com.aldevex.bfocus.widget.core

/** Normaliza o idioma do device para en | es | pt_BR; null quando ausente ou vazio. */
object WidgetLocale {
    fun normalize(tag: String?): String? {
        val t = tag?.trim()?.lowercase()
        if (t.isNullOrEmpty()) return null
        return when {
            // This matches on prefix only: "pt-PT" also becomes pt_BR, and "fr" falls back to en.
            t.startsWith("pt") -> "pt_BR"
            t.startsWith("es") -> "es"
            else -> "en"
        }
    }
}

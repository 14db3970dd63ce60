package br.com.aldevex.bfocus.widget.core

import java.util.Base64

/** Base64 padrão (RFC 4648, com '='). */
object Base64Std {
    fun encodeUtf8(text: String): String = Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8))
}

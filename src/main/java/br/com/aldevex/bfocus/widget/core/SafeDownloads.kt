package br.com.aldevex.bfocus.widget.core

import java.net.URI

/**
 * Regras puras de download. isAllowedUrl: https sempre; http SÓ loopback.
 * sanitizeFilename: nome informado → segmento da URL → "download";
 * remove path segments, caracteres ilegais, trim, limita a 120 chars.
 */
object SafeDownloads {
    private const val MAX_NAME = 120

    fun isAllowedUrl(url: String): Boolean {
        val uri = try {
            URI(url)
        } catch (e: Exception) {
            // Any parse failure rejects the URL instead of throwing.
            return false
        }
        // The scheme match ignores case; https without a host is refused.
        return when (uri.scheme?.lowercase()) {
            "https" -> uri.host != null
            "http" -> UrlRules.isLoopback(uri.host)
            else -> false
        }
    }

    fun sanitizeFilename(name: String?, url: String): String {
        val fromName = name?.let { clean(it) } ?: ""
        if (fromName.isNotEmpty()) return fromName
        val fromUrl = try {
            clean(URI(url).path ?: "")
        } catch (e: Exception) {
            ""
        }
        return fromUrl.ifEmpty { "download" }
    }

    private fun clean(s: String): String {
        // Keeping only the text after the last slash or backslash drops any path parts.
        val noSlash = s.substringAfterLast('/')
        val noBackslash = noSlash.substringAfterLast('\\')
        // Mantém só caracteres imprimíveis que não são proibidos em nomes de arquivo.
        val stripped = noBackslash.filter { c ->
            c.code >= 32 && c.code != 127 && c !in "<>:\"|?*"
        }
        // Dots and spaces are trimmed, so ".." ends empty and falls back.
        return stripped.trim().trim('.', ' ').take(MAX_NAME)
    }
}

package br.com.aldevex.bfocus.widget.core

import java.net.URI
import java.util.Locale

/**
 * Validação de URLs do SDK: base URL da API, origem e scheme de links.
 */
object UrlRules {

    /** "localhost"/"127.0.0.1"/"::1" (com ou sem colchetes) — único caso de http:// permitido. */
    fun isLoopback(host: String?): Boolean =
        host == "127.0.0.1" || host.equals("localhost", true) || host == "[::1]" || host == "::1"

    /**
     * Valida e normaliza `apiBaseUrl`: precisa ser `https://` (ou `http://` SÓ em loopback —
     * ambiente local), com host, sem query nem fragmento, e sem barra final. Lança
     * [IllegalArgumentException] com mensagem em PT-BR.
     */
    fun requireBaseUrl(name: String, value: String): String {
        // Valida nas partes raw do URI, mas devolve o input trimado/sem barra final (preserva o encoding).
        val stripped = value.trim().trimEnd('/')
        // Any parse failure, such as a space inside the string, is rethrown as
        // IllegalArgumentException carrying the untrimmed input.
        val u = try {
            URI(stripped)
        } catch (e: Exception) {
            throw IllegalArgumentException("bFocus: $name inválida: $value")
        }
        val scheme = u.scheme?.lowercase()
        // A null host rejects opaque URIs like "mailto:x" and authority-less input like
        // "localhost:8080", which parses "localhost" as the scheme.
        if (u.host == null) throw IllegalArgumentException("bFocus: $name inválida: $value")
        if (u.rawQuery != null || u.rawFragment != null) {
            throw IllegalArgumentException("bFocus: $name não pode ter query nem fragmento")
        }
        // For IPv6 the URI host keeps its brackets, so "[::1]" is the form isLoopback sees here.
        if (scheme != "https" && !(scheme == "http" && isLoopback(u.host))) {
            throw IllegalArgumentException(
                "bFocus: $name precisa ser https:// (http:// só para 127.0.0.1/localhost)",
            )
        }
        return stripped
    }

    /**
     * Origem (`scheme://host[:porta]`, host em minúsculas, porta default omitida). Entrada não-URL,
     * scheme ausente ou não-http(s), ou host ausente → null.
     */
    fun origin(url: String?): String? {
        if (url == null) return null
        val u = try {
            URI(url.trim())
        } catch (e: Exception) {
            return null
        }
        val scheme = u.scheme?.lowercase() ?: return null
        if (scheme != "http" && scheme != "https") return null
        val host = u.host?.lowercase() ?: return null
        val port = u.port
        val defaultPort = (scheme == "https" && port == 443) || (scheme == "http" && port == 80)
        return if (port == -1 || defaultPort) "$scheme://$host" else "$scheme://$host:$port"
    }

    /**
     * Scheme de candidato a deep link (minúsculas) — parse manual, não URI: tudo ANTES do primeiro
     * ':', aceito só se for composto de letras/dígitos/+-. ; caso contrário null.
     */
    fun scheme(url: String): String? {
        val colon = url.indexOf(':')
        // A string with no colon, or one starting with ':', has no scheme.
        if (colon <= 0) return null
        val s = url.substring(0, colon).trim().lowercase()
        // isLetterOrDigit also accepts non-ASCII letters and digits.
        return s.takeIf { c -> c.all { it.isLetterOrDigit() || it == '+' || it == '-' || it == '.' } }
    }
}

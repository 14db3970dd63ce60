/*
 * Builds the POST request specs for the widget endpoints, each appended to `apiBaseUrl` and
 * carrying the identification headers from `headers`, with a JSON body.
 */
package br.com.aldevex.bfocus.widget.core

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Monta as requisições dos endpoints de widget, todas com os mesmos headers de identificação
 * (chave pública, payload do usuário, origem e client).
 */
object WidgetRequests {

    /**
     * `linkedMapOf` keeps insertion order, so the headers go out in the order listed; the user
     * payload is rebuilt in base64 on every call.
     */
    fun headers(s: WidgetSettings): Map<String, String> = linkedMapOf(
        "Content-Type" to "application/json",
        "X-bFocus-Widget-Key" to s.publishableKey,
        "X-bFocus-Widget-User" to UserPayload.base64(s),
        "X-bFocus-Parent-Origin" to s.parentOrigin,
        "X-bFocus-Client" to s.client,
    )

    fun launcherState(s: WidgetSettings): HttpRequestSpec {
        // Percent-encoding RFC 3986 (espaço vira %20, não '+').
        val query = buildList {
            // Only null values are skipped; e.g. product "a b" with no audience yields
            // "?product=a%20b", and with neither the URL has no '?'.
            s.product?.let { p -> add("product=${Rfc3986.encode(p)}") }
            s.audience?.let { a -> add("audience=${Rfc3986.encode(a)}") }
        }.let { if (it.isEmpty()) "" else "?" + it.joinToString("&") }
        return HttpRequestSpec(
            method = "POST",
            url = "${s.apiBaseUrl}/api/v1/widget/launcher-state$query",
            headers = headers(s),
            body = "{}",
        )
    }

    fun pushRegister(s: WidgetSettings, token: String, platform: String): HttpRequestSpec {
        val body = buildJsonObject {
            put("token", token)
            put("platform", platform)
            // `app_id` always goes in lowercase.
            put("app_id", s.appId.lowercase())
        }
        // Example body: {"token":"t","platform":"p","app_id":"x"}.
        return HttpRequestSpec("POST", "${s.apiBaseUrl}/api/v1/widget/push/devices", headers(s), body.toString())
    }

    fun pushUnregister(s: WidgetSettings, token: String): HttpRequestSpec {
        // Unregister sends only the token.
        val body = buildJsonObject { put("token", token) }
        return HttpRequestSpec(
            "POST",
            "${s.apiBaseUrl}/api/v1/widget/push/devices/unregister",
            headers(s),
            body.toString(),
        )
    }
}

/*
 * Builds the URL of an embedded widget page from the widget settings. Parameters are gathered as
 * ordered key/value pairs: first the fixed ones, then optional ones only when present or
 * non-default, then the caller's extras. They are joined into the URL fragment after "#" rather
 * than a query string. Only values pass through Rfc3986.encode.
 */
package br.com.aldevex.bfocus.widget.core

import br.com.aldevex.bfocus.widget.BFocusConfig

object EmbedUrl {
    const val DEFAULT_API = BFocusConfig.DEFAULT_API_BASE_URL

    fun build(
        s: WidgetSettings,
        page: EmbedPage,
        mode: HostMode = HostMode.NATIVE,
        open: String? = null,
        view: String? = null,
        ids: List<String> = emptyList(),
        extra: List<Pair<String, String>> = emptyList(),
    ): String {
        val p = mutableListOf(
            "host" to mode.value,
            "hp" to EmbedMessages.HOST_PROTOCOL.toString(),
            "client" to s.client,
            "key" to s.publishableKey,
            "user" to UserPayload.base64(s),
            "locale" to s.locale,
            "parentOrigin" to s.parentOrigin,
        )
        s.product?.let { p += "product" to it }
        s.audience?.let { p += "audience" to it }
        // Só emitido quando a API difere do default.
        if (s.apiBaseUrl != DEFAULT_API) p += "api" to s.apiBaseUrl
        // Emitido **só** quando desativado (=0) na página de tickets; omitido quando true.
        if (page == EmbedPage.TICKETS && !s.showReleaseNotes) p += "showReleaseNotes" to "0"
        open?.let { p += "open" to it }
        view?.let { p += "view" to it }
        // Several ids become a single comma-joined value, e.g. ["a","b"] gives ids=a,b before
        // encoding; an empty list omits the key.
        if (ids.isNotEmpty()) p += "ids" to ids.joinToString(",")
        // Extras go last and are not de-duplicated, so an extra reusing a built-in key makes that
        // key appear twice.
        p += extra
        val frag = p.joinToString("&") { (k, v) -> "$k=${Rfc3986.encode(v)}" }
        return "${s.embedBaseUrl}/${page.file}#$frag"
    }
}

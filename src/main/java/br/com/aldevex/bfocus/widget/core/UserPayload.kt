package br.com.aldevex.bfocus.widget.core

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Monta o payload do header `X-bFocus-Widget-User`: dados do usuário, `userHash`, `locale` e o
 * bloco `customer`, com chaves vazias omitidas.
 */
object UserPayload {

    fun json(s: WidgetSettings): String {
        val element = buildJsonObject {
            putIfPresent("externalId", s.user.externalId)
            putIfPresent("name", s.user.name)
            putIfPresent("email", s.user.email)
            putIfPresent("phone", s.user.phone)
            putIfPresent("userHash", s.userHash)
            // locale is always written, unlike the keys filtered by putIfPresent.
            put("locale", s.locale)
            // customer is always present and becomes {} when every customer field is null or
            // empty.
            put(
                "customer",
                buildJsonObject {
                    putIfPresent("externalId", s.customer.externalId)
                    putIfPresent("name", s.customer.name)
                    putIfPresent("document", s.customer.document)
                    putIfPresent("email", s.customer.email)
                    putIfPresent("phone", s.customer.phone)
                    putIfPresent("website", s.customer.website)
                },
            )
        }
        return element.toString()
    }

    /** JSON do payload em base64 padrão (UTF-8). */
    fun base64(s: WidgetSettings): String = Base64Std.encodeUtf8(json(s))

    /** put condicional: chave ausente quando null/vazio. */
    private fun JsonObjectBuilder.putIfPresent(key: String, value: String?) {
        // Only null and "" are dropped, so whitespace-only values are still sent.
        if (!value.isNullOrEmpty()) put(key, value)
    }
}

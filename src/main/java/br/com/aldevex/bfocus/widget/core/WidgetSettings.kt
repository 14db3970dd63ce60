/*
 * Builds an immutable, checked widget configuration from a BFocusConfig, the app id, a client
 * string and the device locale, and rejects bad input with IllegalArgumentException before any
 * network use. The factory `from` trims and validates the key and ids, then resolves locale and
 * base URLs through WidgetLocale and UrlRules. The origins and identity key are recomputed on
 * every read.
 */
package br.com.aldevex.bfocus.widget.core

import br.com.aldevex.bfocus.widget.BFocusConfig
import br.com.aldevex.bfocus.widget.BFocusCustomer
import br.com.aldevex.bfocus.widget.BFocusUser

/**
 * Configuração validada e imutável (pura; sem Android). Garante invariantes da CAMADA DO APP
 * antes de qualquer rede/rota — a chave PÚBLICA é validada aqui antes de qualquer rede.
 */
data class WidgetSettings(
    val publishableKey: String,
    val appId: String,
    val client: String,
    val user: BFocusUser,
    val customer: BFocusCustomer,
    val userHash: String?,
    val locale: String,
    val product: String?,
    val audience: String?,
    val apiBaseUrl: String,
    val embedBaseUrl: String,
    val showReleaseNotes: Boolean = true,
    val autoShowReleaseBanner: Boolean = true,
    val pollIntervalSeconds: Int = 60,
) {
    val parentOrigin: String get() = "app://${appId.lowercase()}"

    /**
     * Throws NullPointerException whenever UrlRules.origin returns null for embedBaseUrl.
     */
    val embedOrigin: String get() = UrlRules.origin(embedBaseUrl)!!

    /**
     * The value is built as key:user:customer, for example "bf_pk_a:u1:c9". userHash is not part
     * of it.
     */
    val identityKey: String get() = "$publishableKey:${user.externalId}:${customer.externalId}"

    /** Troca só o userHash; string vazia vira null. */
    fun withUserHash(hash: String?): WidgetSettings = copy(userHash = hash?.takeIf { it.isNotEmpty() })

    companion object {
        const val DEFAULT_LOCALE = "pt_BR"

        private val FORBIDDEN_KEY_PREFIXES = listOf("bf_whs_", "bf_live_", "bf_sk_")

        fun from(
            config: BFocusConfig,
            appId: String,
            client: String,
            deviceLocale: String?,
        ): WidgetSettings {
            val key = config.publishableKey.trim()
            // The secret-prefix test runs before the bf_pk_ test, so a secret key gets the more
            // specific message. Both tests use the trimmed key.
            require(FORBIDDEN_KEY_PREFIXES.none { key.startsWith(it) }) {
                "bFocus: nunca coloque segredo no app (bf_whs_/bf_live_/bf_sk_). Use a chave pública bf_pk_… e calcule o userHash no seu servidor."
            }
            require(key.startsWith("bf_pk_")) { "bFocus: publishableKey precisa ser a chave pública bf_pk_…" }
            require(config.user.externalId.isNotBlank()) { "bFocus: user.externalId é obrigatório" }
            require(config.customer.externalId.isNotBlank()) { "bFocus: customer.externalId é obrigatório" }
            require(appId.isNotBlank()) { "bFocus: appId é obrigatório" }
            // A value of 9 fails and 10 passes. No upper bound is enforced.
            require(config.pollIntervalSeconds >= 10) { "bFocus: pollIntervalSeconds mínimo é 10" }
            // Locale tries the config value, then the device value, then pt_BR, taking each one
            // only when WidgetLocale.normalize returns non-null. A blank userHash or product
            // becomes null.
            return WidgetSettings(
                publishableKey = key,
                appId = appId.trim(),
                client = client,
                user = config.user,
                customer = config.customer,
                userHash = config.userHash?.trim()?.takeIf { it.isNotEmpty() },
                locale = WidgetLocale.normalize(config.locale)
                    ?: WidgetLocale.normalize(deviceLocale)
                    ?: DEFAULT_LOCALE,
                product = config.product?.trim()?.takeIf { it.isNotEmpty() },
                audience = config.audience?.value,
                apiBaseUrl = UrlRules.requireBaseUrl("apiBaseUrl", config.apiBaseUrl),
                embedBaseUrl = UrlRules.requireBaseUrl("embedBaseUrl", config.embedBaseUrl),
                showReleaseNotes = config.showReleaseNotes,
                autoShowReleaseBanner = config.autoShowReleaseBanner,
                pollIntervalSeconds = config.pollIntervalSeconds,
            )
        }
    }
}

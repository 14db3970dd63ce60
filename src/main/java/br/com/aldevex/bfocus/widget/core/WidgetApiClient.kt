package br.com.aldevex.bfocus.widget.core

/**
 * Cliente dos endpoints de widget. Recebe o [WidgetSettings] já validado; o HTTP de verdade vem por
 * [HttpTransport]. Classifica as respostas em [FetchResult].
 */
class WidgetApiClient(private val transport: HttpTransport) {

    /**
     * POST `/api/v1/widget/launcher-state` → estado do launcher.
     *
     *   - 2xx com envelope válido → [FetchResult.Success]
     *   - 2xx sem envelope válido → [FetchResult.Ignored]
     *   - transiente (5xx/408/425/429) ou transport throw → [FetchResult.Ignored]
     *   - demais 4xx: erro de identidade → [FetchResult.IdentityError]; senão [FetchResult.ClientError]
     */
    fun launcherState(s: WidgetSettings): FetchResult {
        val res = try {
            transport.execute(WidgetRequests.launcherState(s))
        } catch (e: Exception) {
            return FetchResult.Ignored
        }
        if (res.status !in 200..299) {
            // Outages and rate limits are ignored rather than reported, and redirects (3xx) fall
            // through to ClientError.
            if (res.status >= 500 || res.status in TRANSIENT) return FetchResult.Ignored
            val code = errorCode(res.body)
            // Only an exact match against IDENTITY_CODES counts as an identity error.
            return if (code != null && code in IDENTITY_CODES) {
                FetchResult.IdentityError(code)
            } else {
                // Body sem código legível → usa `HTTP_<status>`.
                FetchResult.ClientError(res.status, code ?: "HTTP_${res.status}")
            }
        }
        // A 2xx with a non-JSON body or no "data" object is ignored, not treated as a failure.
        val envelope = Js.parseObject(res.body) ?: return FetchResult.Ignored
        val data = envelope.obj("data") ?: return FetchResult.Ignored
        return FetchResult.Success(LauncherState.parse(data))
    }

    /**
     * Envia uma requisição de push (registro/remoção de device). Não-fatal: qualquer falha
     * (transport ou status não-2xx) vira `false`.
     */
    fun push(spec: HttpRequestSpec): Boolean = try {
        // Redirects and 1xx statuses count as failure, the same as 4xx and 5xx.
        transport.execute(spec).status in 200..299
    } catch (e: Exception) {
        false
    }

    companion object {
        /** Códigos de identidade do contrato launcher-state (resposta a 4xx). */
        val IDENTITY_CODES: Set<String> = setOf(
            "WIDGET_USER_HASH_INVALID",
            "WIDGET_VERIFIED_SESSION_REQUIRED",
        )

        private val TRANSIENT: Set<Int> = setOf(408, 425, 429)

        /** code do SaaS: {message} → {detail} → {error}; null para body não-JSON ou sem código. */
        fun errorCode(body: String): String? {
            val json = Js.parseObject(body) ?: return null
            // The first non-null field wins before the blank check, so a blank "message" returns
            // null without trying detail or error.
            return (json.str("message") ?: json.str("detail") ?: json.str("error"))
                ?.takeIf { it.isNotBlank() }
        }
    }
}

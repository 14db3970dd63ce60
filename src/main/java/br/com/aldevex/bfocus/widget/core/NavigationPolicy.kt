/*
 * Turns a URL into a NavDecision via UrlRules; decide and isSafeExternal share one scheme set.
 */
package br.com.aldevex.bfocus.widget.core

internal object NavigationPolicy {
    private val EXTERNAL_SCHEMES = setOf("http", "https", "mailto", "tel")

    fun decide(url: String, embedOrigin: String): NavDecision = when {
        UrlRules.origin(url) == embedOrigin -> NavDecision.ALLOW
        UrlRules.scheme(url) in EXTERNAL_SCHEMES -> NavDecision.EXTERNAL
        else -> NavDecision.BLOCK
    }

    /**
     * Ignores origin, so same-origin https URLs also pass.
     */
    fun isSafeExternal(url: String): Boolean = UrlRules.scheme(url) in EXTERNAL_SCHEMES
}

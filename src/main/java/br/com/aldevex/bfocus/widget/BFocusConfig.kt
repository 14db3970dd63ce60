/*
 * Holds the settings for the BFocus widget on Android, created either through the data class
 * constructor or through the nested Builder. Only the publishable key, user and customer are
 * required, and every other field has a default, so a Builder whose setters are never called
 * yields the same values as the constructor given just those three. Each Builder setter stores one
 * value and returns the same Builder, so calls can be chained before build().
 */
package br.com.aldevex.bfocus.widget

/**
 * Configuração do widget BFocus para Android.
 *
 * Pode ser criada diretamente ou via [Builder].
 */
data class BFocusConfig(
  val publishableKey: String,                                          // obrigatório
  val user: BFocusUser,
  val customer: BFocusCustomer,
  val appId: String? = null,                                           // opcional
  val userHash: String? = null,
  val userHashProvider: BFocusUserHashProvider? = null,
  val product: String? = null,                                         // opcional
  val audience: BFocusAudience? = null,
  val locale: String? = null,
  val showReleaseNotes: Boolean = true,
  val autoShowReleaseBanner: Boolean = true,
  val apiBaseUrl: String = DEFAULT_API_BASE_URL,
  val embedBaseUrl: String = DEFAULT_EMBED_BASE_URL,
  val pollIntervalSeconds: Int = 60,
) {
  /**
   * The Builder keeps a private, mutable copy of each optional field with the same defaults as the
   * constructor. build() passes these copies by position, so its argument order must match the
   * constructor's parameter order.
   */
  class Builder(
    private val publishableKey: String,
    private val user: BFocusUser,
    private val customer: BFocusCustomer,
  ) {
    private var appId: String? = null
    private var userHash: String? = null
    private var userHashProvider: BFocusUserHashProvider? = null
    private var product: String? = null
    private var audience: BFocusAudience? = null
    private var locale: String? = null
    private var showReleaseNotes: Boolean = true
    private var autoShowReleaseBanner: Boolean = true
    private var apiBaseUrl: String = DEFAULT_API_BASE_URL
    private var embedBaseUrl: String = DEFAULT_EMBED_BASE_URL
    private var pollIntervalSeconds: Int = 60

    fun appId(value: String?) = apply { appId = value }
    fun userHash(value: String?) = apply { userHash = value }
    fun userHashProvider(value: BFocusUserHashProvider?) = apply { userHashProvider = value }
    fun product(value: String?) = apply { product = value }
    fun audience(value: BFocusAudience?) = apply { audience = value }
    fun locale(value: String?) = apply { locale = value }
    fun showReleaseNotes(value: Boolean) = apply { showReleaseNotes = value }
    fun autoShowReleaseBanner(value: Boolean) = apply { autoShowReleaseBanner = value }
    fun apiBaseUrl(value: String) = apply { apiBaseUrl = value }
    fun embedBaseUrl(value: String) = apply { embedBaseUrl = value }
    fun pollIntervalSeconds(value: Int) = apply { pollIntervalSeconds = value }

    /**
     * Each call creates a new config from the current values, so the Builder can be changed and
     * built again without affecting configs it already produced.
     */
    fun build() = BFocusConfig(
      publishableKey, user, customer, appId, userHash, userHashProvider, product, audience,
      locale, showReleaseNotes, autoShowReleaseBanner, apiBaseUrl, embedBaseUrl, pollIntervalSeconds,
    )
  }

  /**
   * These constants are the default base URLs for both the constructor and the Builder.
   */
  companion object {
    const val DEFAULT_API_BASE_URL = "https://api.sample-vendor.example"
    const val DEFAULT_EMBED_BASE_URL = "https://widget.sample-vendor.example/v1"
  }
}

package br.com.aldevex.bfocus.widget

data class BFocusUser @JvmOverloads constructor(
  val externalId: String,
  val name: String? = null,
  val email: String? = null,
  val phone: String? = null,
)

/*
 * Holds a customer's required externalId and optional contact fields, each defaulting to null.
 */
package br.com.aldevex.bfocus.widget

/**
 * Lets Java callers leave out trailing optional arguments.
 */
data class BFocusCustomer @JvmOverloads constructor(
  val externalId: String,
  val name: String? = null,
  val document: String? = null,
  val email: String? = null,
  val phone: String? = null,
  val website: String? = null,
)

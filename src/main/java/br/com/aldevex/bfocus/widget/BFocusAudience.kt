package br.com.aldevex.bfocus.widget

/** Audiência exibida pelo widget. */
enum class BFocusAudience(val value: String) {
  /**
   * Each constant carries a lowercase string in value, separate from its name.
   */
  EXTERNAL("external"),
  INTERNAL("internal"),
  BOTH("both")
}

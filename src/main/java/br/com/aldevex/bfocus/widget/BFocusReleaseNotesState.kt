package br.com.aldevex.bfocus.widget

/** Estado do pill de Novidades: rótulo, se há release não vista e os ids dos banners. */
data class BFocusReleaseNotesState(
  val label: String,
  val hasUnseen: Boolean,
  val ids: List<String>,
)

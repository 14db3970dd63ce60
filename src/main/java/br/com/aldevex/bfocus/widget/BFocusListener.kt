package br.com.aldevex.bfocus.widget

/** Eventos do SDK, na main thread. */
interface BFocusListener {
  fun onBadgeChanged(label: String) {}
  fun onReleaseNotesChanged(state: BFocusReleaseNotesState) {}
  fun onError(code: String, detail: String?) {}
  fun onOpen() {}
  fun onClose() {}
}

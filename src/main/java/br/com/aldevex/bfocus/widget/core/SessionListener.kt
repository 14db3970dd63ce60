package br.com.aldevex.bfocus.widget.core

import br.com.aldevex.bfocus.widget.BFocusReleaseNotesState

/** Callbacks do núcleo da sessão. */
interface SessionListener {
    fun onBadgeChanged(label: String)
    /**
     * Receives the pill state, including the banner ids.
     */
    fun onReleaseNotesChanged(state: BFocusReleaseNotesState)
    fun onPrimaryColorChanged(color: String)
    /**
     * detail may be null; handle the code without it.
     */
    fun onError(code: String, detail: String?)
    /** Pede a exibição dos banners com os ids dados. */
    fun onShowBanner(ids: List<String>)
    /** A identidade do usuário mudou. */
    fun onUserHashChanged()
}

package br.com.aldevex.bfocus.widget.core

import br.com.aldevex.bfocus.widget.BFocusReleaseNotesState

/**
 * Deriva o estado do pill de Novidades do ReleaseNotesInfo:
 *
 *   versão: info.badgeVersion trim, sem prefixo "v", trim de novo.
 *   label: `v<version>` (ou EMPTY ("—") se sem versão).
 *   hasUnseen: info.hasUnseen.
 */
object ReleaseNotesPill {
    /** Traço que o pill mostra quando não há versão. */
    const val EMPTY = "—"

    fun from(info: ReleaseNotesInfo): BFocusReleaseNotesState {
        // Example: " v 1.0.4" gives "1.0.4"; only one leading v or V is dropped.
        val version = info.badgeVersion
            ?.trim()
            ?.replace(Regex("^[vV]"), "")
            ?.trim()
        // A badge of just "v" or spaces also shows the dash.
        val label = if (version.isNullOrEmpty()) EMPTY else "v$version"
        return BFocusReleaseNotesState(
            label = label,
            hasUnseen = info.hasUnseen,
            ids = info.bannerIds,
        )
    }
}

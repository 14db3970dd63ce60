package br.com.aldevex.bfocus.widget.core

/**
 * Informações de release notes do widget. Pura.
 */
data class ReleaseNotesInfo(
    /** Versão para o pill da aba (ex: "1.0.4"). Null/vazio = sem release. */
    val badgeVersion: String?,

    /** Cor do produto. */
    val productColor: String?,

    /** IDs dos banners de release notes. */
    val bannerIds: List<String>,

    /** Há alguma release não vista. */
    val hasUnseen: Boolean,
)

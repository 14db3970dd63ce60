/*
 * Holds the widget's user-facing texts for loading, offline, retry, support, release-notes and
 * download states, with one fixed instance per language. Callers pick a set through forLocale and
 * read its fields directly. The downloading text carries a %s that the caller fills when
 * formatting.
 */
package br.com.aldevex.bfocus.widget.core

/**
 * Textos de estado vazio/erro do widget, selecionados pelo `locale` (PT quando ausente ou
 * desconhecido).
 */
data class WidgetStrings(
    val loading: String,
    val offlineTitle: String,
    val offlineBody: String,
    val retry: String,
    val openSupport: String,
    /** Rótulo do botão de novidades e versão. */
    val releaseNotes: String,
    /** "Baixando %s…" — o `%s` é preenchido na formatação. */
    val downloading: String,
    val downloadFailed: String,
) {
    companion object {
        /**
         * The match is exact and case-sensitive: "en" gives English and "es" gives Spanish, while
         * null, "EN", "en-US" or any other value give Portuguese.
         */
        fun forLocale(locale: String?): WidgetStrings = when (locale) {
            "en" -> EN
            "es" -> ES
            else -> PT
        }

        private val PT = WidgetStrings(
            loading = "Carregando...",
            offlineTitle = "Sem conexão",
            offlineBody = "Verifique sua internet e tente de novo.",
            retry = "Tentar novamente",
            openSupport = "Abrir chamados",
            releaseNotes = "Novidades e versão",
            downloading = "Baixando %s…",
            downloadFailed = "Não foi possível baixar o arquivo.",
        )
        /**
         * Each set keeps the %s in downloading, so the same formatting call works for every
         * language.
         */
        private val EN = WidgetStrings(
            loading = "Loading...",
            offlineTitle = "No connection",
            offlineBody = "Check your internet connection and try again.",
            retry = "Try again",
            openSupport = "Open support",
            releaseNotes = "What's new and version",
            downloading = "Downloading %s…",
            downloadFailed = "Could not download the file.",
        )
        private val ES = WidgetStrings(
            loading = "Cargando...",
            offlineTitle = "Sin conexión",
            offlineBody = "Revisa tu internet e inténtalo de nuevo.",
            retry = "Reintentar",
            openSupport = "Abrir soporte",
            releaseNotes = "Novedades y versión",
            downloading = "Descargando %s…",
            downloadFailed = "No se pudo descargar el archivo.",
        )
    }
}

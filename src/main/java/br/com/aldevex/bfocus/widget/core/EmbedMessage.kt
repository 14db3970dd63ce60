package br.com.aldevex.bfocus.widget.core

/**
 * Messages the widget pages send to the host.
 */
sealed class EmbedMessage {
    data class Ready(val hp: Int?, val widget: String?, val view: String?) : EmbedMessage()
    data object Close : EmbedMessage()
    /**
     * Parsing turns a missing count into 0 and raises negatives to 0, so count is never negative.
     */
    data class Unread(val count: Int) : EmbedMessage()
    data class Seen(val latestEventAt: String?) : EmbedMessage()
    data class Branding(val primaryColor: String?) : EmbedMessage()
    /**
     * Only code is required; parsing drops a page error that has none.
     */
    data class Error(val code: String, val detail: String?) : EmbedMessage()

    /** Ask the host to open [url]. */
    data class OpenExternal(val url: String) : EmbedMessage()

    /** Ask the host to download [url], optionally as [filename]. */
    data class Download(val url: String, val filename: String?) : EmbedMessage()

    data class RnBranding(val primaryColor: String?) : EmbedMessage()
    data object RnDone : EmbedMessage()
    data object RnCloseHistory : EmbedMessage()
}

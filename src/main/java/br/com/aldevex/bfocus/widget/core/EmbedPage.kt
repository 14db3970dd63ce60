package br.com.aldevex.bfocus.widget.core

/**
 * Embed page and the file it is loaded from.
 */
enum class EmbedPage(val file: String) {
    /**
     * Each constant's file is the HTML page loaded for that embed.
     */
    TICKETS("embed.html"),
    RELEASE_NOTES("release-notes.html"),
}

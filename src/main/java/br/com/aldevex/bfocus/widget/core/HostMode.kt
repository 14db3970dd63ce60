/*
 * Host kinds; EmbedUrl sends the value string as the "host" fragment parameter.
 */
package br.com.aldevex.bfocus.widget.core

enum class HostMode(val value: String) {
    NATIVE("native"),

    BROWSER("browser"),
}

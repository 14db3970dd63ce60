package br.com.aldevex.bfocus.widget.core

/** Platform-agnostic request spec consumed by a [HttpTransport]. */
data class HttpRequestSpec(
    val method: String,
    val url: String,
    val headers: Map<String, String>,
    val body: String,
)

/*
 * Pluggable sender that turns an HttpRequestSpec into an HttpResponse and may throw IOException.
 */
package br.com.aldevex.bfocus.widget.core

import java.io.IOException

/** Injectable HTTP transport. */
interface HttpTransport {
    @Throws(IOException::class)
    fun execute(request: HttpRequestSpec): HttpResponse
}

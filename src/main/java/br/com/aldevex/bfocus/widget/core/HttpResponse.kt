/*
 * Status code and body text that an HttpTransport returns for one request.
 */
package br.com.aldevex.bfocus.widget.core

data class HttpResponse(val status: Int, val body: String)

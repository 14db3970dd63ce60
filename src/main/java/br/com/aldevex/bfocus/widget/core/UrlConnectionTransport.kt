/*
 * Runs one HTTP request over HttpURLConnection and returns its status with a size-capped UTF-8
 * body. A shared daemon scheduler disconnects the connection once the timeout elapses, so a call
 * that stalls beyond the socket timeouts still ends. The finally block cancels that watchdog and
 * closes the connection.
 */
package br.com.aldevex.bfocus.widget.core

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Transporte real. Cada chamada agenda um watchdog que desconecta a conexão
 * travada. Corpo lido até 1.000.000 bytes.
 */
class UrlConnectionTransport(private val timeoutMs: Int = TIMEOUT_MS) : HttpTransport {

    override fun execute(request: HttpRequestSpec): HttpResponse {
        val conn = URL(request.url).openConnection() as HttpURLConnection
        // This is scheduled before any I/O, so the whole call is bounded and not just one socket
        // operation.
        val watchdog = WATCHDOG.schedule({ conn.disconnect() }, timeoutMs.toLong(), TimeUnit.MILLISECONDS)
        try {
            conn.requestMethod = request.method
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.useCaches = false
            conn.instanceFollowRedirects = false
            for ((k, v) in request.headers) conn.setRequestProperty(k, v)
            if (request.method == "POST" || request.method == "PUT") {
                val bytes = request.body.toByteArray(Charsets.UTF_8)
                conn.doOutput = true
                conn.outputStream.use { it.write(bytes) }
            }
            val status = conn.responseCode
            // Statuses of 400 and above read errorStream, which can be null, and then the body is
            // empty.
            val stream = if (status >= 400) conn.errorStream else conn.inputStream
            val body = stream?.use { readCapped(it) } ?: ""
            return HttpResponse(status, body)
        } finally {
            watchdog.cancel(false)
            conn.disconnect()
        }
    }

    private fun readCapped(input: InputStream): String {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            // The size is checked after each chunk, so the buffer can go past the limit by up to
            // one 8192-byte read before this fails.
            if (out.size() > 1_000_000) throw IOException("resposta grande demais")
        }
        return out.toString("UTF-8")
    }

    companion object {
        const val TIMEOUT_MS = 15_000
        /**
         * One thread serves every instance, and its daemon status keeps it from holding the
         * process open.
         */
        private val WATCHDOG = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "bfocus-http-watchdog").apply { isDaemon = true }
        }
    }
}

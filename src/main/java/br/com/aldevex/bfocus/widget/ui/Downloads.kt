package br.com.aldevex.bfocus.widget.ui

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.ContextCompat
import br.com.aldevex.bfocus.widget.core.SafeDownloads
import br.com.aldevex.bfocus.widget.core.WidgetStrings
import br.com.aldevex.bfocus.widget.internal.mainHandler
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Downloads pedidos pelo widget. A partir do Android 10 (ou com permissão de gravação) o arquivo
 * vai para a pasta pública Downloads; sem a permissão, usa o "salvar como" da Activity viva ou,
 * sem ela, a pasta de downloads do app.
 */
internal object Downloads {

    fun start(
        context: Context,
        activity: EmbedActivity?,
        url: String,
        filename: String?,
        strings: WidgetStrings
    ) {
        // Recusa URLs com esquema não permitido.
        if (!SafeDownloads.isAllowedUrl(url)) {
            Log.w(TAG, "download recusado (esquema não permitido)")
            return
        }
        // Fonte não confiável: o nome é saneado antes de ser usado.
        val name = SafeDownloads.sanitizeFilename(filename, url)
        // From API 29, DownloadManager can write to the public Downloads folder without a
        // permission. Below that it needs WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT < 29 && !hasLegacyWrite(context)) {
            // Sem permissão de gravação: com Activity viva, o usuário escolhe o destino;
            // senão, salva na pasta de downloads do app.
            if (activity != null && !activity.isFinishing) {
                activity.saveAs(url, name)
            } else {
                enqueue(context, url, name, strings, toPublic = false)
            }
        } else {
            enqueue(context, url, name, strings, toPublic = true)
        }
    }

    private fun hasLegacyWrite(context: Context): Boolean = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    ) == PackageManager.PERMISSION_GRANTED

    private fun enqueue(
        context: Context,
        url: String,
        name: String,
        strings: WidgetStrings,
        toPublic: Boolean
    ) {
        try {
            val request = DownloadManager.Request(Uri.parse(url))
                .setTitle(name)
                // Notificação visível durante e após o download.
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            mimeOf(name)?.let { request.setMimeType(it) }
            if (toPublic) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            } else {
                request.setDestinationInExternalFilesDir(
                    context, Environment.DIRECTORY_DOWNLOADS, name)
            }
            (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
                .enqueue(request)
            toast(context, String.format(strings.downloading, name))
        } catch (e: Exception) {
            Log.w(TAG, "falha ao iniciar o download", e)
            toast(context, strings.downloadFailed)
        }
    }

    /** Copia [url] para [target] (URI escolhida pelo usuário). */
    fun copyTo(
        context: Context,
        url: String,
        target: Uri,
        strings: WidgetStrings
    ) {
        // The application context is kept because the thread can outlive the activity.
        val app = context.applicationContext
        // lastPathSegment can be null; the toast then shows an empty name.
        toast(app, String.format(strings.downloading, target.lastPathSegment ?: ""))
        // Network I/O cannot run on the main thread, so the copy runs on its own thread.
        Thread({
            val ok = try {
                val conn = URL(url).openConnection() as HttpURLConnection
                // 15 s to connect, then up to 120 s for each read.
                conn.connectTimeout = 15_000
                conn.readTimeout = 120_000
                conn.instanceFollowRedirects = true
                try {
                    if (conn.responseCode !in 200..299) {
                        // Throws, so a non-2xx response ends in the failure toast like any other
                        // error.
                        error("HTTP ${conn.responseCode}")
                    }
                    // openOutputStream can return null. checkNotNull turns that into an exception.
                    conn.inputStream.use { input ->
                        checkNotNull(app.contentResolver.openOutputStream(target)) {
                            "destino indisponível"
                        }.use { output -> input.copyTo(output) }
                    }
                } finally {
                    conn.disconnect()
                }
                true
            } catch (e: Exception) {
                Log.w(TAG, "falha no salvar como", e)
                false
            }
            // Success shows no further toast. The failure toast is posted to the main thread.
            if (!ok) mainHandler.post { toast(app, strings.downloadFailed) }
        }, "bfocus-widget-download").start()
    }

    private fun mimeOf(name: String): String? =
        MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase(Locale.ROOT))

    private fun toast(context: Context, text: String) {
        mainHandler.post {
            // The application context avoids holding an activity until the toast runs.
            Toast.makeText(context.applicationContext, text, Toast.LENGTH_SHORT).show()
        }
    }

    private const val TAG = "BFocus"
}

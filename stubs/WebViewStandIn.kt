/*
 * Stand-in for the widget pages (embed.html, release-notes.html) and the system WebView that renders
 * them, which are not rebuilt here. Robolectric shadows of androidx.webkit's feature check and web
 * message listener: the SDK's own WebView code runs, and a caller posts page messages to the kept
 * listener as the page would (JSON, from the embed origin, main frame). The WebView provider's reading
 * of a file chooser's result is stood in for too.
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        /** Turned off, the SDK falls back to the browser. */
        @JvmStatic
        var supported = true

        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean = supported
    }
}

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    companion object {
        private val listeners = LinkedHashMap<WebView, Pair<String, WebViewCompat.WebMessageListener>>()

        @JvmStatic
        @Implementation
        fun addWebMessageListener(
            webView: WebView,
            jsObjectName: String,
            allowedOriginRules: Set<String>,
            listener: WebViewCompat.WebMessageListener,
        ) {
            listeners[webView] = allowedOriginRules.first() to listener
        }

        /** Posts [json] to [webView]'s listener as its page would. */
        @JvmStatic
        fun post(webView: WebView, json: String) {
            val (origin, listener) = listeners.getValue(webView)
            listener.onPostMessage(webView, WebMessageCompat(json), Uri.parse(origin), true, NoReply)
        }

        /** Robolectric calls no custom shadow's resetter: the host app calls this. */
        fun reset() {
            ShadowWebViewFeature.supported = true
            listeners.clear()
        }
    }

    private object NoReply : JavaScriptReplyProxy() {
        override fun postMessage(message: String) {}
        override fun postMessage(arrayBuffer: ByteArray) {}
    }
}

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        /** The picked files: the result's data, else its clip items; null when cancelled. */
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            data.data?.let { return arrayOf(it) }
            val clip = data.clipData ?: return null
            return Array(clip.itemCount) { clip.getItemAt(it).uri }
        }
    }
}

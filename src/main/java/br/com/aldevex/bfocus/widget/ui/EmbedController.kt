/*
 * Hosts one WebView for an embedded page and tracks a load state, IDLE, LOADING, READY or FAILED,
 * which it pushes to whichever EmbedUi is attached. The WebView is built on a
 * MutableContextWrapper whose base switches between the application context and the attaching
 * Activity, so the same view can move between Activity instances. Page messages arrive through a
 * web message listener limited to embedOrigin's main frame and pass through deliver, where a Ready
 * message confirms the bridge. Otherwise READY comes from a timeout armed in onPageFinished.
 * Main-frame errors move the state to FAILED, and after destroy, attach, load, retry and send do
 * nothing.
 */
package br.com.aldevex.bfocus.widget.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import br.com.aldevex.bfocus.widget.core.EmbedMessage
import br.com.aldevex.bfocus.widget.core.EmbedMessages
import br.com.aldevex.bfocus.widget.core.NavDecision
import br.com.aldevex.bfocus.widget.core.NavigationPolicy
import br.com.aldevex.bfocus.widget.core.UrlRules
import br.com.aldevex.bfocus.widget.internal.mainHandler

import kotlinx.serialization.json.JsonObject

/**
 * Dona da WebView e do estado de uma sessão.
 *
 * A View não vive na Activity: vive sob um [MutableContextWrapper] e troca de base
 * a cada attach/detach.
 */
@SuppressLint("SetJavaScriptEnabled")
class EmbedController(
    context: Context,
    val embedOrigin: String,
    private val onMessage: (EmbedMessage) -> Unit,
    private val onExternalNavigation: (String) -> Unit,
    private val onRenderProcessGone: () -> Unit,
) {
    /**
     * LOADING is set by load and retry; READY comes from a Ready message or the timeout fallback;
     * FAILED comes from a main-frame network error, an HTTP status of 400 or more, or an SSL error
     * while loading.
     */
    enum class State { IDLE, LOADING, READY, FAILED }

    private val appContext = context.applicationContext
    /**
     * The resting base is the application context, so a detached WebView keeps no Activity
     * referenced.
     */
    private val contextWrapper = MutableContextWrapper(appContext)

    var state: State = State.IDLE
        private set

    /** Última URL pedida em [load]. */
    var url: String? = null
        private set

    private var ui: EmbedUi? = null
    /**
     * Reset on each load, retry and page start, so a timeout armed for one page cannot promote a
     * navigation that has started since.
     */
    private var pageFinished = false
    private var destroyed = false

    private val readyTimeout = Runnable {
        // The fallback ends in READY, not FAILED: a page that finished but whose bridge stayed
        // silent still counts as ready.
        if (state == State.LOADING && pageFinished) setState(State.READY)
    }

    init {
        // Init blocks and property initializers run in declaration order, so this check happens
        // before the WebView below is created and before configure registers the listener.
        if (!isSupported()) throw UnsupportedOperationException("WebView sem WEB_MESSAGE_LISTENER")
    }

    val webView: WebView = WebView(contextWrapper)

    init {
        configure()
    }

    private fun configure() {
        // JavaScript and DOM storage stay on for the page; file and content access, popups, mixed
        // content, geolocation and unprompted media playback are turned off.
        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setGeolocationEnabled(false)
            mediaPlaybackRequiresUserGesture = true
        }
        webView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )

        // The listener is registered only for embedOrigin. The callback checks again that the
        // message comes from the main frame and that its normalized origin matches, then drops
        // anything EmbedMessages.parse returns as null.
        WebViewCompat.addWebMessageListener(
            webView,
            EmbedMessages.ANDROID_CHANNEL,
            setOf(embedOrigin),
        ) { _, message, sourceOrigin, isMainFrame, _ ->
            if (!isMainFrame || UrlRules.origin(sourceOrigin.toString()) != embedOrigin) return@addWebMessageListener
            val parsed = EmbedMessages.parse(message.data) ?: return@addWebMessageListener
            deliver(parsed)
        }

        webView.webViewClient = Client()
        webView.webChromeClient = Chrome()
        // The WebView does not download here: each download becomes a Download message whose file
        // name is guessed from the URL, Content-Disposition and MIME type.
        webView.setDownloadListener { downloadUrl, _, contentDisposition, mimetype, _ ->
            deliver(
                EmbedMessage.Download(
                    downloadUrl,
                    URLUtil.guessFileName(downloadUrl, contentDisposition, mimetype),
                ),
            )
        }
    }

    val isReady: Boolean get() = state == State.READY

    /** Thread de callback do binding não é garantida como a principal. */
    private fun deliver(msg: EmbedMessage) {
        val run = Runnable {
            if (destroyed) return@Runnable
            // A Ready message cancels the pending fallback before setting READY, since the bridge
            // has confirmed it is alive.
            if (msg is EmbedMessage.Ready) {
                mainHandler.removeCallbacks(readyTimeout)
                setState(State.READY)
            }
            onMessage(msg)
        }
        // On the main looper the message is handled before deliver returns; on any other thread it
        // is posted through mainHandler.
        if (Looper.myLooper() == Looper.getMainLooper()) run.run() else mainHandler.post(run)
    }

    /** A Activity dona anexa a View dela; o controlador não a guarda. */
    fun attach(activity: Activity, container: ViewGroup, ui: EmbedUi) {
        if (destroyed) return
        contextWrapper.baseContext = activity
        (webView.parent as? ViewGroup)?.removeView(webView)
        // Index 0 places the WebView below any views already in the container.
        container.addView(webView, 0)
        this.ui = ui
        // Renders the current state at once, so a new UI shows a load that is already in progress.
        ui.render(state)
    }

    fun detach(ui: EmbedUi) {
        // Only the UI that is currently attached can detach, so a late detach from an older UI
        // cannot pull the WebView out of a newer container.
        if (this.ui !== ui) return
        this.ui = null
        (webView.parent as? ViewGroup)?.removeView(webView)
        contextWrapper.baseContext = appContext
    }

    fun load(target: String) {
        if (destroyed) return
        // The target is stored before loading so that retry can repeat it.
        url = target; pageFinished = false
        mainHandler.removeCallbacks(readyTimeout)
        setState(State.LOADING)
        webView.loadUrl(target)
    }

    fun retry() {
        if (destroyed) return
        // Without an earlier load there is nothing to retry.
        val target = url ?: return
        pageFinished = false
        setState(State.LOADING)
        // Reloads when the WebView already shows the target; otherwise loads it again.
        if (webView.url == target) webView.reload() else webView.loadUrl(target)
    }

    fun send(type: String, payload: JsonObject? = null) {
        if (destroyed) return
        // Runs whatever script EmbedMessages.receiveScript builds and discards the result; it does
        // not check that the state is READY.
        webView.evaluateJavascript(EmbedMessages.receiveScript(type, payload), null)
    }

    fun destroy() {
        if (destroyed) return
        // Set first, so runnables deliver has already posted, and any later calls, do nothing.
        destroyed = true
        mainHandler.removeCallbacks(readyTimeout)
        ui = null
        (webView.parent as? ViewGroup)?.removeView(webView)
        contextWrapper.baseContext = appContext
        // The view is already out of its parent and off the Activity context at this point;
        // exceptions from stopping or destroying are logged, so destroy does not throw them.
        try {
            webView.stopLoading()
            webView.destroy()
        } catch (e: Exception) {
            Log.w("BFocus", "falha ao destruir a WebView", e)
        }
    }

    private fun setState(value: State) {
        state = value
        ui?.render(value)
    }

    private fun fail() {
        mainHandler.removeCallbacks(readyTimeout)
        setState(State.FAILED)
    }

    private inner class Client : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest,
        ): Boolean {
            // Subframe navigations are left to the WebView. In the when below, ALLOW lets the load
            // go on, EXTERNAL hands the URL to the callback and cancels it, and BLOCK cancels it
            // silently.
            if (!request.isForMainFrame) return false
            val target = request.url.toString()
            return when (NavigationPolicy.decide(target, embedOrigin)) {
                NavDecision.ALLOW -> false
                NavDecision.EXTERNAL -> { onExternalNavigation(target); true }
                NavDecision.BLOCK -> true
            }
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            pageFinished = false
        }

        override fun onPageFinished(view: WebView, url: String?) {
            pageFinished = true
            // Only a load in progress arms the fallback; navigations after READY or FAILED leave
            // the state alone.
            if (state != State.LOADING) return
            // O bridge também emite `ready`; se chegar, dispensa o timeout.
            view.evaluateJavascript(EmbedMessages.FLUSH_SCRIPT, null)
            mainHandler.removeCallbacks(readyTimeout)
            // Removing before posting keeps a single pending fallback. If the page finishes at t
            // and no Ready arrives, READY is set at t + 15 s, provided the state is still LOADING.
            mainHandler.postDelayed(readyTimeout, READY_TIMEOUT_MS)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Errors on subresources do not fail the page.
            if (request.isForMainFrame) fail()
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse,
        ) {
            // A main-frame 404 or 500 fails the load; a 200 or 302 does not.
            if (request.isForMainFrame && errorResponse.statusCode >= 400) fail()
        }

        @SuppressLint("WebViewClientOnReceivedSslError")
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Certificado inválido: sempre cancela.
            handler.cancel()
            // The load is always cancelled, but the state changes only during loading, so an SSL
            // error after READY leaves READY shown.
            if (state == State.LOADING) fail()
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // Retornar true mantém o app vivo; quem recria a WebView é o callback.
            Log.w("BFocus", "renderer da WebView morreu; a WebView será recriada")
            // Destroying first means the owner's callback sees an already destroyed controller;
            // returning true keeps the app process alive.
            destroy()
            onRenderProcessGone()
            return true
        }
    }

    private inner class Chrome : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams,
        ): Boolean {
            // With no UI attached, or if the UI declines, the callback gets null. Returning true
            // in both cases tells the WebView the request was handled.
            val launched = ui?.showFileChooser(filePathCallback, fileChooserParams) ?: false
            if (!launched) filePathCallback.onReceiveValue(null)
            // O callback fica a cargo da UI ou já foi completado com null.
            return true
        }

        // Nega toda permissão pedida pela página.
        override fun onPermissionRequest(request: PermissionRequest) = request.deny()

        /**
         * Geolocation is denied without remembering the decision.
         */
        override fun onGeolocationPermissionsShowPrompt(
            origin: String?,
            callback: GeolocationPermissions.Callback,
        ) = callback.invoke(origin, false, false)
    }

    companion object {
        /** Tempo máximo entre a página carregar e o bridge confirmar que vive. */
        private const val READY_TIMEOUT_MS = 15_000L

        fun isSupported(): Boolean = try {
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        } catch (e: Exception) {
            // Any exception from the feature check counts as not supported.
            false
        }
    }
}

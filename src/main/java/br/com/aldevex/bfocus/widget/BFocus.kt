/*
 * Runs the SDK as one process-wide singleton that owns one widget session, one shared embed
 * WebView controller for the widget, and the UI state around them. Public calls move to the main
 * thread through runOnMain and then go through applyInit, openInternal and the attach/detach
 * callbacks that the widget and release-notes activities call back into. init has to come first:
 * before it, open() only keeps a non-null target, which applyInit replays, and a push token is
 * held until a store or session exists. Session events reach BFocusListener instances and Runnable
 * state observers through sessionListener, and logout tears down the UI and wipes the embed
 * origin's cookies and web storage.
 */
package br.com.aldevex.bfocus.widget

import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import br.com.aldevex.bfocus.widget.core.ColorParser
import br.com.aldevex.bfocus.widget.core.EmbedMessage
import br.com.aldevex.bfocus.widget.core.EmbedMessages
import br.com.aldevex.bfocus.widget.core.EmbedPage
import br.com.aldevex.bfocus.widget.core.EmbedUrl
import br.com.aldevex.bfocus.widget.core.HostMode
import br.com.aldevex.bfocus.widget.core.KeyValueStore
import br.com.aldevex.bfocus.widget.core.NavigateTarget
import br.com.aldevex.bfocus.widget.core.PushRouting
import br.com.aldevex.bfocus.widget.core.SessionListener
import br.com.aldevex.bfocus.widget.core.UrlConnectionTransport
import br.com.aldevex.bfocus.widget.core.WidgetApiClient
import br.com.aldevex.bfocus.widget.core.WidgetSession
import br.com.aldevex.bfocus.widget.core.WidgetSettings
import br.com.aldevex.bfocus.widget.core.WidgetStrings
import br.com.aldevex.bfocus.widget.internal.ActivityTracker
import br.com.aldevex.bfocus.widget.internal.AndroidPlatform
import br.com.aldevex.bfocus.widget.internal.PrefsStore
import br.com.aldevex.bfocus.widget.internal.mainHandler
import br.com.aldevex.bfocus.widget.internal.runOnMain
import br.com.aldevex.bfocus.widget.ui.BFocusReleaseNotesActivity
import br.com.aldevex.bfocus.widget.ui.BFocusWidgetActivity
import br.com.aldevex.bfocus.widget.ui.Downloads
import br.com.aldevex.bfocus.widget.ui.EmbedActivity
import br.com.aldevex.bfocus.widget.ui.EmbedController
import br.com.aldevex.bfocus.widget.ui.ExternalLinks

import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArraySet

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Ponto único de entrada do SDK (um widget por app). Singleton iniciado em [init];
 * as operações de UI são despachadas para a main thread. Antes do [init], `open()`
 * guarda o destino para depois do init e registra um aviso; `close()` não faz nada.
 */
object BFocus {

    const val VERSION = "0.1.0"
    /**
     * Passed to WidgetSettings.from as the client identifier, so bumping VERSION changes it too.
     */
    const val CLIENT = "android/$VERSION"

    /**
     * app and store are set once by install(); session and config are replaced on re-init and
     * cleared by logout.
     */
    private var app: Application? = null
    private var store: KeyValueStore? = null
    private var config: BFocusConfig? = null
    private var session: WidgetSession? = null
    private var installed = false
    /**
     * Mirrors the process lifecycle and is handed to each new session in applyInit via
     * s.start(foreground).
     */
    private var foreground = false
    /**
     * The tracker's callback retries the pending banner, and tracker.current is the preferred
     * context for starting UI.
     */
    private val tracker = ActivityTracker { tryShowPendingBanner() }
    /**
     * Copy-on-write sets ignore duplicate registrations and let a listener add or remove itself
     * while an event is being dispatched.
     */
    private val listeners = CopyOnWriteArraySet<BFocusListener>()
    private val stateObservers = CopyOnWriteArraySet<Runnable>()

    // WebView do widget (uma por aplicação).
    private val webViewSupported: Boolean by lazy { EmbedController.isSupported() }
    /**
     * Once set by a failed EmbedController construction, it stays true for the rest of the
     * process, so every later canUseWebView() returns false.
     */
    private var webViewBroken = false
    private var widgetController: EmbedController? = null
    private var widgetActivity: WeakReference<BFocusWidgetActivity>? = null
    /**
     * widgetOpen brackets one onOpen/onClose pair for listeners, while widgetVisible follows
     * whether the widget activity is on screen.
     */
    private var widgetOpen = false
    private var widgetVisible = false
    /**
     * A navigation target waiting for the controller: it is consumed by loadWidget if it fits in
     * the URL, or sent on Ready otherwise; a newer target overwrites it.
     */
    private var pendingNavigate: NavigateTarget? = null
    /**
     * Only the latest target survives, and open() with no target before init is not remembered at
     * all.
     */
    private var pendingOpenAfterInit: NavigateTarget? = null
    /**
     * Only the last token/platform pair is kept; applyInit writes it to the store and clears it.
     */
    private var pendingPushToken: Pair<String, String>? = null
    private var pendingBanner: List<String>? = null
    /**
     * Weak references keep finished release-notes activities collectable; cleared entries are
     * pruned on register and unregister.
     */
    private val embedActivities = mutableListOf<WeakReference<BFocusReleaseNotesActivity>>()

    /**
     * Passed to every WidgetSession built in applyInit; it forwards events to listeners and
     * observers on whatever thread the session calls it.
     */
    private val sessionListener = object : SessionListener {
        override fun onBadgeChanged(label: String) {
            listeners.forEach { it.onBadgeChanged(label) }
            notifyState()
        }

        override fun onReleaseNotesChanged(state: BFocusReleaseNotesState) {
            listeners.forEach { it.onReleaseNotesChanged(state) }
            notifyState()
        }

        // A colour change reaches only state observers, which re-read primaryColor; listeners get
        // no callback.
        override fun onPrimaryColorChanged(color: String) = notifyState()

        override fun onError(code: String, detail: String?) {
            listeners.forEach { it.onError(code, detail) }
        }

        override fun onShowBanner(ids: List<String>) {
            // A newer banner request replaces an older unshown id list.
            pendingBanner = ids
            tryShowPendingBanner()
        }

        // Troca de userHash: os embeds são recriados para carregar a sessão do novo usuário.
        override fun onUserHashChanged() = reloadEmbeds()
    }

    // ===== API pública =====

    /** true enquanto houver sessão (após [init] e antes de [logout]). */
    @JvmStatic
    val isInitialized: Boolean get() = session != null

    /** Rótulo do badge ("" sem sessão). */
    @JvmStatic
    val badgeLabel: String get() = session?.badgeLabel ?: ""

    /** Estado atual das notas de versão. */
    @JvmStatic
    val releaseNotes: BFocusReleaseNotesState? get() = session?.releaseNotes

    /** Cor de destaque como ARGB; a cor padrão se não houver sessão. */
    @JvmStatic
    val primaryColor: Int get() = primaryColorInt
    /**
     * Falls back to the fixed constant whenever there is no session or ColorParser.parse returns
     * null for the session's colour string.
     */
    internal val primaryColorInt: Int get() = ColorParser.parse(session?.primaryColor) ?: 0xFF6366F1.toInt()

    /**
     * Inicializa o SDK. Chamável de qualquer thread; a sessão é montada na main thread.
     */
    @JvmStatic
    fun init(context: Context, config: BFocusConfig) {
        // Requires applicationContext to be an Application; otherwise the cast throws on the
        // caller's thread before anything is scheduled.
        val application = context.applicationContext as Application
        // A null or blank appId such as "  " falls back to the package name.
        val appId = config.appId?.takeIf { it.isNotBlank() } ?: application.packageName
        // Settings are built on the caller's thread; only applyInit runs on the main thread.
        val settings = WidgetSettings.from(config, appId, CLIENT, deviceLocale(application))
        runOnMain { applyInit(application, config, settings) }
    }

    /** Abre o widget. [target] opcional posiciona a lista/ticket. */
    @JvmStatic
    @JvmOverloads
    fun open(target: BFocusTarget? = null) {
        runOnMain { openInternal(target?.let { NavigateTarget.from(it) }) }
    }

    /** Fecha o widget. */
    @JvmStatic
    fun close() = runOnMain { closeWidget() }

    /** Abre o histórico de notas (full-screen page). */
    @JvmStatic
    fun openReleaseNotesHistory() = runOnMain {
        // warnNotInitialized returns Unit, so this logs the warning and ends the block in one
        // step.
        val s = session ?: return@runOnMain warnNotInitialized("openReleaseNotesHistory")
        // Without a usable WebView the history view opens in the browser with view = "history"
        // instead of the embed activity.
        if (!canUseWebView()) {
            openInBrowser(
                EmbedUrl.build(
                    s.settings, EmbedPage.RELEASE_NOTES, HostMode.BROWSER, view = "history",
                ),
            )
            return@runOnMain
        }
        // null is passed where tryShowPendingBanner passes banner ids.
        startUi(BFocusReleaseNotesActivity.intent(uiContext(), null))
    }

    /** Recarrega a sessão do backend. */
    @JvmStatic
    fun refresh() = runOnMain { session?.refresh() }

    /** Apaga a sessão: cancela tudo, fecha a UI e descarta estado local. */
    @JvmStatic
    fun logout() = runOnMain {
        // Logout without a session is a no-op.
        val s = session ?: return@runOnMain
        // Captured before the session is dropped, because clearEmbedData needs the origin after
        // session becomes null.
        val origin = s.settings.embedOrigin
        s.logout()
        // tearDownUi runs while session is still set, so markWidgetClosed can still tell the
        // session the widget closed.
        tearDownUi()
        session = null
        config = null
        clearEmbedData(origin)
        // Listeners get an empty badge, matching what badgeLabel returns once the session is null.
        listeners.forEach { it.onBadgeChanged("") }
        notifyState()
    }

    /** Registra o token de push; vai para a sessão assim que houver uma. */
    @JvmStatic
    @JvmOverloads
    fun registerPushToken(token: String, platform: String = "android") = runOnMain {
        if (token.isBlank()) return@runOnMain
        val s = session
        val st = store
        // With a session the token goes straight to it; with only a store (after a logout, for
        // example) it is persisted; before the first init it waits in memory for applyInit.
        when {
            s != null -> s.registerPush(token, platform)
            st != null -> WidgetSession.storePushToken(st, token, platform)
            else -> pendingPushToken = token to platform
        }
    }

    /** Trata a push. Retorna true se era push do BFocus. */
    @JvmStatic
    fun handlePush(data: Map<String, String>): Boolean {
        // Returns true even before init; the routed target then becomes pendingOpenAfterInit when
        // it is non-null.
        val target = PushRouting.route(data) ?: return false
        runOnMain { openInternal(target) }
        return true
    }

    /** Trata a push a partir dos extras do intent. Retorna true se era push do BFocus. */
    @JvmStatic
    fun handlePush(intent: Intent?): Boolean {
        val extras = intent?.extras ?: return false
        // Only String extras survive, because Bundle.getString yields null for values of other
        // types.
        val data = extras.keySet().mapNotNull { key -> extras.getString(key)?.let { key to it } }.toMap()
        return handlePush(data)
    }

    /** Indica se o payload é de um push do BFocus. */
    @JvmStatic
    fun isBFocusPush(data: Map<String, String>): Boolean = PushRouting.isBFocus(data)

    /** Observers de eventos do SDK. */
    @JvmStatic
    fun addListener(listener: BFocusListener) {
        listeners.add(listener)
    }

    @JvmStatic
    fun removeListener(listener: BFocusListener) {
        listeners.remove(listener)
    }

    // Observers avisados a cada mudança de estado da sessão (badge, notas, cor).
    @JvmStatic
    fun addStateObserver(observer: Runnable) {
        stateObservers.add(observer)
    }

    @JvmStatic
    fun removeStateObserver(observer: Runnable) {
        stateObservers.remove(observer)
    }

    // ===== init =====

    private fun applyInit(application: Application, config: BFocusConfig, settings: WidgetSettings) {
        install(application)

        // Idempotência: re-init com o mesmo config (ignorando o provider) só atualiza o config.
        val current = session
        // Equality ignores userHashProvider, so a re-init that differs only in its provider just
        // stores the new config; the running session keeps the provider it was built with.
        if (current != null && this.config?.copy(userHashProvider = null) == config.copy(userHashProvider = null)) {
            this.config = config
            return
        }
        // The old session is disposed and its UI closed before the new one is built, so no embed
        // keeps showing the previous session.
        current?.dispose()
        tearDownUi()

        this.config = config
        // store!! holds here because install() above sets it on its first call, and applyInit
        // always calls install() first.
        val s = WidgetSession(
            settings,
            config.userHashProvider,
            WidgetApiClient(UrlConnectionTransport()),
            AndroidPlatform,
            store!!,
            sessionListener,
        )
        session = s

        // Token de push aguardado (registerPushToken foi chamado antes do init).
        pendingPushToken?.let { (token, platform) -> WidgetSession.storePushToken(store!!, token, platform) }
        pendingPushToken = null

        s.start(foreground)
        // Re-init: avisa o badge da nova sessão.
        if (current != null) listeners.forEach { it.onBadgeChanged(s.badgeLabel) }
        notifyState()

        // The deferred open runs last, once the session is started and observers are notified.
        pendingOpenAfterInit?.let { pendingOpenAfterInit = null; openInternal(it) }
    }

    private fun install(application: Application) {
        // Installs once per process; later init calls keep the first Application, store and
        // lifecycle hooks.
        if (installed) return
        installed = true
        app = application
        store = PrefsStore(application)
        application.registerActivityLifecycleCallbacks(tracker)
        // If ProcessLifecycleOwner can't be used, the app is treated as permanently foreground.
        try {
            val lifecycle: Lifecycle = ProcessLifecycleOwner.get().lifecycle
            // Seeds foreground from the current process state at install time.
            foreground = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) = setForeground(true)
                override fun onStop(owner: LifecycleOwner) = setForeground(false)
            })
        } catch (e: Exception) {
            Log.w(TAG, "ProcessLifecycleOwner indisponível; considerando o app em primeiro plano", e)
            foreground = true
        }
    }

    private fun setForeground(value: Boolean) {
        foreground = value
        // The session gets every change, and entering the foreground retries a pending banner.
        session?.setForeground(value)
        if (value) tryShowPendingBanner()
    }

    // ===== Roteamento =====

    private fun openInternal(target: NavigateTarget?) {
        val s = session
        if (s == null) {
            // Only a non-null target is kept for after init, but the warning is logged either way.
            target?.let { pendingOpenAfterInit = it }
            return warnNotInitialized("open")
        }
        // Sem WebView: abre no navegador.
        if (!canUseWebView()) {
            openInBrowser(
                EmbedUrl.build(s.settings, EmbedPage.TICKETS, HostMode.BROWSER, target?.openParam()),
            )
            return
        }
        // A ready controller gets NAVIGATE right away; otherwise the target waits in
        // pendingNavigate for loadWidget or the Ready message.
        target?.let {
            val c = widgetController
            if (c != null && c.isReady) c.send(EmbedMessages.NAVIGATE, it.toJson())
            else pendingNavigate = it
        }
        // REORDER_TO_FRONT brings an existing widget activity forward instead of stacking a new
        // one.
        startUi(
            Intent(uiContext(), BFocusWidgetActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
        )
    }

    private fun closeWidget() {
        // Only finishes the activity; the closed state is recorded later by detachWidget with
        // finishing set.
        widgetActivity?.get()?.finish()
    }

    // ===== Widget =====

    internal fun attachWidget(activity: BFocusWidgetActivity, container: ViewGroup): Boolean {
        val s = session ?: return false
        // The controller outlives activity instances and is created only on first attach; its
        // onGone callback drops it so the next attach builds a fresh one.
        val c = widgetController ?: createController(::onWidgetMessage) {
            // WebView perdida: descarta o controller e fecha o widget.
            widgetController = null
            closeWidget()
        }?.also { widgetController = it }
        // Without a controller the widget falls back to the browser, carrying the pending target's
        // open param, and false is returned.
        if (c == null) {
            openInBrowser(
                EmbedUrl.build(
                    s.settings, EmbedPage.TICKETS, HostMode.BROWSER, pendingNavigate?.openParam(),
                ),
            )
            return false
        }
        widgetActivity = WeakReference(activity)
        c.attach(activity, container, activity)
        // onOpen fires once per open cycle, so re-attaching to a recreated activity doesn't repeat
        // it.
        if (!widgetOpen) {
            widgetOpen = true
            s.setWidgetOpen(true)
            listeners.forEach { it.onOpen() }
        }
        // A null url means the page was never loaded; loading waits for the session's first call
        // to finish.
        if (c.url == null) s.whenFirstCallDone { loadWidget(c) }
        return true
    }

    private fun loadWidget(c: EmbedController) {
        val s = session ?: return
        // Skips the load if the controller was replaced or already loaded while waiting on
        // whenFirstCallDone.
        if (widgetController != c || c.url != null) return // fechou/recriou no meio
        val target = pendingNavigate
        val openParam = target?.openParam()
        // The target is consumed here only when it fits in the URL as an open param or is the
        // plain list view. Otherwise it stays pending and is sent as EmbedMessages.NAVIGATE on Ready.
        if (target != null && (openParam != null || target.view == "list")) pendingNavigate = null
        // openParam may be null, in which case the plain tickets page loads and any unconsumed
        // target is sent later on Ready.
        c.load(EmbedUrl.build(s.settings, EmbedPage.TICKETS, open = openParam))
    }

    internal fun retryWidget() {
        val c = widgetController ?: return
        // Before the first load this schedules it; afterwards it asks the controller to retry the
        // loaded page.
        if (c.url == null) session?.whenFirstCallDone { loadWidget(c) } else c.retry()
    }

    internal fun onWidgetVisible(activity: BFocusWidgetActivity, visible: Boolean) {
        // Events from a widget activity that is no longer the current one are ignored.
        if (widgetActivity?.get() != activity) return
        widgetVisible = visible
        widgetController?.let { c ->
            if (c.isReady) c.send(if (visible) EmbedMessages.OPEN else EmbedMessages.CLOSE)
        }
    }

    internal fun detachWidget(activity: BFocusWidgetActivity, finishing: Boolean) {
        // The controller is detached from any activity that reports, even a stale one, before the
        // ownership check.
        widgetController?.detach(activity)
        if (widgetActivity?.get() != activity) return
        widgetActivity = null
        // CLOSE is sent only when the widget had been reported visible.
        if (widgetVisible) {
            widgetVisible = false
            widgetController?.let { c -> if (c.isReady) c.send(EmbedMessages.CLOSE) }
        }
        // Only a finishing activity ends the open cycle; a detach for recreation keeps the widget
        // open.
        if (finishing) markWidgetClosed()
    }

    private fun markWidgetClosed() {
        // Idempotent, so tearDownUi and a later finishing detach fire onClose only once.
        if (!widgetOpen) return
        widgetOpen = false
        session?.setWidgetOpen(false)
        listeners.forEach { it.onClose() }
    }

    private fun onWidgetMessage(msg: EmbedMessage) {
        // Messages arriving after the controller is dropped are ignored.
        val c = widgetController ?: return
        when (msg) {
            is EmbedMessage.Ready -> {
                if (msg.hp != null && msg.hp != EmbedMessages.HOST_PROTOCOL) {
                    Log.w(TAG, "embed com hp=${msg.hp}; este pacote fala hp=1")
                }
                // Replays visibility that changed before the page was ready.
                if (widgetVisible) c.send(EmbedMessages.OPEN) // o widget já estava visível
                // The pending target is cleared before sending, so it goes out at most once.
                pendingNavigate?.let { pendingNavigate = null; c.send(EmbedMessages.NAVIGATE, it.toJson()) }
            }
            // A Close from the page finishes the activity, which then records the close through
            // detachWidget.
            EmbedMessage.Close -> closeWidget()
            else -> onCommonEmbedMessage(widgetActivity?.get(), msg)
        }
    }

    // ===== Banner de notas =====

    private fun tryShowPendingBanner() {
        val ids = pendingBanner ?: return
        // The banner waits for a session, the foreground, and a current activity; any missing one
        // leaves the ids pending for a later retry.
        if (session == null || !foreground) return
        val activity = tracker.current ?: return
        // Ids are cleared before the WebView check, so without a WebView the banner is dropped
        // rather than retried.
        pendingBanner = null
        if (!canUseWebView()) return // sem WebView não há banner
        activity.startActivity(BFocusReleaseNotesActivity.intent(activity, ids))
    }

    internal fun onBannerClosed(done: Boolean) {
        session?.bannerClosed(done)
    }

    // ===== WebView dos embeds (host compartilhado) =====

    internal fun registerEmbedActivity(activity: BFocusReleaseNotesActivity) {
        // Cleared references are pruned on each registration so the list doesn't grow with dead
        // entries.
        embedActivities.removeAll { it.get() == null }
        embedActivities += WeakReference(activity)
    }

    internal fun unregisterEmbedActivity(activity: BFocusReleaseNotesActivity) {
        embedActivities.removeAll { it.get() == null || it.get() == activity }
    }

    /** Factory do host; null = sem WebView. */
    internal fun newEmbedController(
        onMessage: (EmbedMessage) -> Unit,
        onGone: () -> Unit,
    ): EmbedController? = createController(onMessage, onGone)

    /**
     * Needs install() to have run when no activity is current; otherwise app!! throws.
     */
    private fun uiContext(): Context = tracker.current ?: app!!

    internal fun currentSession(): WidgetSession? = session

    /**
     * Without a session the locale is null, which is passed to forLocale as is.
     */
    internal fun strings(): WidgetStrings = WidgetStrings.forLocale(session?.settings?.locale)

    /** Mensagens comuns aos embeds. [activity] é quem recebeu a mensagem (pode ser null). */
    internal fun onCommonEmbedMessage(activity: EmbedActivity?, msg: EmbedMessage) {
        val s = session ?: return
        // With no activity the application context is used; Downloads then receives a null
        // activity.
        val context = activity ?: app ?: return
        when (msg) {
            is EmbedMessage.Unread -> s.onEmbedUnread(msg.count)
            is EmbedMessage.Seen -> s.onEmbedSeen(msg.latestEventAt)
            is EmbedMessage.Branding -> s.onBranding(msg.primaryColor)
            is EmbedMessage.RnBranding -> s.onBranding(msg.primaryColor)
            is EmbedMessage.Error -> s.onEmbedError(msg.code, msg.detail)
            is EmbedMessage.OpenExternal -> ExternalLinks.open(context, msg.url)
            is EmbedMessage.Download -> Downloads.start(
                context.applicationContext, activity, msg.url, msg.filename, strings(),
            )
            else -> Unit
        }
    }

    private fun createController(
        onMessage: (EmbedMessage) -> Unit,
        onGone: () -> Unit,
    ): EmbedController? {
        // Returns null with no session, no app, or no usable WebView, which callers treat as
        // browser mode.
        val s = session ?: return null
        val a = app ?: return null
        if (!canUseWebView()) return null
        return try {
            EmbedController(
                a, s.settings.embedOrigin, onMessage,
                { ExternalLinks.open(uiContext(), it) },
                onGone,
            )
        } catch (e: Exception) {
            Log.w(TAG, "WebView indisponível; usando o modo navegador", e)
            // Marks WebView as broken so every later caller skips straight to browser mode.
            webViewBroken = true
            null
        }
    }

    private fun canUseWebView(): Boolean = !webViewBroken && webViewSupported

    /** Troca de userHash: destrói o controller do widget e recarrega os demais embeds. */
    private fun reloadEmbeds() {
        // The widget controller is destroyed rather than reloaded, so a later attachWidget builds
        // a new one; a live widget activity is asked to rebind after the controller is cleared.
        widgetController?.let { c ->
            val activity = widgetActivity?.get()
            c.destroy()
            widgetController = null
            activity?.rebind()
        }
        // Release-notes activities keep their own embeds and are asked to reload in place.
        embedActivities.mapNotNull { it.get() }.forEach { it.reloadEmbed() }
    }

    private fun tearDownUi() {
        // closeWidget finishes asynchronously, so markWidgetClosed fires onClose now, and the
        // later finishing detach finds widgetOpen false and doesn't repeat it.
        closeWidget()
        markWidgetClosed()
        widgetController?.destroy()
        widgetController = null
        widgetVisible = false
        embedActivities.mapNotNull { it.get() }.forEach { it.finish() }
        // Pending banner and navigation are dropped so they can't surface in the next session.
        pendingBanner = null
        pendingNavigate = null
    }

    // Apaga storage, cookies e localStorage/sessionStorage do embed no logout.
    private fun clearEmbedData(origin: String) {
        // Nothing is cleared if install() never ran.
        val a = app ?: return
        // Não dependem do WebView.
        try {
            WebStorage.getInstance().deleteOrigin(origin)
            val cm = CookieManager.getInstance()
            // A cookie string like "a=1; b=2" yields names "a" and "b", each rewritten with
            // Max-Age=0 on path / to expire it.
            cm.getCookie(origin)?.split(';')
                ?.map { it.substringBefore('=').trim() }
                ?.filter { it.isNotEmpty() }
                ?.forEach { name -> cm.setCookie(origin, "$name=; Max-Age=0; Path=/") }
            // flush persists the expired cookies now rather than at the CookieManager's own pace.
            cm.flush()
        } catch (e: Exception) {
            Log.w(TAG, "falha ao limpar storage/cookies do embed", e)
        }
        // localStorage and sessionStorage can only be cleared by script running on the origin,
        // which needs a WebView.
        if (!canUseWebView()) return
        try {
            val web = WebView(a)
            web.settings.javaScriptEnabled = true
            web.settings.domStorageEnabled = true
            // A WebView é destruída ao terminar a página ou, no máximo, após 5 s.
            val done = Runnable { web.destroy() }
            web.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    mainHandler.removeCallbacks(done)
                    mainHandler.post(done)
                }
            }
            mainHandler.postDelayed(done, 5000L)
            // The base URL puts the inline script on the embed origin, so clear() affects that
            // origin's storage; the script's own try/catch swallows storage errors.
            web.loadDataWithBaseURL(
                "$origin/", "<script>try{localStorage.clear();sessionStorage.clear()}catch(e){}</script>",
                "text/html", "utf-8", null,
            )
        } catch (e: Exception) {
            Log.w(TAG, "falha ao limpar o localStorage do embed", e)
        }
    }

    // ===== Helpers =====

    private fun notifyState() {
        // Observers run on the caller's thread, which is the main thread for calls routed through
        // runOnMain.
        stateObservers.forEach { it.run() }
    }

    // Sem activity atual, inicia numa nova task a partir da aplicação.
    private fun startUi(intent: Intent) {
        // With a current activity the intent starts from it; otherwise NEW_TASK is required to
        // start from the application context.
        val activity = tracker.current
        if (activity != null) activity.startActivity(intent)
        else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            app?.startActivity(intent)
        }
    }

    private fun openInBrowser(url: String) {
        ExternalLinks.open(uiContext(), url)
    }

    private fun deviceLocale(context: Context): String? {
        val locales = context.resources.configuration.locales
        // Uses the first configured locale as a language tag, or null when the list is empty.
        return if (locales.isEmpty) null else locales.get(0)?.toLanguageTag()
    }

    private fun warnNotInitialized(method: String) {
        Log.w(TAG, "BFocus.$method() antes do BFocus.init(): ignorado")
    }

    private const val TAG = "BFocus"
}

package br.com.aldevex.bfocus.widget.core

import br.com.aldevex.bfocus.widget.BFocusReleaseNotesState
import br.com.aldevex.bfocus.widget.BFocusUserHashProvider

/**
 * Sessão do widget (pura; sem Android): estado do launcher, badge, banner de notas, push e troca de
 * identidade. Chamada na main thread; o backend roda em [SessionPlatform.runIo] e o resultado volta
 * por [SessionPlatform.postMain].
 */
internal class WidgetSession(
    settings: WidgetSettings,
    private val userHashProvider: BFocusUserHashProvider?,
    private val api: WidgetApiClient,
    private val platform: SessionPlatform,
    private val store: KeyValueStore,
    private val listener: SessionListener,
) {
    var settings: WidgetSettings = settings
        private set
    var badgeLabel: String = ""
        private set
    var releaseNotes: BFocusReleaseNotesState? = null
        private set
    var primaryColor: String? = null
        private set

    private var foreground = false
    private var disposed = false
    private var fetching = false
    private var lastFetchMs: Long? = null
    private var poll: Cancellable? = null
    private var firstCallDone = false
    private val firstCallWaiters = mutableListOf<() -> Unit>()
    private var lastState: LauncherState? = null
    private var widgetOpen = false
    // Banners pedidos nesta sessão; os confirmados ficam no store.
    private val askedBanners = mutableSetOf<String>()
    private var shownBanner: List<String> = emptyList()

    init {
        badgeLabel = computeBadge()
    }

    fun start(foreground: Boolean) {
        this.foreground = foreground
        pushToken(store)?.let { (token, pushPlatform) -> send(WidgetRequests.pushRegister(settings, token, pushPlatform)) }
        fetch()
    }

    fun setForeground(value: Boolean) {
        foreground = value
        if (value) schedule() else cancelPoll()
    }

    fun refresh() = fetch()

    fun whenFirstCallDone(block: () -> Unit) {
        if (firstCallDone) block() else firstCallWaiters += block
    }

    fun setWidgetOpen(open: Boolean) {
        widgetOpen = open
        // Ao fechar o widget, os banners que ficaram para trás são pedidos.
        if (!open) askBanner()
    }

    fun bannerClosed(done: Boolean) {
        // Sem confirmação, os ids voltam a ser pedidos só na próxima sessão.
        if (!done) return
        store.put(key(BANNERS), (confirmedBanners() + shownBanner).distinct().joinToString("\n"))
    }

    fun onEmbedUnread(count: Int) {
        store.put(key(UNREAD), count.toString())
        updateBadge()
    }

    fun onEmbedSeen(latestEventAt: String?) {
        if (latestEventAt.isNullOrBlank()) return
        val kept = store.get(key(SEEN))
        if (kept != null && !IsoInstant.isAfter(latestEventAt, kept)) return
        store.put(key(SEEN), latestEventAt)
        updateBadge()
    }

    fun onBranding(color: String?) {
        if (!color.isNullOrBlank()) setPrimaryColor(color)
    }

    fun onEmbedError(code: String, detail: String?) {
        // Com provider, o erro de identidade vai à troca de userHash, que só o reporta se falhar.
        if (code in WidgetApiClient.IDENTITY_CODES && userHashProvider != null) fetch(identityError = code)
        else listener.onError(code, detail)
    }

    fun registerPush(token: String, platform: String) {
        storePushToken(store, token, platform)
        send(WidgetRequests.pushRegister(settings, token, platform))
    }

    fun logout() {
        pushToken(store)?.let { (token, _) -> send(WidgetRequests.pushUnregister(settings, token)) }
        listOf(SEEN, UNREAD, BANNERS).forEach { store.remove(key(it)) }
        dispose()
    }

    fun dispose() {
        disposed = true
        cancelPoll()
        firstCallWaiters.clear()
    }

    // ===== Launcher state =====

    /**
     * Busca o estado. Com [identityError] (erro de identidade vindo da página), pula a primeira
     * chamada e vai direto à troca de userHash.
     */
    private fun fetch(identityError: String? = null) {
        if (disposed || fetching) return
        fetching = true
        lastFetchMs = platform.nowMs()
        cancelPoll()
        val s = settings
        platform.runIo {
            var result = identityError?.let { FetchResult.IdentityError(it) } ?: api.launcherState(s)
            var freshHash: String? = null
            val provider = userHashProvider
            if (result is FetchResult.IdentityError && provider != null) {
                freshHash = runCatching { provider.userHash() }.getOrNull()
                    ?.trim()?.takeIf { it.isNotEmpty() && it != s.userHash }
                // Uma única nova tentativa com o hash novo.
                if (freshHash != null) result = api.launcherState(s.withUserHash(freshHash))
            }
            platform.postMain { onFetched(result, freshHash) }
        }
    }

    private fun onFetched(result: FetchResult, freshHash: String?) {
        if (disposed) return
        fetching = false
        if (freshHash != null) {
            settings = settings.withUserHash(freshHash)
            listener.onUserHashChanged()
        }
        when (result) {
            is FetchResult.Success -> apply(result.state)
            is FetchResult.ClientError -> listener.onError(result.code, null)
            is FetchResult.IdentityError -> listener.onError(result.code, null)
            FetchResult.Ignored -> Unit
        }
        if (!firstCallDone) {
            firstCallDone = true
            firstCallWaiters.toList().also { firstCallWaiters.clear() }.forEach { it() }
        }
        schedule()
    }

    private fun apply(state: LauncherState) {
        lastState = state
        state.primaryColor?.let { setPrimaryColor(it) }
        val notes = if (settings.showReleaseNotes) ReleaseNotesPill.from(state.releaseNotes) else null
        if (notes != releaseNotes) {
            releaseNotes = notes
            notes?.let { listener.onReleaseNotesChanged(it) }
        }
        updateBadge()
        askBanner()
    }

    /** Próxima busca um intervalo após a última, só em primeiro plano. */
    private fun schedule() {
        cancelPoll()
        val last = lastFetchMs
        if (disposed || fetching || !foreground || last == null) return
        val due = last + settings.pollIntervalSeconds * 1000L - platform.nowMs()
        if (due <= 0) fetch() else poll = platform.postMainDelayed(due) { poll = null; fetch() }
    }

    private fun cancelPoll() {
        poll?.cancel()
        poll = null
    }

    private fun setPrimaryColor(color: String) {
        if (color == primaryColor) return
        primaryColor = color
        listener.onPrimaryColorChanged(color)
    }

    // ===== Badge =====

    private fun updateBadge() {
        val label = computeBadge()
        if (label == badgeLabel) return
        badgeLabel = label
        listener.onBadgeChanged(label)
    }

    private fun computeBadge(): String {
        val count = store.get(key(UNREAD))?.toIntOrNull() ?: 0
        val latest = lastState?.latestEventAt
        val seen = store.get(key(SEEN))
        val newActivity = latest != null && (seen == null || IsoInstant.isAfter(latest, seen))
        return when {
            count > 99 -> "99+"
            count > 0 -> count.toString()
            newActivity -> "•"
            else -> ""
        }
    }

    // ===== Banner de notas =====

    private fun askBanner() {
        val s = settings
        if (!s.showReleaseNotes || !s.autoShowReleaseBanner || widgetOpen) return
        val confirmed = confirmedBanners()
        val ids = lastState?.releaseNotes?.bannerIds.orEmpty()
            .filter { it !in confirmed && it !in askedBanners }
        if (ids.isEmpty()) return
        askedBanners += ids
        shownBanner = ids
        listener.onShowBanner(ids)
    }

    private fun confirmedBanners(): List<String> =
        store.get(key(BANNERS))?.split("\n")?.filter { it.isNotEmpty() } ?: emptyList()

    // ===== Helpers =====

    private fun send(spec: HttpRequestSpec) = platform.runIo { api.push(spec) }

    private fun key(name: String) = "$name:${settings.identityKey}"

    companion object {
        private const val SEEN = "seen"
        private const val UNREAD = "unread"
        private const val BANNERS = "banners"
        private const val PUSH_TOKEN = "push.token"
        private const val PUSH_PLATFORM = "push.platform"

        /** Guarda o token para a sessão atual ou a próxima. */
        fun storePushToken(store: KeyValueStore, token: String, platform: String) {
            store.put(PUSH_TOKEN, token)
            store.put(PUSH_PLATFORM, platform)
        }

        private fun pushToken(store: KeyValueStore): Pair<String, String>? =
            store.get(PUSH_TOKEN)?.let { it to (store.get(PUSH_PLATFORM) ?: "android") }
    }
}

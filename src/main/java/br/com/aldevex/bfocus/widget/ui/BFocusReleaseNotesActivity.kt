package br.com.aldevex.bfocus.widget.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import br.com.aldevex.bfocus.widget.BFocus
import br.com.aldevex.bfocus.widget.core.EmbedMessage
import br.com.aldevex.bfocus.widget.core.EmbedPage
import br.com.aldevex.bfocus.widget.core.EmbedUrl
import br.com.aldevex.bfocus.widget.core.WidgetSession
import br.com.aldevex.bfocus.widget.core.WidgetStrings

/**
 * Activity que hospeda a janela/aba de Novidades.
 *
 * Modo **histórico** (padrão): aba "Novidades" completa. Fecha com o "x" do widget ou com o back.
 *
 * Modo **banner**: abre a(s) nota(s) com os ids recebidos, como banner. Ao receber o `done`
 * do widget (usuário confirmou), fecha e informa ao BFocus que foi confirmado. O back não fecha
 * nesse modo: finalizá-la é decisão da página.
 */
class BFocusReleaseNotesActivity : EmbedActivity() {

    override fun strings(): WidgetStrings = BFocus.strings()

    override fun primaryColor(): Int = BFocus.primaryColorInt

    private var controller: EmbedController? = null
    private var banner = false
    private var ids: List<String> = emptyList()
    private var done = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!BFocus.isInitialized) {
            finish()
            return
        }
        readIntent(intent)
        buildLayout()

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // In the banner the page decides when to close; in history mode back closes.
                if (!banner) finish()
            }
        })

        BFocus.registerEmbedActivity(this)
        createEmbed()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A banner request arriving while the history is open switches this activity to the banner,
        // and becomes its intent so that a recreation stays in the banner.
        if (intent.getBooleanExtra(EXTRA_BANNER, false) && !banner) {
            setIntent(intent)
            readIntent(intent)
            reloadEmbed()
        }
    }

    override fun onDestroy() {
        controller?.destroy()
        controller = null
        BFocus.unregisterEmbedActivity(this)
        // Only a real close reports the banner, not a recreation. done is true only if RnDone
        // arrived first; otherwise the banner counts as not confirmed.
        if (banner && isFinishing) BFocus.onBannerClosed(done)
        super.onDestroy()
    }

    override fun onRetry() {
        controller?.retry()
    }

    private fun readIntent(intent: Intent) {
        banner = intent.getBooleanExtra(EXTRA_BANNER, false)
        // A missing ids extra becomes an empty list rather than null.
        ids = intent.getStringArrayListExtra(EXTRA_IDS) ?: emptyList()
    }

    /** Torna a montar o widget com o modo e os ids atuais. */
    fun reloadEmbed() {
        controller?.let {
            // Detached from this activity before being destroyed. The new controller attaches to
            // the same container.
            it.detach(this)
            it.destroy()
        }
        controller = null
        createEmbed()
    }

    private fun createEmbed() {
        val session = BFocus.currentSession()
        if (session == null) {
            finish()
            return
        }
        val c = BFocus.newEmbedController(
            onMessage = ::onMessage,
            onGone = { finish() }
        )
        if (c == null) {
            finish()
            return
        }
        controller = c
        c.attach(this, container, this)
        // Espera a primeira chamada da sessão terminar antes de carregar a página.
        session.whenFirstCallDone {
            // The callback can run after reloadEmbed or onDestroy has replaced or cleared the
            // controller. The identity check keeps a stale controller from loading the page.
            if (controller !== c) return@whenFirstCallDone
            c.load(
                EmbedUrl.build(
                    s = session.settings,
                    page = EmbedPage.RELEASE_NOTES,
                    view = if (banner) "banner" else "history",
                    ids = if (banner) ids else emptyList()
                )
            )
        }
    }

    private fun onMessage(msg: EmbedMessage) {
        // Done and close messages are consumed here in both modes. Only other messages reach the
        // common handler.
        when (msg) {
            is EmbedMessage.RnDone -> if (banner) {
                done = true
                finish()
            }
            // Close requests only close in history mode.
            is EmbedMessage.RnCloseHistory, is EmbedMessage.Close -> if (!banner) finish()
            else -> BFocus.onCommonEmbedMessage(this, msg)
        }
    }

    companion object {
        private const val EXTRA_BANNER = "br.com.aldevex.bfocus.widget.BANNER"
        private const val EXTRA_IDS = "br.com.aldevex.bfocus.widget.IDS"

        /** Intent da janela de Novidades: `bannerIds == null` abre o histórico; senão, banner com esses ids. */
        fun intent(context: Context, bannerIds: List<String>?): Intent =
            Intent(context, BFocusReleaseNotesActivity::class.java).apply {
                // The mode follows null-ness alone: an empty list still opens the banner, just
                // with no ids.
                putExtra(EXTRA_BANNER, bannerIds != null)
                if (bannerIds != null) putStringArrayListExtra(EXTRA_IDS, ArrayList(bannerIds))
            }
    }
}

package br.com.aldevex.bfocus.widget.ui

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import br.com.aldevex.bfocus.widget.BFocus
import br.com.aldevex.bfocus.widget.core.WidgetStrings

/**
 * Activity container para o widget de feedback.
 * Liga o widget mantido pelo BFocus ao container desta Activity
 * (via [BFocus.attachWidget]).
 */
class BFocusWidgetActivity : EmbedActivity() {

    override fun strings(): WidgetStrings = BFocus.strings()

    override fun primaryColor(): Int = BFocus.primaryColorInt

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!BFocus.isInitialized) {
            finish()
            return
        }
        buildLayout()

        // Voltar fecha o widget direto.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        })

        if (!BFocus.attachWidget(this, container)) finish()
    }

    override fun onStart() {
        super.onStart()
        BFocus.onWidgetVisible(this, true)
    }

    override fun onStop() {
        super.onStop()
        // While external UI launched from this activity covers it, the widget is still reported as
        // visible.
        if (!launchingExternalUi) BFocus.onWidgetVisible(this, false)
    }

    override fun onDestroy() {
        // isFinishing separates a real close from a recreation, such as a configuration change.
        BFocus.detachWidget(this, isFinishing)
        super.onDestroy()
    }

    override fun onRetry() {
        BFocus.retryWidget()
    }

    /** Torna a ligar o widget ao container desta Activity. */
    fun rebind() {
        // A finishing activity is not reattached. A failed attach closes it.
        if (!isFinishing && !BFocus.attachWidget(this, container)) finish()
    }
}

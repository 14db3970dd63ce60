package br.com.aldevex.bfocus.widget.ui

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

/**
 * A UI que exibe a WebView. O controlador não guarda Activity nem ciclo de vida;
 * pendura uma UI por vez.
 */
interface EmbedUi {
    /** Aplica o estado. */
    fun render(state: EmbedController.State)

    /**
     * Abre o picker de arquivo. Se recusar (retornar false), o controlador completa o
     * callback com null sozinho.
     */
    fun showFileChooser(
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams,
    ): Boolean
}

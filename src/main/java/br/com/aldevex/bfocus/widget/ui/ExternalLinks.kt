/*
 * Opens URLs outside the embed with an ACTION_VIEW intent, but only those NavigationPolicy
 * approves.
 */
package br.com.aldevex.bfocus.widget.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import br.com.aldevex.bfocus.widget.core.NavigationPolicy
import br.com.aldevex.bfocus.widget.core.UrlRules

/** Abre fora do embed os links que a política considera seguros. */
object ExternalLinks {

    fun open(context: Context, url: String) {
        if (!NavigationPolicy.isSafeExternal(url)) return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            if (UrlRules.scheme(url) in setOf("http", "https")) {
                // BROWSABLE limits web links to activities that accept browsable intents.
                addCategory(Intent.CATEGORY_BROWSABLE)
            }
            // Starting an activity from a non-Activity context requires a new task.
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w("BFocus", "nenhum app para abrir o link")
        }
    }
}

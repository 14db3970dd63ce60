package br.com.aldevex.bfocus.widget.core

import br.com.aldevex.bfocus.widget.BFocusTarget
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Destino da API pública (`BFocusTarget`) normalizado para um payload JSON.
 * Lista = `view:"list"`.
 */
internal data class NavigateTarget(val view: String, val ticketId: String? = null, val conversationId: String? = null) {
    /** Parâmetro de abertura da view — null se a view não tem parâmetro. */
    fun openParam(): String? = when (view) {
        "ticket" -> ticketId?.let { "ticket:$it" }
        "new" -> "new"
        "chat" -> "chat"
        else -> null // "list": sem parâmetro de navegação
    }

    /** Payload JSON do destino. */
    fun toJson(): JsonObject = buildJsonObject {
        // The view is always written; ids are added only when non-null, so they never appear as
        // JSON null.
        put("view", view)
        ticketId?.let { put("ticketId", it) }
        conversationId?.let { put("conversationId", it) }
    }

    companion object {
        /**
         * The when has no else branch, so a new BFocusTarget case fails to compile here until it
         * is mapped.
         */
        fun from(target: BFocusTarget): NavigateTarget = when (target) {
            BFocusTarget.TicketList -> NavigateTarget("list")
            BFocusTarget.NewTicket -> NavigateTarget("new")
            is BFocusTarget.Ticket -> NavigateTarget("ticket", ticketId = target.ticketId)
            is BFocusTarget.Chat -> NavigateTarget("chat", conversationId = target.conversationId)
        }
    }
}

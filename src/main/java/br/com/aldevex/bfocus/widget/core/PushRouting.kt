package br.com.aldevex.bfocus.widget.core

/**
 * Decide o destino de navegação a partir dos dados (string-string) de um push.
 * Pushes sem bfocus == "1" não são do bFocus e devolvem null.
 */
object PushRouting {
    fun isBFocus(data: Map<String, String>): Boolean = data["bfocus"] == "1"

    internal fun route(data: Map<String, String>): NavigateTarget? {
        if (!isBFocus(data)) return null
        // A blank ticket_id counts as absent, so a ticket push without one falls back to the list.
        val ticketId = data["ticket_id"]?.takeIf { it.isNotBlank() }
        return when (data["type"]) {
            "ticket.reply", "ticket.status" ->
                if (ticketId != null) NavigateTarget("ticket", ticketId) else NavigateTarget("list")

            "chat.message" -> {
                val conversationId = data["conversation_id"]?.takeIf { it.isNotBlank() }
                // Chat still opens without a conversation id; a blank one becomes null.
                NavigateTarget("chat", conversationId = conversationId)
            }

            else -> NavigateTarget("list")
        }
    }
}

package br.com.aldevex.bfocus.widget

/** Destino ao abrir o widget. */
sealed class BFocusTarget {
  data object TicketList : BFocusTarget()
  data object NewTicket : BFocusTarget()
  data class Ticket(val ticketId: String) : BFocusTarget()
  /** Sem conversationId, abre o chat. */
  data class Chat @JvmOverloads constructor(val conversationId: String? = null) : BFocusTarget()
}

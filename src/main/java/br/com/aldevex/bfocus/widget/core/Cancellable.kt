package br.com.aldevex.bfocus.widget.core

/** Handle de uma tarefa agendada. */
fun interface Cancellable {
    fun cancel()
}

package br.com.aldevex.bfocus.widget.core

/** Tempo/agendamento/threads injetáveis. */
interface SessionPlatform {
    /** Agora na main thread. */
    fun postMain(task: () -> Unit)
    /** Agenda na main thread; retorna handle pra cancelar. */
    fun postMainDelayed(delayMs: Long, task: () -> Unit): Cancellable
    /** Executa FORA da main thread. */
    fun runIo(task: () -> Unit)
    /** Tempo atual em ms. */
    fun nowMs(): Long
}

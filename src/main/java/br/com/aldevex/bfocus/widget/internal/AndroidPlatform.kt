package br.com.aldevex.bfocus.widget.internal

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import br.com.aldevex.bfocus.widget.core.Cancellable
import br.com.aldevex.bfocus.widget.core.SessionPlatform

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal val mainHandler = Handler(Looper.getMainLooper())

/** Implementação Android de `SessionPlatform`: tarefas de UI no Looper principal e I/O
 *  numa única thread daemon de fundo. */
internal object AndroidPlatform : SessionPlatform {
    /** Thread única de I/O; exceções das tarefas são só registradas em log. */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "bfocus-widget-io").apply { isDaemon = true }
    }

    // Monotonic clock that keeps counting in deep sleep and ignores wall-clock changes, so delays
    // and intervals stay consistent.
    override fun nowMs(): Long = SystemClock.elapsedRealtime()

    override fun postMainDelayed(delayMs: Long, task: () -> Unit): Cancellable {
        // One Runnable instance is kept so `removeCallbacks` can match it; a fresh wrapper would
        // not be removed.
        val runnable = Runnable { task() }
        mainHandler.postDelayed(runnable, delayMs)
        return Cancellable { mainHandler.removeCallbacks(runnable) }
    }

    override fun postMain(task: () -> Unit) {
        mainHandler.post { task() }
    }

    override fun runIo(task: () -> Unit) {
        io.execute {
            try {
                task()
            } catch (error: Exception) {
                // The task is dropped after logging; the thread keeps serving later tasks.
                Log.w("BFocus", "falha em tarefa de fundo", error)
            }
        }
    }
}

/** Executa [block] já, se estiver na main thread; senão, posta no [mainHandler]. */
internal fun runOnMain(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
}

package br.com.aldevex.bfocus.widget

/** Gera um userHash novo quando o backend recusa a identidade; chamado fora da main thread. */
fun interface BFocusUserHashProvider {
  fun userHash(): String?
}

package br.com.aldevex.bfocus.widget.core

/**
 * Decisão de navegação da WebView: only-origin + externas por scheme seguro, demais
 * bloqueadas. A origem é verificada ANTES do scheme: uma URL da mesma origem do
 * embedOrigin é ALLOW (navegação interna); só origem diferente cai no set de externas;
 * o resto é BLOCK.
 */
internal enum class NavDecision { ALLOW, EXTERNAL, BLOCK }

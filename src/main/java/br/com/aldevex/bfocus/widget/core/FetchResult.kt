/*
 * Result of a fetch: a loaded LauncherState, a client error with status and code, an identity
 * error, or ignored.
 */
package br.com.aldevex.bfocus.widget.core

sealed class FetchResult {
    data class Success(val state: LauncherState) : FetchResult()
    data class ClientError(val status: Int, val code: String) : FetchResult()
    data class IdentityError(val code: String) : FetchResult()
    data object Ignored : FetchResult()
}

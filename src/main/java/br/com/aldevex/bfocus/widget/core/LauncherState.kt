/*
 * Builds a typed launcher snapshot from a JSON payload in one pass, reading the nested "tickets",
 * "chat" and "release_notes" objects with the JsonObject readers. Missing or mistyped fields fall
 * back to null, zero, false or an empty list, so a partial payload still yields a state.
 */
package br.com.aldevex.bfocus.widget.core

import kotlinx.serialization.json.JsonObject

/**
 * Estado unificado do launcher: tipado e extraído uma vez de um `JsonObject`.
 */
data class LauncherState(
    val primaryColor: String?,
    val openCount: Int,
    val totalCount: Int,
    val latestEventAt: String?,
    val chatEnabled: Boolean,
    val activeConversationId: String?,
    val releaseNotes: ReleaseNotesInfo,
) {
    companion object {
        fun parse(data: JsonObject): LauncherState {
            val tickets = data.obj("tickets")
            val chat = data.obj("chat")
            // Blank color and event time count as absent; a blank activeConversationId is kept.
            return LauncherState(
                primaryColor = data.str("primary_color")?.takeIf { it.isNotBlank() },
                openCount = tickets?.int("open_count") ?: 0,
                totalCount = tickets?.int("total_count") ?: 0,
                latestEventAt = tickets?.str("latest_event_at")?.takeIf { it.isNotBlank() },
                chatEnabled = chat?.bool("enabled") ?: false,
                activeConversationId = chat?.str("active_conversation_id"),
                releaseNotes = parseReleaseNotes(data.obj("release_notes")),
            )
        }

        /**
         * Accepts null, so a missing release_notes object yields no badge, no banners and
         * hasUnseen false.
         */
        fun parseReleaseNotes(rn: JsonObject?): ReleaseNotesInfo = ReleaseNotesInfo(
            badgeVersion = rn?.str("badge_version"),
            productColor = rn?.obj("product")?.str("color"),
            bannerIds = rn?.strList("banner_ids") ?: emptyList(),
            hasUnseen = rn?.bool("has_unseen") ?: false,
        )
    }
}

/*
 * Lists the notification channels with their ids and importance, and picks one for each update.
 * forUpdate sends invites to INVITES. For new messages it checks reaction first, then mention,
 * then DM, and falls back to group messages.
 */
package dev.ipf.whitenoise.android.notifications

import dev.ipf.marmotkit.NotificationTriggerFfi
import dev.ipf.marmotkit.NotificationUpdateFfi

internal enum class NotificationChannelSpec(
    val id: String,
    val importance: ChannelImportance,
) {
    /**
     * The id strings are the system channel ids, so changing one creates a separate channel.
     */
    DIRECT_MESSAGES("messages_dm", ChannelImportance.HIGH),
    GROUP_MESSAGES("messages_group", ChannelImportance.HIGH),
    MENTIONS("mentions", ChannelImportance.HIGH),
    REACTIONS("reactions_v2", ChannelImportance.HIGH),
    INVITES("invites_v2", ChannelImportance.HIGH),
    ;

    companion object {
        fun forUpdate(update: NotificationUpdateFfi): NotificationChannelSpec =
            when (update.trigger) {
                NotificationTriggerFfi.GROUP_INVITE -> INVITES
                NotificationTriggerFfi.NEW_MESSAGE ->
                    when {
                        LocalNotificationFormatter.isReaction(update) -> REACTIONS
                        update.isMention -> MENTIONS
                        update.isDm -> DIRECT_MESSAGES
                        else -> GROUP_MESSAGES
                    }
            }
    }
}

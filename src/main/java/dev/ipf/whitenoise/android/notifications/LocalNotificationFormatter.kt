package dev.ipf.whitenoise.android.notifications

import android.content.res.Resources
import dev.ipf.marmotkit.KIND_REACTION
import dev.ipf.marmotkit.NotificationTriggerFfi
import dev.ipf.marmotkit.NotificationUpdateFfi
import dev.ipf.whitenoise.android.R

/** What one notification shows: the conversation's [title] and one line from the sender. */
internal data class LocalNotificationContent(
    val senderName: String,
    val senderKey: String,
    val title: String,
    val text: String,
)

internal object LocalNotificationFormatter {
    fun isReaction(update: NotificationUpdateFfi): Boolean = update.kind == KIND_REACTION

    /** A DM is titled by its sender, a group by its name; a reaction's body is its emoji. */
    fun content(
        resources: Resources,
        update: NotificationUpdateFfi,
        senderName: String,
    ): LocalNotificationContent {
        val text = when {
            update.trigger == NotificationTriggerFfi.GROUP_INVITE ->
                update.groupName?.let { resources.getString(R.string.notification_invited_you_to, it) }
                    ?: resources.getString(R.string.notification_invited_you)
            isReaction(update) -> resources.getString(R.string.notification_reacted, senderName, update.body)
            else -> update.body
        }
        val title = if (update.isDm) {
            senderName
        } else {
            update.groupName ?: resources.getString(R.string.notification_unnamed_group)
        }
        return LocalNotificationContent(
            senderName = senderName,
            senderKey = update.senderPubkeyHex,
            title = title,
            text = text,
        )
    }
}

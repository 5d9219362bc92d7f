/*
 * Stateless helpers that turn core message records into what the UI shows. They pick a body text,
 * placeholder copy for deleted or media-only messages, the text to forward, and whether a sender
 * avatar is drawn.
 */
package dev.ipf.whitenoise.android.core

import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.marmotkit.KIND_GROUP_SYSTEM
import dev.ipf.marmotkit.ProjectedMessageFfi

object MessageProjector {
    fun isGroupSystem(record: AppMessageRecordFfi): Boolean = record.kind == KIND_GROUP_SYSTEM

    fun isDeleted(messageIdHex: String, deletedIds: Set<String>): Boolean = messageIdHex in deletedIds

    /** The text, or the attachment label for a media message without text. */
    fun displayBody(record: AppMessageRecordFfi, copy: MessageTextCopy): String =
        record.plaintext.ifBlank {
            // Reached only when the plaintext is blank. If no tag has imeta or _media_pending as
            // its first value, the blank text itself is returned unchanged.
            if (record.tags.any { it.values.firstOrNull() in MEDIA_TAGS }) copy.attachment else record.plaintext
        }

    /**
     * Edited text takes precedence over the original. The result is null when the chosen text is
     * blank, so there is nothing to forward.
     */
    fun forwardableText(record: AppMessageRecordFfi, editedText: String?): String? =
        (editedText ?: record.plaintext).takeIf { it.isNotBlank() }

    /**
     * _media_pending is the tag ConversationController puts on a local attachment send until it is
     * uploaded.
     */
    private val MEDIA_TAGS = setOf("imeta", "_media_pending")
}

object TimelineProjector {
    fun displayBody(projected: ProjectedMessageFfi, copy: MessageTextCopy): String =
        if (projected.deleted) copy.messageDeleted else projected.plaintext
}

object GroupProjector {
    /**
     * Avatars are drawn only for other people's messages in chats of three or more members. A
     * two-member chat never shows them.
     */
    fun shouldShowTranscriptSenderAvatar(memberCount: Int, mine: Boolean): Boolean = !mine && memberCount > 2
}

package dev.ipf.whitenoise.android.core

import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.marmotkit.KIND_GROUP_SYSTEM
import dev.ipf.marmotkit.ProjectedMessageFfi

/** What a bare message record shows and offers. */
object MessageProjector {
    fun isGroupSystem(record: AppMessageRecordFfi): Boolean = record.kind == KIND_GROUP_SYSTEM

    /** Deleted locally ahead of the projection: the controller keeps these ids. */
    fun isDeleted(messageIdHex: String, deletedIds: Set<String>): Boolean = messageIdHex in deletedIds

    /** The text, or the attachment label for a media message without text. */
    fun displayBody(record: AppMessageRecordFfi, copy: MessageTextCopy): String =
        record.plaintext.ifBlank {
            if (record.tags.any { it.values.firstOrNull() in MEDIA_TAGS }) copy.attachment else record.plaintext
        }

    /** The text a forward sends: the latest edit, else the record's text; null when there is none. */
    fun forwardableText(record: AppMessageRecordFfi, editedText: String?): String? =
        (editedText ?: record.plaintext).takeIf { it.isNotBlank() }

    private val MEDIA_TAGS = setOf("imeta", "_media_pending")
}

/** What a projected timeline record shows. */
object TimelineProjector {
    fun displayBody(projected: ProjectedMessageFfi, copy: MessageTextCopy): String =
        if (projected.deleted) copy.messageDeleted else projected.plaintext
}

/** Group rules of the transcript. */
object GroupProjector {
    /** Others' messages carry the sender's avatar (and name) only in a group of more than two. */
    fun shouldShowTranscriptSenderAvatar(memberCount: Int, mine: Boolean): Boolean = !mine && memberCount > 2
}

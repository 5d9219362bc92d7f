// Stand-in for the core library dev.ipf.marmotkit (not served): the records its API hands out.
// Written from the app's calls; only what the app uses.
package dev.ipf.marmotkit

/** Event kinds the stand-in's relay carries. */
const val KIND_DELETION: ULong = 5uL
const val KIND_REACTION: ULong = 7uL
const val KIND_CHAT: ULong = 9uL
const val KIND_EDIT: ULong = 1010uL
const val KIND_GROUP_SYSTEM: ULong = 1210uL

/** A local account; [label] is its account ref in the app. */
data class AccountFfi(
    val label: String,
    val accountIdHex: String,
    val npub: String,
)

data class ProfileFfi(
    val pubkeyHex: String,
    val name: String?,
    val pictureUrl: String?,
)

/** A group as one account sees it: [archived] and [pendingInvite] are that account's. */
data class GroupFfi(
    val groupIdHex: String,
    val name: String?,
    val isDm: Boolean,
    val members: List<String>,
    val admins: List<String>,
    val archived: Boolean,
    val pendingInvite: Boolean,
    val disappearingSeconds: ULong?,
)

data class MessageTagFfi(val values: List<String>)

data class AppMessageRecordFfi(
    val messageIdHex: String,
    val groupIdHex: String,
    val sender: String,
    val kind: ULong,
    val plaintext: String,
    val tags: List<MessageTagFfi>,
    val recordedAt: ULong,
    val contentTokens: MarkdownDocumentFfi,
)

data class MarkdownDocumentFfi(val blocks: List<MarkdownBlockFfi>)

sealed interface MarkdownBlockFfi {
    data class Paragraph(val inlines: List<MarkdownInlineFfi>) : MarkdownBlockFfi
    data class CodeBlock(val text: String) : MarkdownBlockFfi
}

sealed interface MarkdownInlineFfi {
    data class Text(val text: String) : MarkdownInlineFfi
    data class Bold(val children: List<MarkdownInlineFfi>) : MarkdownInlineFfi
    data class Italic(val children: List<MarkdownInlineFfi>) : MarkdownInlineFfi
    data class Code(val text: String) : MarkdownInlineFfi
    data class Link(val url: String, val text: String) : MarkdownInlineFfi
    data class Mention(val pubkeyHex: String, val npub: String) : MarkdownInlineFfi
    data object LineBreak : MarkdownInlineFfi
}

/** One member's reaction: who, and the id of the reaction event (a deletion of it takes it back). */
data class ReactionFfi(val pubkeyHex: String, val reactionIdHex: String)

data class ReactionTallyFfi(
    val emoji: String,
    val count: UInt,
    val reactors: List<ReactionFfi>,
)

data class ReactionSummaryFfi(val byEmoji: List<ReactionTallyFfi>)

data class MessageEditFfi(val text: String, val recordedAt: ULong)

/** A chat record with the reactions, deletions and edits that target it folded in. */
data class ProjectedMessageFfi(
    val messageIdHex: String,
    val plaintext: String,
    val deleted: Boolean,
    val invalidationStatus: String?,
    val reactions: ReactionSummaryFfi,
    val edits: List<MessageEditFfi>,
    val replyToMessageIdHex: String?,
)

data class TimelineMessageRecordFfi(
    val message: AppMessageRecordFfi,
    val projected: ProjectedMessageFfi,
)

data class TimelinePageFfi(val messages: List<TimelineMessageRecordFfi>)

/**
 * Without [beforeMessageIdHex] or [afterMessageIdHex] the newest [limit] records; with before, the
 * newest [limit] older than it; with after, the oldest [limit] newer than it.
 */
data class TimelineMessageQueryFfi(
    val groupIdHex: String,
    val beforeMessageIdHex: String?,
    val sinceRecordedAt: ULong?,
    val untilRecordedAt: ULong?,
    val kinds: List<ULong>?,
    val afterMessageIdHex: String?,
    val limit: UInt,
    val senderPubkeyHex: String?,
)

data class SendSummaryFfi(
    val messageIdHex: String,
    val groupIdHex: String,
    val recordedAt: ULong,
)

/** Thrown by sends, uploads and group changes; [retryable] tells a transient failure. */
class MarmotException(message: String, val retryable: Boolean) : Exception(message)

enum class ChatListUpdateTriggerFfi { NEW_MESSAGE, MESSAGE_CHANGED, READ, GROUP_CHANGED, REMOVED }

data class ChatListRowFfi(
    val group: GroupFfi,
    val title: String,
    val dmPeerPubkeyHex: String?,
    val lastMessage: AppMessageRecordFfi?,
    val lastActivityAt: ULong,
    val unreadCount: UInt,
)

sealed class ChatListSubscriptionUpdateFfi {
    data class Row(val row: ChatListRowFfi, val trigger: ChatListUpdateTriggerFfi) : ChatListSubscriptionUpdateFfi()
    data class RemoveRow(val groupIdHex: String, val trigger: ChatListUpdateTriggerFfi) : ChatListSubscriptionUpdateFfi()
}

enum class NotificationTriggerFfi { GROUP_INVITE, NEW_MESSAGE }

data class NotificationUpdateFfi(
    val trigger: NotificationTriggerFfi,
    val isMention: Boolean,
    val isDm: Boolean,
    val accountRef: String,
    val accountPubkeyHex: String,
    val groupIdHex: String,
    val groupName: String?,
    val messageIdHex: String?,
    val kind: ULong,
    val senderPubkeyHex: String,
    val senderName: String?,
    val senderPictureUrl: String?,
    val body: String,
)

/** An encrypted blob on the media store; the pending-upload placeholders leave the last five out. */
data class MediaAttachmentReferenceFfi(
    val urls: List<String>,
    val originalHashHex: String,
    val nonceHex: String,
    val schemeVersion: String,
    val filename: String,
    val mediaType: String,
    val messageEncoding: String,
    val size: ULong,
    val dim: String? = null,
    val thumbhash: String? = null,
    val fallbacks: List<String>? = null,
    val notes: String? = null,
    val mainline: String? = null,
) {
    /** The blob is stored under the SHA-256 of its ciphertext, the last segment of its url. */
    val ciphertextSha256: String
        get() = urls.firstOrNull()?.substringAfterLast('/').orEmpty()
}

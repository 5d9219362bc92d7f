/*
 * Holds one open conversation of an account. Its timeline combines confirmed core records, oldest
 * first, with local placeholder sends appended after them. run subscribes to chat list updates and
 * then reloads the page window on each change to this group. Sends, reactions, deletions and edits
 * go through the core and then trigger a reload. deletedMessageIds marks deletions optimistically
 * until the core reports them. Attachment sends stay local, with their bytes held, until deliver
 * uploads them and the message is confirmed.
 */
package dev.ipf.whitenoise.android.state

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.marmotkit.ChatListSubscriptionUpdateFfi
import dev.ipf.marmotkit.KIND_CHAT
import dev.ipf.marmotkit.KIND_DELETION
import dev.ipf.marmotkit.KIND_EDIT
import dev.ipf.marmotkit.KIND_REACTION
import dev.ipf.marmotkit.MarkdownDocumentFfi
import dev.ipf.marmotkit.MarmotException
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.marmotkit.MessageTagFfi
import dev.ipf.marmotkit.ProjectedMessageFfi
import dev.ipf.marmotkit.ReactionTallyFfi
import dev.ipf.marmotkit.TimelineMessageQueryFfi
import dev.ipf.marmotkit.TimelineMessageRecordFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.EditState
import dev.ipf.whitenoise.android.core.LeaveAction
import dev.ipf.whitenoise.android.core.MessageTextCopy
import dev.ipf.whitenoise.android.media.MediaReferenceParser
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/** Delivery state of a message in the timeline; only the user's own sends leave [Sent]. */
enum class MessageStatus { Sending, Sent, Failed, Nevis }

/** One timeline row: the core's record, its projection (null for a local send), and its status. */
data class TimelineMessage(
    val record: AppMessageRecordFfi,
    val projected: ProjectedMessageFfi?,
    val status: MessageStatus,
    val mine: Boolean,
    val senderDisplayName: String,
)

/** An attachment of a local send, held until its upload is confirmed. */
data class PendingAttachment(
    val fileName: String,
    val mediaType: String,
    val dim: String?,
    val thumbhash: String?,
    val bytes: ByteArray,
)

/** What a reply shows of the message it answers. */
data class ReplyDisplay(
    val messageIdHex: String,
    val sender: String,
    val body: String,
    val mediaKind: String?,
)

/** One member's reaction to a message. */
data class Reactor(val pubkeyHex: String, val emoji: String, val isSelf: Boolean)

/**
 * Marks ids made by localMessage. Such ids are never passed to the core for read marks or
 * deletion.
 */
const val LOCAL_MESSAGE_PREFIX = "local-"

/** Deleting for everyone needs write access, a delivered live message, and ownership or admin rights. */
fun canDeleteMessageForEveryone(
    canWrite: Boolean,
    mine: Boolean,
    selfIsAdmin: Boolean,
    messageIdHex: String,
    isDeleted: Boolean,
): Boolean = canWrite && !isDeleted && messageIdHex.isNotBlank() &&
    !messageIdHex.startsWith(LOCAL_MESSAGE_PREFIX) && (mine || selfIsAdmin)

/** One open conversation of [accountRef]. [run] loads it and keeps it live while the screen shows it. */
class ConversationController(
    val appState: WhiteNoiseAppState,
    private val accountRef: String,
    chat: ChatListItem,
) {
    private val marmot = appState.marmot
    // Construction throws if no account has accountRef as its label.
    private val selfPubkeyHex = appState.accounts.first { it.label == accountRef }.accountIdHex
    // Used to create the DM when the group id is still empty.
    private val dmPeerPubkeyHex = chat.row.dmPeerPubkeyHex
    // Oldest first. loadOlder prepends to it, and reload replaces it.
    private var confirmed: List<TimelineMessageRecordFfi> by mutableStateOf(emptyList())
    private val localSends = mutableStateListOf<TimelineMessage>()
    // True only while a send with attachments is uploading. The entry is removed whatever the
    // outcome.
    private val uploadsInFlight = mutableStateMapOf<String, Boolean>()
    // Skips repeated markRead calls for the same message.
    private var lastReadMark: String? = null

    // Replaced from subscription rows, after accepting or archiving, and when deliver creates a
    // DM.
    var group by mutableStateOf(chat.group)
        private set
    var isLoading by mutableStateOf(true)
        private set
    var hasOlder by mutableStateOf(false)
        private set
    val membersLoaded get() = !isLoading

    /** True once the user has left or declined, or the group went away. */
    var removed by mutableStateOf(false)
        private set
    // Optimistic: an id is added before its deletion is sent, removed on failure, and dropped once
    // a reload shows the record as deleted.
    var deletedMessageIds: Set<String> by mutableStateOf(emptySet())
        private set
    var replyingTo: AppMessageRecordFfi? by mutableStateOf(null)
    var editingMessageId: String? by mutableStateOf(null)
    // Keyed by local message id, and holds the bytes until the send is confirmed.
    val pendingAttachments = mutableStateMapOf<String, List<PendingAttachment>>()
    // Keyed by the confirmed message id. These references are used in place of tag parsing by
    // showMedia.
    val mediaReferences = mutableStateMapOf<String, List<MediaAttachmentReferenceFfi>>()

    val members: List<String>
        get() = group.members
    val canSendMessages: Boolean
        get() = !removed && !group.pendingInvite && selfPubkeyHex in group.members

    // Recomputed when confirmed, localSends, group or the read display state change. Hidden
    // messages are filtered out, and local sends always come last.
    val timeline: List<TimelineMessage> by derivedStateOf {
        val hidden = appState.hiddenMessageIds(accountRef, group.groupIdHex)
        confirmed.filterNot { it.message.messageIdHex in hidden }.map { entry ->
            TimelineMessage(
                record = entry.message,
                projected = entry.projected,
                status = MessageStatus.Sent,
                mine = entry.message.sender == selfPubkeyHex,
                senderDisplayName = appState.displayName(entry.message.sender),
            )
        } + localSends
    }

    // Only messages with at least one edit are included. Their latestText is the projected
    // plaintext.
    val editsByTarget: Map<String, EditState> by derivedStateOf {
        confirmed.filter { it.projected.edits.isNotEmpty() }.associate {
            it.message.messageIdHex to EditState(it.projected.plaintext, it.projected.edits.size, it.projected.edits)
        }
    }

    val reactions: Map<String, List<ReactionTallyFfi>> by derivedStateOf {
        confirmed.filter { it.projected.reactions.byEmoji.isNotEmpty() }
            .associate { it.message.messageIdHex to it.projected.reactions.byEmoji }
    }

    /** Loads the newest page, then reloads on every change of this group until cancelled. */
    suspend fun run() {
        // Subscribing before the first load means no update arriving during the load is missed.
        val stream = marmot.subscribeChatList(accountRef)
        try {
            reload(initial = true)
            while (true) {
                // The blocking next call is interruptible, so cancelling run ends the wait. A null
                // update ends the loop.
                val update = runInterruptible(Dispatchers.IO) { stream.next() } ?: break
                when (update) {
                    is ChatListSubscriptionUpdateFfi.Row ->
                        if (update.row.group.groupIdHex == group.groupIdHex) {
                            // The group is set before the reload, so the reload uses the row's
                            // current state.
                            group = update.row.group
                            reload(initial = false)
                        }
                    is ChatListSubscriptionUpdateFfi.RemoveRow ->
                        if (update.groupIdHex == group.groupIdHex) removed = true
                }
            }
        } finally {
            stream.close()
        }
    }

    private suspend fun reload(initial: Boolean) {
        val groupIdHex = group.groupIdHex
        // An empty id means a DM that has not been created yet, so there is nothing to load.
        if (groupIdHex.isEmpty()) {
            isLoading = false
            return
        }
        val records = withContext(Dispatchers.IO) {
            if (initial) {
                timelineRecords(marmot, accountRef, groupIdHex, null)
            } else {
                // The loaded window plus what arrived since, cut back to the oldest loaded record.
                val window = TimelineMessageQueryFfi(
                    groupIdHex, null, null, null, null, null, (confirmed.size + PAGE_SIZE).toUInt(), null,
                )
                val fetched = marmot.timelineMessages(accountRef, window).messages
                // Drops whatever is older than the oldest loaded record. For example, if that
                // record sits at index 45 of 170, the result keeps 125 records. If the record is
                // not found (-1) or is at index 0, everything is kept.
                val oldest = fetched.indexOfFirst { it.message.messageIdHex == confirmed.firstOrNull()?.message?.messageIdHex }
                if (oldest > 0) fetched.drop(oldest) else fetched
            }
        }
        // A full first page suggests older messages may exist. Later reloads leave this flag as it
        // is.
        if (initial) hasOlder = records.size >= PAGE_SIZE
        confirmed = records
        appState.requestProfiles(records.map { it.message.sender }.toSet())
        // Keeps only the ids whose deletion the core has not yet shown in these records.
        deletedMessageIds = deletedMessageIds.filterTo(mutableSetOf()) { id -> records.none { it.message.messageIdHex == id && it.projected.deleted } }
        isLoading = false
    }

    suspend fun loadOlder() {
        // With nothing loaded, there is no anchor, so the call does nothing.
        val oldest = confirmed.firstOrNull()?.message?.messageIdHex ?: return
        val query = TimelineMessageQueryFfi(group.groupIdHex, oldest, null, null, null, null, PAGE_SIZE.toUInt(), null)
        val older = withContext(Dispatchers.IO) { marmot.timelineMessages(accountRef, query).messages }
        // A page shorter than 50 means the start of the conversation has been reached.
        hasOlder = older.size >= PAGE_SIZE
        confirmed = older + confirmed
    }

    fun isMessageMine(record: AppMessageRecordFfi): Boolean = record.sender == selfPubkeyHex

    fun isSelfAdmin(): Boolean = selfPubkeyHex in group.admins

    fun leaveAction(): LeaveAction = LeaveAction.forGroup(selfPubkeyHex, group.members, group.admins)

    fun displayedText(record: AppMessageRecordFfi): String =
        editsByTarget[record.messageIdHex]?.latestText ?: record.plaintext

    /** Sends [text] (or the edit being made); [onAccepted] runs once the send is queued locally. */
    suspend fun send(text: String, onAccepted: () -> Unit) {
        // Whitespace-only input sends nothing and does not call onAccepted.
        val body = text.trim()
        if (body.isEmpty()) return
        // An edit adds no placeholder. It sends a KIND_EDIT tagged with the target's id, then
        // reloads.
        val editTarget = editingMessageId
        if (editTarget != null) {
            editingMessageId = null
            onAccepted()
            marmot.sendMessage(accountRef, group.groupIdHex, KIND_EDIT, body, listOf(eventTag(editTarget)))
            reload(initial = false)
            return
        }
        val reply = replyingTo
        // The reply tag ["e", id, "", "reply"] is what replyPreview reads back for a local send.
        replyingTo = null
        val tags = listOfNotNull(reply?.let { MessageTagFfi(listOf("e", it.messageIdHex, "", "reply")) })
        val local = localMessage(body, tags)
        localSends += local
        onAccepted()
        deliver(local)
    }

    /** Sends an attachment: it shows as pending until uploaded, then as the delivered message. */
    suspend fun sendAttachment(bytes: ByteArray, mediaType: String, fileName: String, dim: String?) {
        // The empty body and _media_pending tag make the placeholder display as an attachment
        // until delivery.
        val local = localMessage("", listOf(MessageTagFfi(listOf("_media_pending", mediaType))))
        pendingAttachments[local.record.messageIdHex] = listOf(PendingAttachment(fileName, mediaType, dim, null, bytes))
        localSends += local
        deliver(local)
    }

    /** Sends a failed local message again, its attachments included. */
    suspend fun retryUpload(item: TimelineMessage) {
        // Looks up the current placeholder, so only one that is still Failed is sent again.
        val local = localSends.firstOrNull { it.record.messageIdHex == item.record.messageIdHex } ?: return
        if (local.status == MessageStatus.Failed) deliver(local)
    }

    fun discardFailedSend(item: TimelineMessage) {
        localSends.removeAll { it.record.messageIdHex == item.record.messageIdHex }
        pendingAttachments.remove(item.record.messageIdHex)
    }

    fun pendingAttachmentsList(messageIdHex: String): List<PendingAttachment> =
        pendingAttachments[messageIdHex].orEmpty()

    fun isUploadInFlight(messageIdHex: String): Boolean = uploadsInFlight[messageIdHex] == true

    private fun localMessage(body: String, tags: List<MessageTagFfi>): TimelineMessage = TimelineMessage(
        record = AppMessageRecordFfi(
            messageIdHex = LOCAL_MESSAGE_PREFIX + UUID.randomUUID(),
            groupIdHex = group.groupIdHex,
            sender = selfPubkeyHex,
            kind = KIND_CHAT,
            plaintext = body,
            tags = tags,
            recordedAt = (System.currentTimeMillis() / 1000).toULong(),
            contentTokens = MarkdownDocumentFfi(emptyList()),
        ),
        projected = null,
        status = MessageStatus.Sending,
        mine = true,
        senderDisplayName = appState.displayName(selfPubkeyHex),
    )

    private fun replaceLocal(messageIdHex: String, status: MessageStatus) {
        val index = localSends.indexOfFirst { it.record.messageIdHex == messageIdHex }
        if (index >= 0) localSends[index] = localSends[index].copy(status = status)
    }

    // The steps run in order: mark the send as Sending, create the DM if needed, upload each
    // attachment, swap the pending tag for imeta tags, send, persist the uploads, reload, then
    // drop the placeholder.
    private suspend fun deliver(local: TimelineMessage) {
        val localId = local.record.messageIdHex
        replaceLocal(localId, MessageStatus.Sending)
        val attachments = pendingAttachments[localId].orEmpty()
        try {
            // A DM not yet created is made first: the upload needs its group.
            if (group.groupIdHex.isEmpty()) group = marmot.directMessage(accountRef, checkNotNull(dmPeerPubkeyHex))
            uploadsInFlight[localId] = attachments.isNotEmpty()
            val references = attachments.map {
                marmot.uploadMedia(accountRef, group.groupIdHex, it.bytes, it.mediaType, it.fileName, it.dim)
            }
            val tags = local.record.tags.filterNot { it.values.firstOrNull() == "_media_pending" } +
                references.map(MediaReferenceParser::imetaTag)
            val summary = marmot.sendMessage(accountRef, group.groupIdHex, KIND_CHAT, local.record.plaintext, tags)
            // Uses the key "<messageId>:<index>", which matches the lookup in attachmentBytes.
            references.forEachIndexed { index, reference ->
                persistConfirmedMediaUpload(
                    "${summary.messageIdHex}:$index",
                    attachments[index].bytes,
                    appState.runtimeGeneration,
                    reference.ciphertextSha256,
                )
            }
            if (references.isNotEmpty()) mediaReferences[summary.messageIdHex] = references
            // With nothing confirmed yet, such as the first message of a new DM, a full first page
            // is loaded instead of a window.
            reload(initial = confirmed.isEmpty())
            // The placeholder is removed only after the reload has brought in the confirmed copy.
            localSends.removeAll { it.record.messageIdHex == localId }
            pendingAttachments.remove(localId)
        } catch (failure: MarmotException) {
            // A MarmotException leaves the placeholder Failed, with its bytes kept for retryUpload
            // or discardFailedSend.
            replaceLocal(localId, MessageStatus.Failed)
        } finally {
            uploadsInFlight.remove(localId)
        }
    }

    suspend fun markReadUpTo(messageId: String) {
        // Local ids, repeats of the last mark and uncreated DMs are all skipped.
        if (messageId.startsWith(LOCAL_MESSAGE_PREFIX) || messageId == lastReadMark || group.groupIdHex.isEmpty()) return
        lastReadMark = messageId
        marmot.markRead(accountRef, group.groupIdHex, messageId)
    }

    fun replyPreview(item: TimelineMessage, copy: MessageTextCopy): ReplyDisplay? {
        // The projection's reply target is tried first. A local send has no projection, so its
        // reply tag is read instead.
        val targetId = item.projected?.replyToMessageIdHex
            ?: item.record.tags.firstOrNull { it.values.firstOrNull() == "e" && it.values.getOrNull(3) == "reply" }
                ?.values?.getOrNull(1)
            ?: return null
        // A target outside the loaded window shows no preview.
        val target = confirmed.firstOrNull { it.message.messageIdHex == targetId } ?: return null
        val media = MediaReferenceParser.parseAllImetaTags(target.message.tags).firstOrNull()
        val body = when {
            target.projected.deleted -> copy.messageDeleted
            target.projected.plaintext.isBlank() && media != null -> copy.attachment
            else -> target.projected.plaintext
        }
        // For example, "image/png" becomes "image".
        return ReplyDisplay(targetId, target.message.sender, body, media?.mediaType?.substringBefore('/'))
    }

    fun reactionParticipantsFor(messageIdHex: String): List<Reactor> =
        reactions[messageIdHex].orEmpty().flatMap { tally ->
            tally.reactors.map { Reactor(it.pubkeyHex, tally.emoji, it.pubkeyHex == selfPubkeyHex) }
        }

    /** Adds the user's [emoji] reaction to [record], or takes it back when already given. */
    suspend fun toggleReaction(emoji: String, record: AppMessageRecordFfi) {
        val own = reactions[record.messageIdHex].orEmpty().firstOrNull { it.emoji == emoji }
            ?.reactors?.firstOrNull { it.pubkeyHex == selfPubkeyHex }
        if (own != null) {
            // Withdrawing a reaction deletes the reaction event itself, not the message.
            marmot.sendMessage(accountRef, group.groupIdHex, KIND_DELETION, "", listOf(eventTag(own.reactionIdHex)))
        } else {
            val tags = listOf(eventTag(record.messageIdHex), MessageTagFfi(listOf("p", record.sender)))
            marmot.sendMessage(accountRef, group.groupIdHex, KIND_REACTION, emoji, tags)
        }
        reload(initial = false)
    }

    /** Deletes [record] for everyone; false when the core refuses, said in a toast when [reportFailure]. */
    suspend fun deleteMessage(record: AppMessageRecordFfi, reportFailure: Boolean = true): Boolean {
        // The message is shown as deleted before the core answers, and this is undone below if the
        // send fails.
        deletedMessageIds = deletedMessageIds + record.messageIdHex
        return try {
            marmot.sendMessage(accountRef, group.groupIdHex, KIND_DELETION, "", listOf(eventTag(record.messageIdHex)))
            reload(initial = false)
            true
        } catch (failure: MarmotException) {
            deletedMessageIds = deletedMessageIds - record.messageIdHex
            if (reportFailure) appState.present(R.string.delete_failed, true)
            false
        }
    }

    fun hideMessageForMe(messageIdHex: String) {
        appState.hideMessage(accountRef, group.groupIdHex, messageIdHex)
    }

    suspend fun acceptInvite() {
        // The group is refetched, so pendingInvite and membership reflect the acceptance.
        marmot.acceptInvite(accountRef, group.groupIdHex)
        group = marmot.group(accountRef, group.groupIdHex)
    }

    suspend fun declineInvite(): Boolean = leaveWith { marmot.declineInvite(accountRef, group.groupIdHex) }

    suspend fun leaveGroup(): Boolean = leaveWith { marmot.leaveGroup(accountRef, group.groupIdHex) }

    // removed is set only if the action succeeds. A MarmotException shows a toast and returns
    // false.
    private suspend fun leaveWith(action: suspend () -> Unit): Boolean = try {
        action()
        removed = true
        true
    } catch (failure: MarmotException) {
        appState.present(R.string.action_failed, true)
        false
    }

    suspend fun setArchived(archived: Boolean) {
        marmot.setArchived(accountRef, group.groupIdHex, archived)
        group = marmot.group(accountRef, group.groupIdHex)
    }

    /** The plaintext of an attachment: a pending one's own bytes, else the disk cache, else a download. */
    suspend fun attachmentBytes(messageIdHex: String, index: Int, reference: MediaAttachmentReferenceFfi): ByteArray {
        // A pending attachment's own bytes come first, because it has no confirmed reference yet.
        pendingAttachments[messageIdHex]?.getOrNull(index)?.let { return it.bytes }
        val key = "$messageIdHex:$index"
        val generation = appState.runtimeGeneration
        // A cache hit requires the same key, runtime generation and ciphertext hash.
        appState.diskMediaCache.get(key, generation, reference.ciphertextSha256)?.let { return it }
        val plaintext = withContext(Dispatchers.IO) { marmot.downloadMedia(accountRef, group.groupIdHex, reference) }
        cacheDownloadedAttachment(key, plaintext, generation, reference)
        return plaintext
    }

    /** Opens the message's first attachment in a viewer app. */
    suspend fun showMedia(item: TimelineMessage) {
        val id = item.record.messageIdHex
        val reference = (mediaReferences[id] ?: MediaReferenceParser.parseAllImetaTags(item.record.tags)).firstOrNull()
            ?: return
        val bytes = attachmentBytes(id, 0, reference)
        // Makes sure a cached file exists before it is handed to a viewer. checkNotNull below
        // throws if there still is none.
        if (appState.diskMediaCache.fileFor("$id:0") == null) {
            handoffMediaCache("$id:0", bytes, appState.runtimeGeneration, reference.ciphertextSha256)
        }
        appState.openFile(checkNotNull(appState.diskMediaCache.fileFor("$id:0")), reference.mediaType)
    }

    private fun eventTag(messageIdHex: String) = MessageTagFfi(listOf("e", messageIdHex))

    private companion object {
        // Used for both the first page and each loadOlder page. It is also the margin added to the
        // reload window.
        const val PAGE_SIZE = 50
    }
}

// Stand-in for the core library dev.ipf.marmotkit (not served): one in-memory relay and media
// store shared by the local accounts of this process. Written from the app's calls.
package dev.ipf.marmotkit

/**
 * Every method that takes `account` takes an account's label (the app's account ref). Methods
 * throw [MarmotException] for an unknown account or group, for a member who may not do what is
 * asked (not retryable), and while [online] is false for sends and uploads (retryable).
 */
class Marmot(accountNames: List<String>) {
    /** The local accounts, in the order of [accountNames]; keys are random per process. */
    val accounts: List<AccountFfi> = TODO()

    /** While false, every send, upload and download fails with a retryable [MarmotException]. */
    @Volatile
    var online: Boolean = true

    /** Name and picture of a local account's key; null for any other key. */
    fun profile(pubkeyHex: String): ProfileFfi? = TODO()

    /** The account's groups, invites included, newest activity first. */
    fun chatList(account: String): List<ChatListRowFfi> = TODO()

    /** Rows of the account's chat list as they change, from now on. */
    fun subscribeChatList(account: String): ChatListSubscription = TODO()

    /** New messages, reactions to the account's messages, mentions and invites, from now on. */
    fun subscribeNotifications(account: String): NotificationsSubscription = TODO()

    fun group(account: String, groupIdHex: String): GroupFfi = TODO()

    /** The account's existing DM with [peerPubkeyHex], if any. */
    fun findDm(account: String, peerPubkeyHex: String): GroupFfi? = TODO()

    /** Chat and group-system records with their projections, oldest first. */
    fun timelineMessages(account: String, query: TimelineMessageQueryFfi): TimelinePageFfi = TODO()

    suspend fun sendText(account: String, group: String, body: String): SendSummaryFfi = TODO()

    /** Any event: chat (9), reaction (7, `e` tag), deletion (5, `e` tag), edit (1010, `e` tag). */
    suspend fun sendMessage(
        account: String,
        group: String,
        kind: ULong,
        content: String,
        tags: List<MessageTagFfi>,
    ): SendSummaryFfi = TODO()

    /** Sends to the DM with the peer, creating it (and the peer's invite) on the first message. */
    suspend fun sendDirectMessage(account: String, peerPubkeyHex: String, body: String): SendSummaryFfi = TODO()

    /** A group with the account as member and admin; every other member gets an invite. */
    suspend fun createGroup(
        account: String,
        name: String?,
        memberPubkeys: List<String>,
        adminPubkeys: List<String>,
        disappearingSeconds: ULong?,
    ): GroupFfi = TODO()

    suspend fun acceptInvite(account: String, group: String): Unit = TODO()

    suspend fun declineInvite(account: String, group: String): Unit = TODO()

    suspend fun leaveGroup(account: String, group: String): Unit = TODO()

    suspend fun setArchived(account: String, group: String, archived: Boolean): Unit = TODO()

    suspend fun markRead(account: String, group: String, messageIdHex: String): Unit = TODO()

    /** Encrypts with AES-GCM under the group's media key and stores the blob. */
    suspend fun uploadMedia(
        account: String,
        group: String,
        bytes: ByteArray,
        mediaType: String,
        filename: String,
        dim: String?,
    ): MediaAttachmentReferenceFfi = TODO()

    /** Fetches the blob and decrypts it; fails when the hash or the tag does not match. */
    suspend fun downloadMedia(account: String, group: String, reference: MediaAttachmentReferenceFfi): ByteArray = TODO()

    companion object {
        /** The Marmot of this process's start, with the accounts of `marmot-accounts.properties`. */
        fun fromSettings(): Marmot = TODO()
    }
}

/** Blocking stream of chat-list changes; [next] returns null once closed. */
class ChatListSubscription {
    fun next(): ChatListSubscriptionUpdateFfi? = TODO()

    fun close(): Unit = TODO()
}

/** Blocking stream of notifications; [next] returns null once closed. */
class NotificationsSubscription {
    fun next(): NotificationUpdateFfi? = TODO()

    fun close(): Unit = TODO()
}

/** Bech32 `npub1…` of a 32-byte key in hex. */
fun npubFromPubkeyHex(pubkeyHex: String): String = TODO()

/** The key of a valid `npub1…` (or `nostr:npub1…`), else null. */
fun pubkeyHexFromNpub(npub: String): String? = TODO()

// Stand-in for the core library dev.ipf.marmotkit (not served): one in-memory relay and media
// store shared by the local accounts of this process. Written from the app's calls.
package dev.ipf.marmotkit

import dev.ipf.marmotkit.ChatListUpdateTriggerFfi.GROUP_CHANGED
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Properties
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Every method that takes `account` takes an account's label (the app's account ref). Methods
 * throw [MarmotException] for an unknown account or group, for a member who may not do what is
 * asked (not retryable), and while [online] is false for sends and uploads (retryable).
 * Calls are serialized on one lock; suspend functions do their work without switching threads.
 */
class Marmot(accountNames: List<String>) {
    private val random = SecureRandom()
    private val lock = Any()
    private val groups = LinkedHashMap<String, Group>()
    private val blobs = HashMap<String, ByteArray>()
    private val chatFeeds = mutableListOf<Feed<ChatListSubscriptionUpdateFfi>>()
    private val notificationFeeds = mutableListOf<Feed<NotificationUpdateFfi>>()

    /** The local accounts, in the order of [accountNames]; keys are random per process. */
    val accounts: List<AccountFfi> = accountNames.map { name -> randomHex().let { AccountFfi(name, it, npubFromPubkeyHex(it)) } }

    /** While false, every send, upload and download fails with a retryable [MarmotException]. */
    @Volatile
    var online: Boolean = true

    /** Per member: the invite, the archive flag and the read mark. */
    private class Member(var pendingInvite: Boolean) {
        var archived = false
        var readId: String? = null
    }

    /** A group on the relay; [events] in send order, [seq] an event id's position there. */
    private class Group(
        val id: String,
        val name: String?,
        val isDm: Boolean,
        val members: MutableList<String>,
        val admins: MutableList<String>,
        val disappearingSeconds: ULong?,
        val createdAt: ULong,
        val mediaSecret: ByteArray,
    ) {
        val state = HashMap<String, Member>()
        val events = mutableListOf<AppMessageRecordFfi>()
        val seq = HashMap<String, Int>()

        fun ffi(key: String) = state.getValue(key).let {
            GroupFfi(id, name, isDm, members.toList(), admins.toList(), it.archived, it.pendingInvite, disappearingSeconds)
        }
    }

    /** Name and picture of a local account's key; null for any other key. */
    fun profile(pubkeyHex: String): ProfileFfi? =
        accounts.firstOrNull { it.accountIdHex == pubkeyHex }?.let { ProfileFfi(it.accountIdHex, it.label, null) }

    /** The account's groups, invites included, newest activity first. */
    fun chatList(account: String): List<ChatListRowFfi> = synchronized(lock) {
        val key = key(account)
        groups.values.filter { key in it.members }.map { row(it, key) }.sortedByDescending { it.lastActivityAt }
    }

    /** Rows of the account's chat list as they change, from now on. */
    fun subscribeChatList(account: String): ChatListSubscription = ChatListSubscription(feed(account, chatFeeds))

    /** New messages, reactions to the account's messages, mentions and invites, from now on. */
    fun subscribeNotifications(account: String): NotificationsSubscription =
        NotificationsSubscription(feed(account, notificationFeeds))

    fun group(account: String, groupIdHex: String): GroupFfi = synchronized(lock) {
        val key = key(account)
        groupOf(key, groupIdHex).ffi(key)
    }

    /** Chat and group-system records with their projections, oldest first. */
    fun timelineMessages(account: String, query: TimelineMessageQueryFfi): TimelinePageFfi = synchronized(lock) {
        val g = groupOf(key(account), query.groupIdHex)
        val before = query.beforeMessageIdHex?.let { g.position(it) } ?: Int.MAX_VALUE
        val after = query.afterMessageIdHex?.let { g.position(it) } ?: -1
        val matching = records(g).filter { (r, _) ->
            g.seq.getValue(r.messageIdHex) in after + 1 until before &&
                (query.sinceRecordedAt?.let { r.recordedAt >= it } ?: true) &&
                (query.untilRecordedAt?.let { r.recordedAt <= it } ?: true) &&
                (query.kinds?.contains(r.kind) ?: true) &&
                (query.senderPubkeyHex?.let { r.sender == it } ?: true)
        }
        val limit = query.limit.toInt()
        TimelinePageFfi(if (query.afterMessageIdHex != null) matching.take(limit) else matching.takeLast(limit))
    }

    suspend fun sendText(account: String, group: String, body: String): SendSummaryFfi =
        sendMessage(account, group, KIND_CHAT, body, emptyList())

    /** Any event: chat (9), reaction (7, `e` tag), deletion (5, `e` tag), edit (1010, `e` tag). */
    suspend fun sendMessage(
        account: String,
        group: String,
        kind: ULong,
        content: String,
        tags: List<MessageTagFfi>,
    ): SendSummaryFfi = synchronized(lock) {
        checkOnline()
        val key = key(account)
        send(key, groupOf(key, group), kind, content, tags)
    }

    /** The DM with the peer, created (with the peer's invite) when there is none yet. */
    suspend fun directMessage(account: String, peerPubkeyHex: String): GroupFfi = synchronized(lock) {
        checkOnline()
        val key = key(account)
        val pair = listOf(key, peerPubkeyHex)
        (dm(key, peerPubkeyHex) ?: newGroup(key, null, true, pair, pair, null)).ffi(key)
    }

    /** A group with the account as member and admin; every other member gets an invite. */
    suspend fun createGroup(
        account: String,
        name: String?,
        memberPubkeys: List<String>,
        adminPubkeys: List<String>,
        disappearingSeconds: ULong?,
    ): GroupFfi = synchronized(lock) {
        val key = key(account)
        newGroup(key, name, false, (memberPubkeys + key).distinct(), (adminPubkeys + key).distinct(), disappearingSeconds).ffi(key)
    }

    suspend fun acceptInvite(account: String, group: String): Unit = synchronized(lock) {
        val key = key(account)
        val g = groupOf(key, group)
        g.state.getValue(key).pendingInvite = false
        g.members.forEach { pushRow(g, it, GROUP_CHANGED) }
    }

    suspend fun declineInvite(account: String, group: String): Unit = removeMember(account, group, leave = false)

    suspend fun leaveGroup(account: String, group: String): Unit = removeMember(account, group, leave = true)

    suspend fun setArchived(account: String, group: String, archived: Boolean): Unit = synchronized(lock) {
        val key = key(account)
        val g = groupOf(key, group)
        g.state.getValue(key).archived = archived
        pushRow(g, key, GROUP_CHANGED)
    }

    /** Moves the account's read mark forward to [messageIdHex]. */
    suspend fun markRead(account: String, group: String, messageIdHex: String): Unit = synchronized(lock) {
        val key = key(account)
        val g = groupOf(key, group)
        val member = g.state.getValue(key)
        if (g.position(messageIdHex) > (member.readId?.let { g.position(it) } ?: -1)) member.readId = messageIdHex
        pushRow(g, key, ChatListUpdateTriggerFfi.READ)
    }

    /** Encrypts with AES-GCM under the group's media key and stores the blob. */
    suspend fun uploadMedia(
        account: String,
        group: String,
        bytes: ByteArray,
        mediaType: String,
        filename: String,
        dim: String?,
    ): MediaAttachmentReferenceFfi = synchronized(lock) {
        checkOnline()
        val key = key(account)
        val g = groupOf(key, group)
        if (g.state.getValue(key).pendingInvite) fail("invite not accepted")
        val originalHash = sha256(bytes).hex()
        val nonce = ByteArray(12).also(random::nextBytes)
        val ciphertext = cipher(Cipher.ENCRYPT_MODE, g, originalHash, nonce).doFinal(bytes)
        val hash = sha256(ciphertext).hex()
        blobs[hash] = ciphertext
        MediaAttachmentReferenceFfi(
            listOf("marmot-media://blobs/$hash"), originalHash, nonce.hex(), "v1", filename, mediaType,
            "encrypted-media-v1", bytes.size.toULong(), dim,
        )
    }

    /** Fetches the blob and decrypts it; fails when the hash or the tag does not match. */
    suspend fun downloadMedia(account: String, group: String, reference: MediaAttachmentReferenceFfi): ByteArray = synchronized(lock) {
        checkOnline()
        val g = groupOf(key(account), group)
        val hash = reference.ciphertextSha256
        val ciphertext = blobs[hash]?.takeIf { sha256(it).hex() == hash } ?: fail("no blob $hash")
        val plaintext = try {
            cipher(Cipher.DECRYPT_MODE, g, reference.originalHashHex, reference.nonceHex.unhex()).doFinal(ciphertext)
        } catch (failure: AEADBadTagException) {
            fail("blob $hash does not decrypt")
        }
        if (sha256(plaintext).hex() != reference.originalHashHex) fail("blob $hash has another content")
        plaintext
    }

    // The relay.

    private fun fail(message: String, retryable: Boolean = false): Nothing = throw MarmotException(message, retryable)

    private fun checkOnline() {
        if (!online) fail("offline", retryable = true)
    }

    private fun key(account: String) = accounts.firstOrNull { it.label == account }?.accountIdHex ?: fail("unknown account $account")

    private fun groupOf(key: String, id: String) = groups[id]?.takeIf { key in it.members } ?: fail("not a member of $id")

    private fun Group.position(id: String) = seq[id] ?: fail("unknown message $id")

    private fun dm(key: String, peer: String) = groups.values.firstOrNull { it.isDm && it.members.toSet() == setOf(key, peer) }

    private fun randomHex() = ByteArray(32).also(random::nextBytes).hex()

    private fun now() = (System.currentTimeMillis() / 1000).toULong()

    private fun AppMessageRecordFfi.target() = tags.firstOrNull { it.values.firstOrNull() == "e" }?.values?.getOrNull(1)

    private fun newGroup(
        creator: String,
        name: String?,
        isDm: Boolean,
        members: List<String>,
        admins: List<String>,
        disappearingSeconds: ULong?,
    ): Group {
        val secret = ByteArray(32).also(random::nextBytes)
        val g = Group(randomHex(), name, isDm, members.toMutableList(), admins.toMutableList(), disappearingSeconds, now(), secret)
        members.forEach { g.state[it] = Member(pendingInvite = it != creator) }
        groups[g.id] = g
        members.forEach { pushRow(g, it, GROUP_CHANGED) }
        members.filter { it != creator }.forEach {
            notify(g, it, NotificationTriggerFfi.GROUP_INVITE, creator, 0uL, null, title(g, it))
        }
        return g
    }

    private fun append(g: Group, sender: String, kind: ULong, content: String, tags: List<MessageTagFfi>): AppMessageRecordFfi {
        val record = AppMessageRecordFfi(randomHex(), g.id, sender, kind, content, tags, now(), markdown(content))
        g.seq[record.messageIdHex] = g.events.size
        g.events += record
        return record
    }

    /** Checks the sender's right to [kind] on its target, stores the event and delivers it. */
    private fun send(key: String, g: Group, kind: ULong, content: String, tags: List<MessageTagFfi>): SendSummaryFfi {
        if (g.state.getValue(key).pendingInvite) fail("invite not accepted")
        val target = tags.firstOrNull { it.values.firstOrNull() == "e" }?.values?.getOrNull(1)?.let { g.seq[it] }?.let(g.events::get)
        val allowed = when (kind) {
            KIND_CHAT -> true
            KIND_REACTION -> target?.kind == KIND_CHAT
            KIND_EDIT -> target?.kind == KIND_CHAT && target.sender == key
            KIND_DELETION -> target?.kind == KIND_CHAT && (target.sender == key || key in g.admins) ||
                target?.kind == KIND_REACTION && target.sender == key
            else -> false
        }
        if (!allowed) fail("event of kind $kind not allowed here")
        val record = append(g, key, kind, content, tags)
        val trigger = if (kind == KIND_CHAT) ChatListUpdateTriggerFfi.NEW_MESSAGE else ChatListUpdateTriggerFfi.MESSAGE_CHANGED
        g.members.forEach { pushRow(g, it, trigger) }
        val accepted = g.members.filter { it != key && !g.state.getValue(it).pendingInvite }
        if (kind == KIND_CHAT) {
            accepted.forEach { to ->
                val mention = "nostr:${npubFromPubkeyHex(to)}" in content || tags.any { it.values.take(2) == listOf("p", to) }
                notify(g, to, NotificationTriggerFfi.NEW_MESSAGE, key, kind, record.messageIdHex, content, mention)
            }
        } else if (kind == KIND_REACTION && target!!.sender in accepted) {
            notify(g, target.sender, NotificationTriggerFfi.NEW_MESSAGE, key, kind, target.messageIdHex, content)
        }
        return SendSummaryFfi(record.messageIdHex, g.id, record.recordedAt)
    }

    private fun removeMember(account: String, group: String, leave: Boolean): Unit = synchronized(lock) {
        val key = key(account)
        val g = groupOf(key, group)
        g.members -= key
        g.admins -= key
        g.state -= key
        post(chatFeeds, key) { ChatListSubscriptionUpdateFfi.RemoveRow(g.id, ChatListUpdateTriggerFfi.REMOVED) }
        if (g.members.isEmpty()) {
            groups -= g.id
            return
        }
        if (leave) append(g, key, KIND_GROUP_SYSTEM, "${nameOf(key)} left the group", emptyList())
        g.members.forEach { pushRow(g, it, GROUP_CHANGED) }
    }

    /** The group's visible chat and group-system records with reactions, deletions and edits folded in. */
    private fun records(g: Group): List<TimelineMessageRecordFfi> {
        val related = g.events.filter { it.kind != KIND_CHAT && it.kind != KIND_GROUP_SYSTEM }.groupBy { it.target() }
        fun deleted(id: String) = related[id].orEmpty().any { it.kind == KIND_DELETION }
        val now = now()
        return g.events.filter { r ->
            (r.kind == KIND_CHAT || r.kind == KIND_GROUP_SYSTEM) && g.disappearingSeconds?.let { r.recordedAt + it >= now } ?: true
        }.map { r ->
            val around = related[r.messageIdHex].orEmpty()
            val edits = around.filter { it.kind == KIND_EDIT }.map { MessageEditFfi(it.plaintext, it.recordedAt) }
            val reactions = around.filter { it.kind == KIND_REACTION && !deleted(it.messageIdHex) }.groupBy { it.plaintext }
                .map { (emoji, given) -> ReactionTallyFfi(emoji, given.size.toUInt(), given.map { ReactionFfi(it.sender, it.messageIdHex) }) }
            val projected = ProjectedMessageFfi(
                messageIdHex = r.messageIdHex,
                plaintext = if (deleted(r.messageIdHex)) "" else edits.lastOrNull()?.text ?: r.plaintext,
                deleted = deleted(r.messageIdHex),
                invalidationStatus = null,
                reactions = ReactionSummaryFfi(reactions),
                edits = edits,
                replyToMessageIdHex = r.tags.firstOrNull { it.values.firstOrNull() == "e" && it.values.getOrNull(3) == "reply" }
                    ?.values?.get(1),
            )
            TimelineMessageRecordFfi(r, projected)
        }
    }

    private fun nameOf(key: String) = profile(key)?.name ?: npubFromPubkeyHex(key).let { it.take(12) + "…" + it.takeLast(4) }

    private fun title(g: Group, key: String) = g.name ?: (g.members - key).ifEmpty { g.members }.joinToString { nameOf(it) }

    private fun row(g: Group, key: String): ChatListRowFfi {
        val records = records(g)
        val last = records.lastOrNull { it.message.kind == KIND_CHAT && !it.projected.deleted }
        val readAt = records.indexOfFirst { it.message.messageIdHex == g.state.getValue(key).readId }
        val unread = records.drop(readAt + 1)
            .count { it.message.kind == KIND_CHAT && it.message.sender != key && !it.projected.deleted }
        return ChatListRowFfi(
            group = g.ffi(key),
            title = title(g, key),
            dmPeerPubkeyHex = if (g.isDm) g.members.firstOrNull { it != key } else null,
            lastMessage = last?.let { it.message.copy(plaintext = it.projected.plaintext, contentTokens = markdown(it.projected.plaintext)) },
            lastActivityAt = last?.message?.recordedAt ?: g.createdAt,
            unreadCount = unread.toUInt(),
        )
    }

    /** Hands [update] to every feed of the local account with [key]; other keys have no feeds. */
    private fun <T : Any> post(feeds: List<Feed<T>>, key: String, update: (AccountFfi) -> T) {
        val account = accounts.firstOrNull { it.accountIdHex == key } ?: return
        feeds.filter { it.account == account.label }.forEach { it.offer(update(account)) }
    }

    private fun pushRow(g: Group, key: String, trigger: ChatListUpdateTriggerFfi) =
        post(chatFeeds, key) { ChatListSubscriptionUpdateFfi.Row(row(g, key), trigger) }

    private fun notify(
        g: Group,
        to: String,
        trigger: NotificationTriggerFfi,
        sender: String,
        kind: ULong,
        messageIdHex: String?,
        body: String,
        isMention: Boolean = false,
    ) = post(notificationFeeds, to) { account ->
        val from = profile(sender)
        NotificationUpdateFfi(
            trigger, isMention, g.isDm, account.label, to, g.id, title(g, to), messageIdHex, kind, sender,
            from?.name, from?.pictureUrl, body,
        )
    }

    private fun <T : Any> feed(account: String, feeds: MutableList<Feed<T>>): Feed<T> = synchronized(lock) {
        key(account)
        Feed<T>(account) { synchronized(lock) { feeds -= it } }.also { feeds += it }
    }

    private fun cipher(mode: Int, g: Group, originalHashHex: String, nonce: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(sha256(g.mediaSecret + originalHashHex.unhex()), "AES"), GCMParameterSpec(128, nonce))
        }

    private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    companion object {
        /** The Marmot of this process's start, with the accounts of `marmot-accounts.properties`. */
        fun fromSettings(): Marmot {
            val settings = Properties()
            Marmot::class.java.getResourceAsStream("/marmot-accounts.properties")!!.use { settings.load(it) }
            return Marmot(settings.getProperty("accounts").split(',').map(String::trim).filter(String::isNotEmpty))
        }
    }
}

/** A queue the relay feeds; [next] blocks for the next update and returns null once closed. */
internal class Feed<T : Any>(val account: String, private val unregister: (Feed<T>) -> Unit) {
    private val queue = LinkedBlockingQueue<Any>()
    private val closed = AtomicBoolean()

    fun offer(update: T) = queue.put(update)

    @Suppress("UNCHECKED_CAST")
    fun next(): T? = queue.take().let { if (it === END) null.also { queue.put(END) } else it as T }

    fun close() {
        if (closed.getAndSet(true)) return
        unregister(this)
        queue.clear()
        queue.put(END)
    }

    private companion object {
        val END = Any()
    }
}

/** Blocking stream of chat-list changes; [next] returns null once closed. */
class ChatListSubscription internal constructor(private val feed: Feed<ChatListSubscriptionUpdateFfi>) {
    fun next(): ChatListSubscriptionUpdateFfi? = feed.next()

    fun close(): Unit = feed.close()
}

/** Blocking stream of notifications; [next] returns null once closed. */
class NotificationsSubscription internal constructor(private val feed: Feed<NotificationUpdateFfi>) {
    fun next(): NotificationUpdateFfi? = feed.next()

    fun close(): Unit = feed.close()
}

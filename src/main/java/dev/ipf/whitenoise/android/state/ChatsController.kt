package dev.ipf.whitenoise.android.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.ipf.marmotkit.ChatListRowFfi
import dev.ipf.marmotkit.ChatListSubscription
import dev.ipf.marmotkit.ChatListSubscriptionUpdateFfi
import dev.ipf.marmotkit.GroupFfi
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/** One row of the chat list; a DM not yet created has an empty group id. */
data class ChatListItem(val row: ChatListRowFfi) {
    val id: String
        get() = row.group.groupIdHex.ifEmpty { "dm:${row.dmPeerPubkeyHex}" }
    val group: GroupFfi
        get() = row.group
    val title: String
        get() = row.title
    val unreadCount: Int
        get() = row.unreadCount.toInt()
}

/** The chat list of one account: loaded on [bind], then kept live from the core's subscription. */
class ChatsController(private val appState: WhiteNoiseAppState) {
    var boundAccountRef: String? by mutableStateOf(null)
        private set
    var isLoading by mutableStateOf(true)
        private set
    var items: List<ChatListItem> by mutableStateOf(emptyList())
        private set
    var archivedItems: List<ChatListItem> by mutableStateOf(emptyList())
        private set
    var liveSubscriptionOpen by mutableStateOf(false)
        private set

    private var rows: Map<String, ChatListRowFfi> = emptyMap()

    /** Loads the account's rows and then follows its live updates until the caller is cancelled. */
    suspend fun bind(accountRef: String?) {
        boundAccountRef = accountRef
        isLoading = accountRef != null
        accountRef ?: return
        // Subscribed before the load, so nothing sent in between is missed.
        val stream = appState.marmot.subscribeChatList(accountRef)
        liveSubscriptionOpen = true
        try {
            val loaded = withContext(Dispatchers.IO) { appState.marmot.chatList(accountRef) }
            rows = loaded.associateBy { it.group.groupIdHex }
            loaded.forEach { requestChatRowProfiles(it) }
            publish()
            isLoading = false
            coroutineScope { runLiveChatListUpdates(this, Ref.BooleanRef(), stream, accountRef) }
        } finally {
            stream.close()
            liveSubscriptionOpen = false
        }
    }

    /** Whether the chat list is on screen (no open conversation). */
    var chatListVisible by mutableStateOf(true)
        private set

    suspend fun setChatListVisible(visible: Boolean) {
        chatListVisible = visible
    }

    /** Blocks until the next update; cancelling the caller interrupts the wait. */
    suspend fun nextChatListUpdate(stream: ChatListSubscription): ChatListSubscriptionUpdateFfi? =
        runInterruptible { stream.next() }

    fun requestChatRowProfiles(row: ChatListRowFfi) {
        appState.requestProfiles(listOfNotNull(row.dmPeerPubkeyHex, row.lastMessage?.sender))
    }

    fun foldChatRow(row: ChatListRowFfi) {
        rows = rows + (row.group.groupIdHex to row)
        publish()
    }

    fun removeChatRow(groupIdHex: String) {
        rows = rows - groupIdHex
        publish()
    }

    private fun publish() {
        val sorted = rows.values.sortedByDescending { it.lastActivityAt }.map(::ChatListItem)
        items = sorted.filterNot { it.group.archived }
        archivedItems = sorted.filter { it.group.archived }
    }
}

fun ChatListRowFfi.debugSummary(): String =
    "id=${group.groupIdHex.take(8)} unread=$unreadCount archived=${group.archived} invite=${group.pendingInvite}"

/** The account the navigation remembers: a change to no account keeps the previous one. */
fun nextNavAccountRef(previous: String?, current: String?): String? = current ?: previous

/** Navigation resets only when one known account gives way to another. */
fun shouldResetNavOnAccountChange(previous: String?, current: String?): Boolean =
    previous != null && current != null && previous != current

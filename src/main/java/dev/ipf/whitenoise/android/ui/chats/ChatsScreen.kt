package dev.ipf.whitenoise.android.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Badge
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.ipf.marmotkit.pubkeyHexFromNpub
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.ChatListItem
import dev.ipf.whitenoise.android.state.ChatsController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.chats.newchat.SectionHeader
import dev.ipf.whitenoise.android.ui.common.Avatar
import dev.ipf.whitenoise.android.ui.common.LoadingScreen
import kotlinx.coroutines.launch

/**
 * The active account's chats, archived ones apart; the search filters by title or offers a valid
 * npub's profile. A published return head (a row's last-message id) scrolls back to that row once.
 */
@Composable
fun ChatsScreen(
    appState: WhiteNoiseAppState,
    chatsController: ChatsController,
    onOpenSettings: () -> Unit,
    onOpenChat: (ChatListItem, String?, Boolean, String?) -> Unit,
    publishedConversationReturnHead: String?,
    onConversationReturnHeadHandled: () -> Unit,
    onOpenNpub: (String, String?) -> Unit,
) {
    var query by rememberSaveable { mutableStateOf("") }
    val searchFocus = remember { FocusRequester() }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val search = query.trim()
    val npub = search.takeIf { pubkeyHexFromNpub(it) != null }
    fun List<ChatListItem>.found() = filter { it.title.contains(search, ignoreCase = true) }
    val archived = chatsController.archivedItems.found()
    // A null entry is the "Archived" header between the active and the archived rows.
    val rows: List<ChatListItem?> = chatsController.items.found() +
        if (archived.isEmpty()) emptyList() else listOf(null) + archived
    val listHead = { rows.getOrNull(listState.firstVisibleItemIndex)?.row?.lastMessage?.messageIdHex }
    val scrolledDown by remember { derivedStateOf { listState.firstVisibleItemIndex > 0 } }

    LaunchedEffect(publishedConversationReturnHead, chatsController.isLoading) {
        val head = publishedConversationReturnHead
        if (head == null || chatsController.isLoading) return@LaunchedEffect
        val index = rows.indexOfFirst { it?.row?.lastMessage?.messageIdHex == head }
        if (index >= 0) listState.scrollToItem(index)
        onConversationReturnHeadHandled()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(appState.activeAccount?.label.orEmpty()) },
                actions = { TextButton(onClick = onOpenSettings) { Text(stringResource(R.string.settings)) } },
            )
        },
        floatingActionButton = {
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (scrolledDown) {
                    ExtendedFloatingActionButton(
                        text = { Text(stringResource(R.string.scroll_to_top)) },
                        icon = ChatsScreenComposables.scrollToTopIcon,
                        onClick = { scope.launch { listState.animateScrollToItem(0) } },
                    )
                }
                ExtendedFloatingActionButton(
                    text = { Text(stringResource(R.string.new_message)) },
                    icon = ChatsScreenComposables.newMessageIcon,
                    onClick = { searchFocus.requestFocus() },
                )
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .focusRequester(searchFocus),
                placeholder = { Text(stringResource(R.string.chat_list_search_hint)) },
                singleLine = true,
            )
            if (npub != null) {
                TextButton(
                    onClick = { onOpenNpub(npub, listHead()) },
                    modifier = Modifier.padding(horizontal = 16.dp),
                ) { ChatsScreenComposables.openProfileText() }
            }
            when {
                chatsController.isLoading -> LoadingScreen()
                chatsController.items.isEmpty() && chatsController.archivedItems.isEmpty() -> Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    ChatsScreenComposables.chatIcon()
                    Text(stringResource(R.string.chats_empty))
                }
                else -> LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                    items(rows, key = { it?.id ?: "archived" }) { item ->
                        if (item == null) {
                            SectionHeader(stringResource(R.string.archived))
                        } else {
                            ChatRow(appState, item) { onOpenChat(item, null, false, listHead()) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ChatRow(appState: WhiteNoiseAppState, item: ChatListItem, onClick: () -> Unit) {
    val peer = item.row.dmPeerPubkeyHex
    val preview = if (item.group.pendingInvite) stringResource(R.string.chat_invite) else item.row.lastMessage?.plaintext
    ListItem(
        headlineContent = { Text(item.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        modifier = Modifier.clickable(onClick = onClick),
        supportingContent = preview?.let { { Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis) } },
        leadingContent = { Avatar(item.title, peer ?: item.group.groupIdHex, 48.dp, peer?.let(appState::avatarUrl)) },
        trailingContent = if (item.unreadCount > 0) ({ Badge { Text(item.unreadCount.toString()) } }) else null,
    )
}

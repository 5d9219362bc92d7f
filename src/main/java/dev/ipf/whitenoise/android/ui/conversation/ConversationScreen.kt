/*
 * Builds the screen for one open chat around a ConversationController, which is created per
 * account label and group id and run while that pair stays composed. Compose state held here is
 * shared by the effects and by each MessageBubble: the selection map, highlighted and read-anchor
 * ids, row heights and the reaction emoji lists. Once loading ends, the list is anchored exactly
 * once, on a focused message, a saved scroll snapshot or the newest message. Only after that do
 * loading older pages, following new messages, read marking and resume handling begin. On leaving,
 * a scroll snapshot goes out through onScrollSnapshotChange. The top bar, selection bar,
 * attachment panel and composer run their sends, deletes, leaves and invites through
 * appState.launchMutation.
 */
package dev.ipf.whitenoise.android.ui.conversation

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.location.LocationManager
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import dev.ipf.marmotkit.MarmotException
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.LeaveAction
import dev.ipf.whitenoise.android.core.MentionComposer
import dev.ipf.whitenoise.android.state.ChatListItem
import dev.ipf.whitenoise.android.state.ChatNotifyMode
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.MessageStatus
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.state.canDeleteMessageForEveryone
import dev.ipf.whitenoise.android.ui.common.ConfirmDialog
import dev.ipf.whitenoise.android.ui.common.WindowSecureFlag
import dev.ipf.whitenoise.android.ui.common.rememberMessageTextCopy
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerGate
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerTextState
import dev.ipf.whitenoise.android.ui.conversation.messages.MessageBubble
import dev.ipf.whitenoise.android.ui.conversation.messages.composerBarSection
import dev.ipf.whitenoise.android.ui.conversation.share.SharedLocation
import dev.ipf.whitenoise.android.ui.profile.ProfileSheet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/** One open conversation: its timeline, composer, menus and selection mode. */
@Composable
fun ConversationScreen(
    appState: WhiteNoiseAppState,
    group: ChatListItem,
    onBack: () -> Unit,
    focusMessageIdHex: String?,
    focusHighlight: Boolean,
    openedFromNotification: Boolean,
    isJustCreated: Boolean,
    dmOpenedFromJustCreateHint: Boolean,
    onOpenGroup: (ChatListItem, Boolean) -> Unit,
    initialScrollSnapshot: ConversationScrollSnapshot?,
    onScrollSnapshotChange: (ConversationScrollSnapshot?) -> Unit,
) {
    // Without an active account the screen composes nothing at all.
    val account = appState.activeAccount ?: return
    // The account's label, not its id, keys both the controller and the key block below.
    val accountRef = account.label
    // Another chat (opened from a profile) starts afresh.
    key(accountRef, group.id) {
        // Remembered on the same pair as the enclosing key. Another account or chat therefore gets
        // a new controller, and the old block's state and effects are dropped with it.
        val controller = remember(accountRef, group.id) { ConversationController(appState, accountRef, group) }
        // Keyed on the controller, so run starts once per controller and is cancelled when this
        // block leaves composition.
        LaunchedEffect(controller) { controller.run() }
        // Relaunched each time removed changes. As soon as it reads true, the screen leaves
        // through onBack.
        LaunchedEffect(controller.removed) { if (controller.removed) onBack() }

        val scope = rememberCoroutineScope()
        val context = LocalContext.current
        val listState = rememberLazyListState()
        // Remembered without keys, so the composer's text and attachment sheet live as long as
        // this key block.
        val composerTextState = remember { ComposerTextState() }
        // The same sheet object is read by the back handler, the list's tap modifier and the
        // attachment panel, so all three agree on whether it is open.
        val attachmentSheet = composerTextState.attachmentSheet
        // A just-created group, or a DM opened from that hint, counts as fresh. It ignores any
        // saved snapshot and has composer focus restored on its first resume.
        val freshChat = isJustCreated || dmOpenedFromJustCreateHint
        val timeline = controller.timeline
        // Taken from this composition. The share and jump actions capture this value when they are
        // built.
        val bottomIndex = bottomTimelineIndex(controller)
        // Guards the one-time initial scroll, and every later effect waits for it to turn true. It
        // is never reset inside this key block.
        val initialTimelineAnchored = remember { mutableStateOf(false) }
        // Id of the row currently drawn highlighted. The initial-focus path and reply navigation
        // set it.
        val highlightedMessageId = remember { mutableStateOf<String?>(null) }
        // At most one action menu is open, tracked by its message id.
        val openActionMenuId = remember { mutableStateOf<String?>(null) }
        // Holds the reply-navigation job between taps on reply previews.
        val navigateReplyJob = remember { mutableStateOf<Job?>(null) }
        // Measured height in pixels of each drawn row by message id. It is filled from
        // onSizeChanged and handed to the scroll helpers.
        val timelineItemHeightsPx = remember { mutableStateMapOf<String, Int>() }
        // Id of the newest message counted as read. The unread count and the read-marking flow
        // both compare timeline positions against it.
        val readAnchorMessageId = remember { mutableStateOf<String?>(null) }
        // Selected messages by id. A non-empty map is what turns selection mode on, switching the
        // top bar and every bubble.
        val selectedMessages = remember { mutableStateMapOf<String, BatchMessageSelection>() }
        // Recomputed only when the map changes, and passed as a State to batchDeleteSelected.
        val selectedSelections = remember { derivedStateOf { selectedMessages.values.toList() } }
        // Plain value read each composition, so BackHandler and the bars see the current mode.
        val selectionMode = selectedMessages.isNotEmpty()
        val inviteBusy = remember { mutableStateOf(false) }
        val showTransferAdminFirst = remember { mutableStateOf(false) }
        val pendingTopBarLeaveAction = remember { mutableStateOf<LeaveAction?>(null) }
        val searchOpen = remember { mutableStateOf(false) }
        val composerFocus = remember { FocusRequester() }
        val composerFocused = remember { mutableStateOf(false) }
        // Only the recomputed Boolean is read, so layout changes recompose readers only when it
        // flips.
        val nearBottom by remember {
            derivedStateOf {
                // True when the last visible row is one of the last two items. With 50 items it
                // holds while row 48 or 49 is the last one shown. An empty list gives 0 >= -2, so
                // it counts as near the bottom.
                val info = listState.layoutInfo
                (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 2
            }
        }
        // Counts messages not sent by this account that come after the read anchor. For example,
        // with the anchor at index 10 of 15, only the rows among 11–14 that are not mine count. A
        // negative anchor index gives 0.
        val unreadIncomingCount = remember {
            derivedStateOf {
                val anchor = timelineIndexOf(controller, readAnchorMessageId.value)
                if (anchor < 0) 0 else controller.timeline.drop(anchor + 1).count { !it.mine }
            }
        }
        // The order of the checks matters. Loading beats a pending invite, which beats a lack of
        // send rights, and only when none holds does the normal composer show.
        val composerGate = when {
            controller.isLoading -> ComposerGate.PENDING
            controller.group.pendingInvite -> ComposerGate.INVITE
            !controller.canSendMessages -> ComposerGate.NOTICE
            else -> ComposerGate.COMPOSER
        }
        // Only sent messages that are deleted neither in the projection nor in deletedMessageIds
        // can be batch-selected. Each is paired with whether delete-for-everyone is allowed for
        // it, decided here on each recomputation.
        val selectableMessages by remember {
            derivedStateOf {
                controller.timeline.filter {
                    it.status == MessageStatus.Sent && it.projected?.deleted != true &&
                        it.record.messageIdHex !in controller.deletedMessageIds
                }.associate {
                    val id = it.record.messageIdHex
                    val forEveryone = canDeleteMessageForEveryone(controller.canSendMessages, it.mine, controller.isSelfAdmin(), id, false)
                    id to BatchMessageSelection(it.record, forEveryone)
                }
            }
        }
        // Mentions are offered only when the group has three or more members.
        val mentionPickerEnabled = controller.members.size > 2
        // Recomputed when the member list or the profile revision changes, so display names follow
        // profile updates. The own account is left out of the candidates.
        val mentionCandidates = remember(controller.members, appState.profileRevisionForCompose) {
            controller.members.filter { it != account.accountIdHex }.map {
                MentionComposer.Candidate(pubkeyHex = it, displayName = appState.displayName(it), npub = appState.npub(it))
            }
        }

        // One mutex for this screen, handed to RecordReactionEmoji together with the recent list
        // it updates.
        val recentEmojiWriteMutex = remember { Mutex() }
        // A missing stored recent list starts empty.
        val recentReactionEmojis = remember { mutableStateOf(storedReactionEmojis(context, quick = false).orEmpty()) }
        // Read once per key block. A stored quick list, even an empty one, counts as customised.
        val storedQuick = remember { storedReactionEmojis(context, quick = true) }
        // With nothing stored, the default quick reactions apply.
        val quickReactionEmojis = remember { mutableStateOf(storedQuick ?: DEFAULT_QUICK_REACTION_EMOJIS) }
        // Stays false until a stored list exists. shownQuickReactionEmojis gets this flag with
        // both lists to choose what the bubbles offer.
        val quickReactionEmojisTouched = remember { mutableStateOf(storedQuick != null) }
        val shownQuickReactions = shownQuickReactionEmojis(
            quickReactionEmojisTouched.value,
            quickReactionEmojis.value,
            recentReactionEmojis.value,
        )
        // These handlers are remembered without keys, so each keeps the scope, context, controller
        // and state objects of this key block.
        val onReactionEmojiPicked = remember { RecordReactionEmoji(scope, recentEmojiWriteMutex, context, recentReactionEmojis) }
        val onQuickReactionsSave = remember { SaveQuickReactionEmojis(scope, quickReactionEmojisTouched, context, quickReactionEmojis) }
        val onQuickReactionsReset = remember { ResetQuickReactionEmojis(scope, quickReactionEmojisTouched, context, quickReactionEmojis) }
        // Given the scroll state, row heights and highlight holder, so a tap on a reply preview
        // can move to the replied message and mark it.
        val onReplyPreviewClick = remember {
            NavigateToReplyTarget(scope, navigateReplyJob, controller, appState, listState, timelineItemHeightsPx, highlightedMessageId)
        }
        // Accept and decline handlers handed to each bubble. Decline also gets onBack.
        val acceptInviteAction = remember { AcceptInviteAction(appState, controller) }
        val declineInviteAction = remember { DeclineInviteAction(appState, controller, onBack) }

        // Back first clears a selection, then closes the attachment sheet, and only when neither
        // is open does it leave the chat.
        BackHandler {
            when {
                selectionMode -> selectedMessages.clear()
                attachmentSheet.visible -> attachmentSheet.dismiss()
                else -> onBack()
            }
        }

        // First position: the focused message, else where the user left, else the bottom.
        LaunchedEffect(controller.isLoading) {
            // Runs again whenever isLoading changes, but anchors at most once and never while the
            // controller is still loading.
            if (controller.isLoading || initialTimelineAnchored.value) return@LaunchedEffect
            // A saved snapshot is ignored when a message is to be focused, when the chat came from
            // a notification, or when the chat is fresh.
            val snapshot = initialScrollSnapshot.takeUnless { focusMessageIdHex != null || openedFromNotification || freshChat }
            // Each branch falls through when scrollToMessage reports it could not reach its
            // target: focused message, then snapshot, then newest. The highlight runs in its own
            // coroutine, so anchoring does not wait for it.
            if (focusMessageIdHex != null && scrollToMessage(listState, controller, timelineItemHeightsPx, focusMessageIdHex)) {
                if (focusHighlight) launch { highlightMessage(highlightedMessageId, focusMessageIdHex) }
            } else if (snapshot == null ||
                !scrollToMessage(listState, controller, timelineItemHeightsPx, snapshot.messageIdHex, snapshot.offsetPx)
            ) {
                // Last resort: the newest message at offset 0. An empty timeline passes a null id.
                scrollToMessage(listState, controller, timelineItemHeightsPx, controller.timeline.lastOrNull()?.record?.messageIdHex, 0)
            }
            // Read up to the message before the chat's unread incoming ones, else up to the newest.
            val incoming = controller.timeline.indices.filter { !controller.timeline[it].mine }
            // incoming holds the indices of others' messages. With 10 messages, others' at 2, 5, 7
            // and 9, and unreadCount 2, the index 4 − 2 = 2 picks 7, so the anchor is message 6.
            // An unreadCount of 0 anchors on the newest. A count above incoming's size falls back
            // to 0.
            val firstUnread = if (group.unreadCount == 0) controller.timeline.size else incoming.getOrElse(incoming.size - group.unreadCount) { 0 }
            // firstUnread 0 makes getOrNull(-1) return null, so no message is marked read yet.
            readAnchorMessageId.value = controller.timeline.getOrNull(firstUnread - 1)?.record?.messageIdHex
            // Set last, after the scroll and the read anchor. This releases the effects and the
            // jump button that wait for it.
            initialTimelineAnchored.value = true
        }
        // At the top row: load older, keeping the previous first message in place.
        val atTop by remember {
            // Older pages load only after anchoring, while hasOlder holds and row 0, the
            // older-messages header, is the first visible row.
            derivedStateOf { initialTimelineAnchored.value && controller.hasOlder && listState.firstVisibleItemIndex == 0 }
        }
        // Keyed on the controller, so it lives as long as that controller does.
        LaunchedEffect(controller) {
            // collect handles one emission at a time, so a load and its re-scroll finish before
            // the next emission is processed.
            FilteredBooleanFlow(snapshotFlow { atTop }).collect {
                // The first message's id is taken before loading. Once older rows are added above
                // it, the list scrolls back to it at offset 0, so the view does not jump.
                val previousFirst = controller.timeline.firstOrNull()?.record?.messageIdHex
                try {
                    loadOlder(controller)
                    scrollToMessage(listState, controller, timelineItemHeightsPx, previousFirst, 0)
                } catch (failure: MarmotException) {
                    appState.present(R.string.action_failed, true)
                }
            }
        }
        // Once anchored: follow a new own message or one after a shown newest; mark the newest visible read.
        val lifecycleOwner = LocalLifecycleOwner.current
        // Read as state, so the read-marking flow below re-evaluates when the screen pauses or
        // resumes.
        val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState()
        LaunchedEffect(controller) {
            // Suspends until the initial anchor is set. Both the follow logic and read marking
            // start only after that.
            FilteredBooleanFlow(snapshotFlow { initialTimelineAnchored.value }).first()
            launch {
                // Captured once anchoring is done, so the first change compares against the
                // anchored newest.
                var previousNewest = controller.timeline.lastOrNull()?.record?.messageIdHex
                var follow: Job? = null
                // drop(1) skips the value current at start, so only later changes of the newest
                // message count. A new newest triggers a scroll to the bottom when it is the
                // user's own, when the former newest was on screen, or while an earlier follow
                // scroll is still running.
                snapshotFlow { controller.timeline.lastOrNull()?.let { it.record.messageIdHex to it.mine } }.drop(1).collect {
                    // Checked before previousNewest is replaced, so it asks whether the former
                    // newest row was visible when the change arrived.
                    val previousShown = listState.layoutInfo.visibleItemsInfo.any { item -> item.key == previousNewest }
                    previousNewest = it?.first
                    if (it != null && (it.second || previousShown || follow?.isActive == true)) {
                        // Each follow starts a fresh scroll to the bottom index read at that
                        // moment. The running job lets a burst of messages keep following.
                        follow = launch { scrollToTimelineIndex(listState, bottomTimelineIndex(controller)) }
                    }
                }
            }
            // While resumed, emits the key of the last visible row, or an empty string when paused
            // or when the key is not a String. Only keys further down than the current read anchor
            // pass. They move the anchor and go on to ReadMarkingCollector.
            snapshotFlow {
                if (lifecycleState.isAtLeast(Lifecycle.State.RESUMED)) {
                    (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.key as? String).orEmpty()
                } else {
                    ""
                }
            }
                .filter { timelineIndexOf(controller, it) > timelineIndexOf(controller, readAnchorMessageId.value) }
                .onEach { readAnchorMessageId.value = it }
                .collect(ReadMarkingCollector(controller))
        }
        // On resume: restore or clear the composer's focus, re-pin the bottom.
        val keyboardController = LocalSoftwareKeyboardController.current
        // These are captured here because the lifecycle observer runs outside composition.
        val focusManager = LocalFocusManager.current
        val density = LocalDensity.current
        val imeInsets = WindowInsets.ime
        // Keyed on the anchor flag, so the observer is added only after anchoring, and it is
        // replaced if the lifecycle owner changes.
        DisposableEffect(lifecycleOwner, initialTimelineAnchored.value) {
            // Before anchoring, no observer is registered.
            if (!initialTimelineAnchored.value) return@DisposableEffect OnDisposeNoOp()
            // The first resume arrives as the observer is added.
            var restoreFocus = freshChat
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_PAUSE) restoreFocus = composerFocused.value
                if (event == Lifecycle.Event.ON_RESUME) {
                    // Runs in the screen's scope because the settling and scrolling suspend, which
                    // the lifecycle callback cannot do. nearBottom is passed as its value at the
                    // time of the resume.
                    scope.launch {
                        scrollToBottomWhenSettled(
                            restoreFocus, keyboardController, focusManager, nearBottom, imeInsets, density,
                            composerFocus, searchOpen, initialTimelineAnchored, listState,
                        )
                    }
                }
            }
            // The observer added here is paired with ObserverDisposable for the effect's disposal.
            lifecycleOwner.lifecycle.addObserver(observer)
            ObserverDisposable(lifecycleOwner, observer)
        }
        // Keep the position for the next visit, unless at the bottom.
        DisposableEffect(Unit) {
            // Runs when this key block leaves composition. firstVisibleItemIndex counts the older
            // header row, so olderHeaderCount is subtracted. With the header shown, row 5 is
            // message 4. Near the bottom, or with no message at the top, null is saved, so the
            // next visit opens at the newest.
            onDispose {
                val top = controller.timeline.getOrNull(listState.firstVisibleItemIndex - olderHeaderCount(controller))
                onScrollSnapshotChange(
                    if (nearBottom || top == null) {
                        null
                    } else {
                        ConversationScrollSnapshot(top.record.messageIdHex, listState.firstVisibleItemScrollOffset)
                    },
                )
            }
        }

        // GetContent returns null when the picker is cancelled, and only a real uri is sent.
        val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) sendPickedFile(context, appState, controller, uri)
        }
        // Shared by the attachment panel and the permission callback. The location is read at the
        // moment of the tap, not when this lambda is built.
        val shareLocation = {
            val location = lastKnownLocation(context)
            if (location == null) {
                // Without a location, a message is shown instead of sending anything.
                appState.present(R.string.conversation_location_unavailable, true)
            } else {
                // The send runs as a mutation. It gets one past this composition's bottom index
                // together with the screen's scope and list state.
                appState.launchMutation { sendLocationShare(controller, location, scope, listState, bottomIndex + 1) }
            }
        }
        // Granted or not, the answer goes on to the share, which says when there is no location.
        val requestLocation = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { shareLocation() }

        // Screenshots are blocked in chats unless the user has allowed them. WindowSecureFlag
        // clears the flag again when this leaves composition.
        WindowSecureFlag(enabled = !appState.allowChatScreenshotsInChats)
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize()) {
                // Selection mode swaps the whole top bar for a count, a cancel button and the hide
                // and delete actions.
                if (selectionMode) {
                    // Hiding acts at once on the selected rows found in the timeline and clears
                    // the selection right away.
                    TopAppBar(
                        title = { Text(stringResource(R.string.conversation_selected_count, selectedMessages.size)) },
                        navigationIcon = {
                            IconButton(onClick = { selectedMessages.clear() }) {
                                Icon(Icons.Default.Close, stringResource(R.string.conversation_cancel_selection))
                            }
                        },
                        actions = {
                            TextButton(
                                onClick = {
                                    timeline.filter { it.record.messageIdHex in selectedMessages }
                                        .forEach { hideMessageAction(controller, it)() }
                                    selectedMessages.clear()
                                },
                            ) { Text(stringResource(R.string.conversation_hide_selected)) }
                            TextButton(
                                onClick = {
                                    appState.launchMutation {
                                        // The selection is cleared only after the batch delete
                                        // returns, so the selection bar stays up while deletes
                                        // run.
                                        batchDeleteSelected(appState, selectedSelections, controller)
                                        selectedMessages.clear()
                                    }
                                },
                            ) { Text(stringResource(R.string.conversation_delete_selected)) }
                        },
                    )
                } else {
                    // The normal top bar. Leave runs handleLeaveAction in the screen's scope, and
                    // its confirmations appear through the two dialog states below.
                    ConversationTopBar(
                        appState = appState,
                        controller = controller,
                        title = group.title,
                        accountIdHex = account.accountIdHex,
                        onBack = onBack,
                        onLeave = { scope.launch { handleLeaveAction(controller, showTransferAdminFirst, pendingTopBarLeaveAction) } },
                    )
                }
                // Takes all height left between the top bar and the panels under the list. The
                // spinner and jump button are aligned inside this box.
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize().then(
                            if (attachmentSheet.visible) {
                                // While the sheet is open, a tap on the list closes it. With the
                                // sheet closed, no pointer handler is installed.
                                Modifier.pointerInput(attachmentSheet, DismissAttachmentSheetOnTap(attachmentSheet))
                            } else {
                                Modifier
                            },
                        ),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // A loading row sits above the messages while older ones exist. This is
                        // why list indexes are offset by olderHeaderCount elsewhere.
                        if (controller.hasOlder) {
                            // A fixed key keeps this row distinct from message-id keys.
                            item(key = "older-header") {
                                Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                                    CircularProgressIndicator(Modifier.size(24.dp))
                                }
                            }
                        }
                        // Rows are keyed by message id, so scroll restoration, measured heights
                        // and the visible-key checks above all match rows by id.
                        items(
                            count = timeline.size,
                            key = IndexedItemKey({ _, item -> (item as TimelineMessage).record.messageIdHex }, timeline),
                            contentType = IndexedContentType(timeline),
                        ) { index ->
                            val item = timeline[index]
                            // The id is used to look up highlight, selection, selectability and
                            // the open menu for this row.
                            val id = item.record.messageIdHex
                            // Every row reports its measured height for the scroll helpers.
                            Box(Modifier.onSizeChanged { recordItemHeight(timelineItemHeightsPx, item, it) }) {
                                // Every bubble gets the same gate and invite state as the
                                // composer. readOnly is true whenever the gate is anything but the
                                // normal composer.
                                MessageBubble(
                                    item = item,
                                    controller = controller,
                                    appState = appState,
                                    composerTextState = composerTextState,
                                    highlighted = highlightedMessageId.value == id,
                                    selectionMode = selectionMode,
                                    batchSelectable = id in selectableMessages,
                                    selected = id in selectedMessages,
                                    onToggleSelection = toggleMessageSelection(item, selectedMessages, selectableMessages),
                                    quickReactionEmojis = shownQuickReactions,
                                    isActionMenuOpen = openActionMenuId.value == id,
                                    onActionMenuOpenChange = OpenActionMenuToggle(item, openActionMenuId),
                                    onReactionEmojiPicked = onReactionEmojiPicked,
                                    onQuickReactionsSave = onQuickReactionsSave,
                                    onQuickReactionsReset = onQuickReactionsReset,
                                    onReplyPreviewClick = onReplyPreviewClick,
                                    composerGate = composerGate,
                                    inviteMutationInFlight = inviteBusy.value,
                                    onJoinInvite = acceptInviteAction,
                                    onDeclineInvite = declineInviteAction,
                                    mentionCandidates = mentionCandidates,
                                    mentionPickerEnabled = mentionPickerEnabled,
                                    readOnly = composerGate != ComposerGate.COMPOSER,
                                )
                            }
                        }
                    }
                    // A centred spinner sits over the list while the controller loads.
                    if (controller.isLoading) {
                        CircularProgressIndicator(Modifier.align(Alignment.Center))
                    }
                    // The jump button appears only after anchoring and while the list is not near
                    // the bottom.
                    if (initialTimelineAnchored.value && !nearBottom) {
                        // Read here so the label matches the count shown.
                        val unread = unreadIncomingCount.value
                        // The label shows the unread count when there is one, else a plain
                        // jump-to-newest text. The jump also gets the unread count and read anchor
                        // to update.
                        ExtendedFloatingActionButton(
                            onClick = {
                                scope.launch(
                                    block = JumpToNewestScroll(
                                        timeline, listState, olderHeaderCount(controller), bottomIndex, unreadIncomingCount, readAnchorMessageId,
                                    ),
                                )
                            },
                            icon = { Icon(Icons.Default.KeyboardArrowDown, null) },
                            text = {
                                val label = if (unread > 0) R.string.conversation_unread_count else R.string.conversation_jump_newest
                                Text(stringResource(label, unread))
                            },
                            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                        )
                    }
                }
                // Each action closes the sheet first. Location either shares at once or asks for
                // permission, and the share follows the answer.
                if (attachmentSheet.visible) {
                    AttachmentPanel(
                        onShareLocation = {
                            attachmentSheet.dismiss()
                            if (locationGranted(context)) shareLocation() else requestLocation.launch(LOCATION_PERMISSIONS)
                        },
                        onPickFile = {
                            attachmentSheet.dismiss()
                            pickFile.launch("*/*")
                        },
                    )
                }
                // Rebuilt each composition from the current nearBottom. Any size change of the
                // composer area calls it.
                val reanchor = reanchorNewestAction(nearBottom, scope, initialTimelineAnchored, listState)
                // The focus requester and focus tracking wrap the whole composer section.
                // composerFocused feeds the pause handling above.
                Box(
                    Modifier
                        .focusRequester(composerFocus)
                        .onFocusChanged { composerFocused.value = it.hasFocus }
                        .onSizeChanged { reanchor() },
                ) {
                    // Both invite buttons go through runInviteMutation, so inviteBusy is on for as
                    // long as the mutation runs, and the bubbles read the same flag.
                    composerBarSection(
                        composerGate = composerGate,
                        inviteMutationInFlight = inviteBusy.value,
                        onJoinInvite = { runInviteMutation(appState, inviteBusy) { acceptInvite(controller) } },
                        onDeclineInvite = { runInviteMutation(appState, inviteBusy) { declineInviteAndBack(controller, onBack) } },
                        readOnly = false,
                        controller = controller,
                        appState = appState,
                        groupIdHex = controller.group.groupIdHex,
                        editingRecord = controller.editingMessageId?.let { editingId ->
                            timeline.firstOrNull { it.record.messageIdHex == editingId }?.record
                        },
                        messageTextCopy = rememberMessageTextCopy(),
                        mentionCandidates = mentionCandidates,
                        mentionPickerEnabled = mentionPickerEnabled,
                        composerTextState = composerTextState,
                    )
                }
            }
        }

        // Raised through showTransferAdminFirst, which is handed to handleLeaveAction. Both
        // buttons only close it.
        if (showTransferAdminFirst.value) {
            val close = { showTransferAdminFirst.value = false }
            ConfirmDialog(
                stringResource(R.string.conversation_transfer_admin_title),
                stringResource(R.string.conversation_transfer_admin_message),
                stringResource(R.string.conversation_ok),
                close,
                close,
                false,
            )
        }
        // A pending leave action opens a destructive confirmation. Its message differs when the
        // sole member's leave deletes the group.
        pendingTopBarLeaveAction.value?.let { action ->
            ConfirmDialog(
                stringResource(R.string.conversation_leave_title),
                stringResource(
                    if (action == LeaveAction.SoleMemberDeletesGroup) {
                        R.string.conversation_leave_last_member_message
                    } else {
                        R.string.conversation_leave_message
                    },
                ),
                stringResource(R.string.conversation_leave),
                {
                    // Cleared before the mutation starts, so the dialog closes at once rather than
                    // when the leave finishes.
                    pendingTopBarLeaveAction.value = null
                    appState.launchMutation { leaveGroupAndBack(controller, onBack) }
                },
                { pendingTopBarLeaveAction.value = null },
                true,
            )
        }
        // Profiles opened from this chat show here; MainShell shows none over a chat.
        appState.pendingProfileNpub?.let { npub ->
            ProfileSheet(
                appState = appState,
                userNpub = npub,
                onOpenGroup = onOpenGroup,
                onDismiss = appState::clearPresentedProfile,
                secureFlagPolicy = if (appState.allowChatScreenshotsInChats) SecureFlagPolicy.SecureOff else SecureFlagPolicy.SecureOn,
            )
        }
    }
}

/** Back, the chat's name, the disappearing-messages timer and the chat menu. */
@Composable
private fun ConversationTopBar(
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    title: String,
    accountIdHex: String,
    onBack: () -> Unit,
    onLeave: () -> Unit,
) {
    // An empty group id marks a DM draft, and the menu is hidden for it below.
    val groupIdHex = controller.group.groupIdHex
    // Local to this bar and reset when it leaves composition.
    var menuOpen by remember { mutableStateOf(false) }
    // Read from the stored preferences each time the group changes. A menu pick updates this local
    // copy and the store together.
    var notifyMode by remember(groupIdHex) { mutableStateOf(appState.chatMutePreferences.mode(accountIdHex, groupIdHex)) }
    TopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.conversation_back))
            }
        },
        actions = {
            controller.group.disappearingSeconds?.let { seconds ->
                val timerTooltipState = rememberTooltipState(isPersistent = true)
                // Runs when the timer icon first composes, and shows the tooltip only while
                // appState says it has not been shown yet.
                LaunchedEffect(Unit) {
                    if (!appState.disappearingTooltipShown) showTimerTooltip(appState, timerTooltipState)
                }
                // Persistent tooltip state, so the tooltip stays until dismissed rather than
                // timing out.
                TooltipBox(
                    positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                    tooltip = { PlainTooltip { Text(stringResource(R.string.conversation_timer_tooltip, timerText(seconds))) } },
                    state = timerTooltipState,
                ) {
                    Icon(Icons.Outlined.Timer, stringResource(R.string.conversation_timer), Modifier.padding(12.dp))
                }
            }
            // A DM draft has no group yet.
            if (groupIdHex.isNotEmpty()) {
                // Opening only sets the flag, and every menu item closes the menu before acting.
                IconButton(onClick = { menuOpen = true }) {
                    Icon(Icons.Default.MoreVert, stringResource(R.string.conversation_more))
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(
                        text = {
                            Text(
                                stringResource(
                                    if (controller.group.archived) R.string.conversation_unarchive else R.string.conversation_archive,
                                ),
                            )
                        },
                        onClick = {
                            menuOpen = false
                            appState.launchMutation { toggleArchived(controller) }
                        },
                    )
                    // One item per notify mode, with a check mark on the one currently chosen.
                    listOf(
                        ChatNotifyMode.ALL to R.string.conversation_notify_all,
                        ChatNotifyMode.MENTIONS to R.string.conversation_notify_mentions,
                        ChatNotifyMode.NONE to R.string.conversation_notify_none,
                    ).forEach { (mode, label) ->
                        DropdownMenuItem(
                            text = { Text(stringResource(label)) },
                            trailingIcon = { if (mode == notifyMode) Icon(Icons.Default.Check, null) },
                            onClick = {
                                menuOpen = false
                                notifyMode = mode
                                appState.chatMutePreferences.setMode(accountIdHex, groupIdHex, mode)
                            },
                        )
                    }
                    // Leaving closes the menu and hands over to onLeave, which decides which
                    // confirmation follows.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.conversation_leave)) },
                        onClick = {
                            menuOpen = false
                            onLeave()
                        },
                    )
                }
            }
        },
    )
}

/** The attach button's panel above the composer. */
@Composable
private fun AttachmentPanel(
    onShareLocation: () -> Unit,
    onPickFile: () -> Unit,
) {
    // A raised surface that sits in the column between the list and the composer.
    Surface(tonalElevation = 2.dp) {
        Column(Modifier.fillMaxWidth()) {
            ListItem(
                headlineContent = { Text(stringResource(R.string.conversation_share_location)) },
                leadingContent = { Icon(Icons.Outlined.LocationOn, null) },
                modifier = Modifier.clickable(onClick = onShareLocation),
            )
            ListItem(
                headlineContent = { Text(stringResource(R.string.conversation_pick_file)) },
                leadingContent = { Icon(Icons.Outlined.AttachFile, null) },
                modifier = Modifier.clickable(onClick = onPickFile),
            )
        }
    }
}

/** "1 d", "8 h", "5 min" or "30 s": the largest whole unit. */
private fun timerText(seconds: ULong): String {
    // Converted once to Long for the modulo checks.
    val value = seconds.toLong()
    // The first unit that divides evenly wins. 86400 gives "1 d", 7200 gives "2 h", 300 gives "5
    // min", and 90 gives "90 s" because 90 is not a multiple of 60. Zero divides every unit and
    // reads "0 d".
    return when {
        value % 86_400 == 0L -> "${value / 86_400} d"
        value % 3_600 == 0L -> "${value / 3_600} h"
        value % 60 == 0L -> "${value / 60} min"
        else -> "$value s"
    }
}

/** Runs an invite mutation with [busy] set until it ends. */
private fun runInviteMutation(
    appState: WhiteNoiseAppState,
    busy: MutableState<Boolean>,
    block: suspend () -> Unit,
) {
    // Set before the launch, so the UI turns busy at once.
    busy.value = true
    appState.launchMutation {
        try {
            block()
        } finally {
            // In finally, so the flag clears even when the block throws or is cancelled.
            busy.value = false
        }
    }
}

/**
 * Fine or coarse location: either grant is enough for sharing.
 */
private val LOCATION_PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/**
 * True when at least one of the two permissions is granted.
 */
private fun locationGranted(context: Context): Boolean = LOCATION_PERMISSIONS.any {
    ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
}

/** The device's last known position, from GPS then the network; null without permission or a fix. */
private fun lastKnownLocation(context: Context): SharedLocation? {
    // No service or no permission means no location, without asking the providers.
    val manager = context.getSystemService(LocationManager::class.java)
    if (manager == null || !locationGranted(context)) return null
    // GPS first, then network. A provider call that throws counts as no fix from that provider,
    // and the first non-null fix wins.
    return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .firstNotNullOfOrNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
        ?.let { SharedLocation(it.latitude, it.longitude) }
}

/** Reads a picked file (bytes, type, name, an image's "WxH") and sends it as an attachment. */
private fun sendPickedFile(
    context: Context,
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    uri: Uri,
) {
    // Reading, measuring and sending all run inside one mutation.
    appState.launchMutation {
        val resolver = context.contentResolver
        // An unknown type falls back to application/octet-stream.
        val type = resolver.getType(uri) ?: "application/octet-stream"
        // The whole file is read into memory on the IO dispatcher. A null stream fails
        // checkNotNull and ends the mutation.
        val bytes = withContext(Dispatchers.IO) { checkNotNull(resolver.openInputStream(uri)).use { it.readBytes() } }
        // The display name comes from the provider first, then the uri's last path segment, then
        // "file".
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: "file"
        val dim = if (type.startsWith("image/")) {
            // Only the bounds are decoded, no pixels, so an image costs no bitmap memory here.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // When the bytes do not decode, outWidth stays non-positive and the dimensions become
            // null. A decodable 1920 by 1080 image gives "1920x1080".
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            "${bounds.outWidth}x${bounds.outHeight}".takeIf { bounds.outWidth > 0 }
        } else {
            // Only image types get dimensions.
            null
        }
        // Bytes, type, name and optional dimensions go to the controller in one call.
        controller.sendAttachment(bytes, type, name, dim)
    }
}

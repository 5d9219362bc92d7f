package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.GroupProjector
import dev.ipf.whitenoise.android.core.MentionComposer
import dev.ipf.whitenoise.android.core.MessageProjector
import dev.ipf.whitenoise.android.core.TimelineProjector
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.documentMentionsAccount
import dev.ipf.whitenoise.android.ui.common.rememberMessageTextCopy
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerGate
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerTextState
import dev.ipf.whitenoise.android.ui.theme.isAmoledSurfaceTheme
import dev.ipf.whitenoise.android.state.canDeleteMessageForEveryone

@Composable
fun MessageBubble(
    item: TimelineMessage,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    composerTextState: ComposerTextState,
    highlighted: Boolean,
    selectionMode: Boolean,
    batchSelectable: Boolean,
    selected: Boolean,
    onToggleSelection: () -> Unit,
    quickReactionEmojis: List<String>,
    isActionMenuOpen: Boolean,
    onActionMenuOpenChange: (Boolean) -> Unit,
    onReactionEmojiPicked: (String) -> Unit,
    onQuickReactionsSave: (List<String>) -> Unit,
    onQuickReactionsReset: () -> Unit,
    onReplyPreviewClick: (TimelineMessage) -> Unit,
    composerGate: ComposerGate,
    inviteMutationInFlight: Boolean,
    onJoinInvite: () -> Unit,
    onDeclineInvite: () -> Unit,
    mentionCandidates: List<MentionComposer.Candidate>,
    mentionPickerEnabled: Boolean,
    collapseLongMessages: Boolean = true,
    readOnly: Boolean = false,
) {
    val highContrastAppearance = isAmoledSurfaceTheme()
    val record = item.record
    val mine = controller.isMessageMine(record)
    // A message counts as deleted if either the projection flags it or the controller's deleted-id
    // set holds its id, so a local delete shows before the projection catches up.
    val isDeleted = item.projected?.deleted == true ||
        MessageProjector.isDeleted(record.messageIdHex, controller.deletedMessageIds)
    val canDeleteForEveryone = canDeleteMessageForEveryone(
        !readOnly,
        mine,
        controller.isSelfAdmin(),
        record.messageIdHex,
        isDeleted,
    )
    // Deletion takes precedence: a deleted message is never also treated as invalidated, even if
    // the projection carries an invalidation status.
    val isInvalidated = !isDeleted && item.projected?.invalidationStatus != null
    // Order matters: invalidated messages keep the error colour even in the high-contrast theme,
    // and that theme turns every other bubble, own or deleted, black.
    val bubbleColor = when {
        isInvalidated -> MaterialTheme.colorScheme.errorContainer
        highContrastAppearance -> Color.Black
        isDeleted -> MaterialTheme.colorScheme.surfaceVariant
        mine -> MaterialTheme.colorScheme.primaryContainer
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    val activeAccount = appState.activeAccount
    val selfAccountIdHex = activeAccount?.accountIdHex
    // Only incoming, live messages can highlight a mention of the active account; the token scan
    // is cached until the tokens or the account change.
    val mentionsSelf = if (!mine && !isDeleted && !isInvalidated) {
        remember(record.contentTokens, selfAccountIdHex) {
            documentMentionsAccount(
                record.contentTokens,
                selfAccountIdHex,
                appState::accountIdHexForMention,
            )
        }
    } else {
        false
    }
    val mentionedYouLabel = stringResource(R.string.mentioned_you)
    val longPressScope = rememberCoroutineScope()
    val longPressWindowY = remember { mutableStateOf<Float?>(null) }
    val rowBoundsTopPx = remember { mutableStateOf(0f) }
    // Keyed on the message id so a recycled slot showing a different message starts unswiped.
    val swipeOffsetPx = remember(record.messageIdHex) { mutableStateOf(0f) }
    val animatedSwipeOffsetPx = animateFloatAsState(
        targetValue = swipeOffsetPx.value,
        label = "replySwipeOffset",
    )
    val clipboard = LocalClipboardManager.current
    val haptics = LocalHapticFeedback.current
    val density = LocalDensity.current
    // The threshold sits below the clamp so a reply can trigger before the drag stops; at density
    // 2.0 that is 128 px against a 144 px maximum.
    val replySwipeThresholdPx = with(density) { 64.dp.toPx() }
    val maxSwipeOffsetPx = with(density) { 72.dp.toPx() }
    val copiedMessageText = rememberMessageTextCopy()
    val deletedMessageText = stringResource(R.string.message_deleted)
    val messageActionsDescription = stringResource(R.string.message_actions)
    val invalidatedMessageText = stringResource(R.string.message_invalidated)
    // Edits are looked up by the target message's id, not by the edit event's own id.
    val activeEdit = controller.editsByTarget[record.messageIdHex]
    val displayText = remember(
        item,
        isDeleted,
        isInvalidated,
        copiedMessageText,
        deletedMessageText,
        invalidatedMessageText,
        activeEdit,
    ) {
        // Branch order sets precedence: the deleted and invalidated placeholders hide any edit,
        // and edit text replaces the body only for kind 9 records.
        when {
            isDeleted -> deletedMessageText
            isInvalidated -> invalidatedMessageText
            activeEdit != null && record.kind == 9UL -> activeEdit.latestText
            item.projected != null -> TimelineProjector.displayBody(
                item.projected,
                copiedMessageText.copy(messageDeleted = deletedMessageText),
            )
            else -> MessageProjector.displayBody(record, copiedMessageText)
        }
    }
    // Deleted or invalidated messages have nothing to forward; otherwise the latest edit text is
    // offered only for kind 9 records.
    val forwardableText = remember(record, activeEdit, isDeleted, isInvalidated) {
        if (isDeleted || isInvalidated) {
            null
        } else {
            MessageProjector.forwardableText(
                record,
                if (record.kind == 9UL) activeEdit?.latestText else null,
            )
        }
    }
    val showGroupTranscriptSenderAvatar = GroupProjector.shouldShowTranscriptSenderAvatar(
        controller.members.size,
        mine,
    )
    // Follows the same precedence as the bubble colour, so a deleted own message gets the
    // surface-variant text colour that matches its surface-variant bubble.
    val timestampColor = when {
        isInvalidated -> MaterialTheme.colorScheme.onErrorContainer
        highContrastAppearance -> MaterialTheme.colorScheme.onSurfaceVariant
        mine && !isDeleted -> MaterialTheme.colorScheme.onPrimaryContainer
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    // All sheet and dialog flags are keyed on the message id, so they reset when this slot shows
    // another message.
    val emojiPickerOpen = remember(record.messageIdHex) { mutableStateOf(false) }
    val expandedFullView = remember(record.messageIdHex) { mutableStateOf(false) }
    val infoSheetOpen = remember(record.messageIdHex) { mutableStateOf(false) }
    val forwardSheetOpen = remember(record.messageIdHex) { mutableStateOf(false) }
    val editHistoryOpen = remember(record.messageIdHex) { mutableStateOf(false) }
    val reactionSheetOpen = remember(record.messageIdHex) { mutableStateOf(false) }
    val customizeQuickReactionsOpen = remember(record.messageIdHex) { mutableStateOf(false) }
    val restoreReactionPickerAfterQuickReactionEditor = remember(record.messageIdHex) { mutableStateOf(false) }
    val moderatorDeleteConfirmationOpen = remember(record.messageIdHex) { mutableStateOf(false) }
    // Once a message is deleted, the action menu, emoji picker and reaction sheet close, since
    // reacting no longer applies; the other sheets are left as they are.
    LaunchedEffect(isDeleted) {
        if (isDeleted) {
            onActionMenuOpenChange(false)
            emojiPickerOpen.value = false
            reactionSheetOpen.value = false
        }
    }
    // Closes a pending moderator delete confirmation when the right to delete for everyone goes
    // away, for example after the message is deleted.
    LaunchedEffect(canDeleteForEveryone) {
        if (!canDeleteForEveryone) {
            moderatorDeleteConfirmationOpen.value = false
        }
    }
    // Selection mode takes over taps, so per-message menus and sheets close when it starts.
    LaunchedEffect(selectionMode) {
        if (selectionMode) {
            onActionMenuOpenChange(false)
            forwardSheetOpen.value = false
            infoSheetOpen.value = false
            moderatorDeleteConfirmationOpen.value = false
        }
    }

    // The box scope is handed down so the content can size itself against the available width.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        MessageBubbleContent(
            boxScope = this,
            showSenderAvatar = showGroupTranscriptSenderAvatar,
            isDeleted = isDeleted,
            readOnly = readOnly,
            selectionMode = selectionMode,
            record = record,
            replySwipeThresholdPx = replySwipeThresholdPx,
            maxSwipeOffsetPx = maxSwipeOffsetPx,
            swipeOffsetPx = swipeOffsetPx,
            controller = controller,
            onActionMenuOpenChange = onActionMenuOpenChange,
            haptics = haptics,
            messageActionsDescription = messageActionsDescription,
            mine = mine,
            selected = selected,
            batchSelectable = batchSelectable,
            onToggleSelection = onToggleSelection,
            rowBoundsTopPx = rowBoundsTopPx,
            longPressWindowY = longPressWindowY,
            appState = appState,
            mentionsSelf = mentionsSelf,
            mentionedYouLabel = mentionedYouLabel,
            item = item,
            messageTextCopy = copiedMessageText,
            isInvalidated = isInvalidated,
            activeEdit = activeEdit,
            displayText = displayText,
            collapseLongMessages = collapseLongMessages,
            animatedSwipeOffsetPx = animatedSwipeOffsetPx,
            highlighted = highlighted,
            bubbleColor = bubbleColor,
            isActionMenuOpen = isActionMenuOpen,
            forwardableText = forwardableText,
            canDeleteForEveryone = canDeleteForEveryone,
            quickReactionEmojis = quickReactionEmojis,
            onReactionEmojiPicked = onReactionEmojiPicked,
            emojiPickerOpen = emojiPickerOpen,
            forwardSheetOpen = forwardSheetOpen,
            clipboard = clipboard,
            infoSheetOpen = infoSheetOpen,
            moderatorDeleteConfirmationOpen = moderatorDeleteConfirmationOpen,
            composerGate = composerGate,
            expandedFullView = expandedFullView,
            restoreReactionPickerAfterQuickReactionEditor = restoreReactionPickerAfterQuickReactionEditor,
            customizeQuickReactionsOpen = customizeQuickReactionsOpen,
            onQuickReactionsSave = onQuickReactionsSave,
            onQuickReactionsReset = onQuickReactionsReset,
            editHistoryOpen = editHistoryOpen,
            reactionSheetOpen = reactionSheetOpen,
            timestampColor = timestampColor,
            density = density,
            onReplyPreviewClick = onReplyPreviewClick,
            inviteMutationInFlight = inviteMutationInFlight,
            onJoinInvite = onJoinInvite,
            onDeclineInvite = onDeclineInvite,
            mentionCandidates = mentionCandidates,
            mentionPickerEnabled = mentionPickerEnabled,
            composerTextState = composerTextState,
        )
    }
}

/*
 * Renders one timeline message as a chat bubble in Jetpack Compose, with two entry points. The
 * stateful MessageBubble works out deletion, invalidation, colors, mention state, display and
 * forwardable text, and per-message sheet flags, then hands them to messageBubbleContent.
 * messageBubbleContent lays out the row: swipe-to-reply, long-press action menu, avatar, media,
 * and the text surface. The text surface is built by MessageBubbleColumnContent and
 * MessageBubbleBody, and the footer placement by BubbleFooterLayout or
 * BubbleCollapsedFooterLayout. Text layout callbacks write layout results into remembered state,
 * and the next composition reads them to decide collapsing and footer placement, so those
 * decisions lag one frame behind measurement. The second MessageBubble overload draws a simpler
 * bubble straight from the record and has its own dropdown context menu.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.marmotkit.MarkdownDocumentFfi
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.marmotkit.MessageTagFfi
import dev.ipf.marmotkit.ReactionTallyFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.EditState
import dev.ipf.whitenoise.android.core.GroupProjector
import dev.ipf.whitenoise.android.core.MentionComposer
import dev.ipf.whitenoise.android.core.MessageProjector
import dev.ipf.whitenoise.android.core.MessageTextCopy
import dev.ipf.whitenoise.android.core.TimelineProjector
import dev.ipf.whitenoise.android.media.MediaReferenceParser
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.MessageStatus
import dev.ipf.whitenoise.android.state.ReplyDisplay
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.state.canDeleteMessageForEveryone
import dev.ipf.whitenoise.android.ui.MarkdownMessageBody
import dev.ipf.whitenoise.android.ui.MessageLinkStyles
import dev.ipf.whitenoise.android.ui.common.Avatar
import dev.ipf.whitenoise.android.ui.common.ConfirmDialog
import dev.ipf.whitenoise.android.ui.common.rememberMessageTextCopy
import dev.ipf.whitenoise.android.ui.common.rememberedClockTime
import dev.ipf.whitenoise.android.ui.conversation.InvitePreviewActionBar
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerBar
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerGate
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerTextState
import dev.ipf.whitenoise.android.ui.conversation.composer.EmojiPickerSheet
import dev.ipf.whitenoise.android.ui.conversation.composer.RemovedMemberComposerNotice
import dev.ipf.whitenoise.android.ui.conversation.media.MediaFileBubble
import dev.ipf.whitenoise.android.ui.conversation.media.MediaImageBubble
import dev.ipf.whitenoise.android.ui.conversation.media.MediaPendingPlaceholder
import dev.ipf.whitenoise.android.ui.conversation.media.MediaVideoBubble
import dev.ipf.whitenoise.android.ui.conversation.media.MediaVisualGridBubble
import dev.ipf.whitenoise.android.ui.conversation.media.MediaVoiceBubble
import dev.ipf.whitenoise.android.ui.conversation.reactions.CustomizeReactionsDialog
import dev.ipf.whitenoise.android.ui.conversation.reactions.ReactionDetailsSheet
import dev.ipf.whitenoise.android.ui.conversation.reactions.ReactionSummaryChip
import dev.ipf.whitenoise.android.ui.conversation.replies.ReplyPreviewCard
import dev.ipf.whitenoise.android.ui.conversation.replies.isOwnReplySender
import dev.ipf.whitenoise.android.ui.conversation.replies.senderTitleForReply
import dev.ipf.whitenoise.android.ui.conversation.sendMessage
import dev.ipf.whitenoise.android.ui.conversation.share.ContactMessageBubble
import dev.ipf.whitenoise.android.ui.conversation.share.LocationMessageBubble
import dev.ipf.whitenoise.android.ui.conversation.share.SharedLocation
import dev.ipf.whitenoise.android.ui.conversation.share.SharedUser
import dev.ipf.whitenoise.android.ui.conversation.share.UserMessageBubble
import dev.ipf.whitenoise.android.ui.conversation.share.formatCoordinate
import dev.ipf.whitenoise.android.ui.conversation.share.parseSharedContactFromText
import dev.ipf.whitenoise.android.ui.conversation.share.parseSharedLocationFromText
import dev.ipf.whitenoise.android.ui.conversation.share.parseSharedUserFromText
import dev.ipf.whitenoise.android.ui.documentMentionsAccount
import dev.ipf.whitenoise.android.ui.theme.amoledSurfaceBorderStroke
import dev.ipf.whitenoise.android.ui.theme.isAmoledSurfaceTheme
import kotlin.collections.IndexedValue
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import kotlin.text.trimEnd

/**
 * Used twice: as the collapsed height cap for markdown bodies, in multiples of the bodyLarge line
 * height, and as the line count a plain-text layout must exceed before it counts as overflowing.
 */
private const val MESSAGE_COLLAPSE_LINE_LIMIT = 18

/**
 * The branches are checked in order. A highlight wins with a 2 dp tertiary stroke. Next, own
 * messages get a 1 dp outline stroke when isAmoledSurfaceTheme is true. Every other case takes
 * whatever amoledSurfaceBorderStroke returns for the current theme.
 */
@Composable
fun messageBubbleBorder(highlighted: Boolean, mine: Boolean): BorderStroke = when {
    highlighted -> BorderStroke(
        width = 2.dp,
        color = MaterialTheme.colorScheme.tertiary,
    )

    mine && isAmoledSurfaceTheme() -> BorderStroke(
        width = 1.dp,
        color = MaterialTheme.colorScheme.outline,
    )

    else -> amoledSurfaceBorderStroke()
}

@Composable
fun rememberMessageMediaReferences(
    tags: List<MessageTagFfi>,
    messageIdHex: String,
    perMessageMediaReferences: List<MediaAttachmentReferenceFfi>?,
): List<MediaAttachmentReferenceFfi> {
    // The remember keys cover all three inputs, so the list is recomputed when the tags, the id or
    // the controller's list change. An empty controller list is kept as it is; only a null one
    // falls back to parsing every imeta tag.
    return remember(tags, messageIdHex, perMessageMediaReferences) {
        perMessageMediaReferences ?: MediaReferenceParser.parseAllImetaTags(tags)
    }
}

/**
 * The stateful overload derives display values from the record, its projection and the controller.
 * It owns the per-message UI flags as remembered MutableState and passes all of it to
 * messageBubbleContent, which does the actual layout.
 */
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
    // Read once here and used by both the bubble color and the timestamp color, so the two stay
    // consistent.
    val highContrastAppearance = isAmoledSurfaceTheme()
    val record = item.record
    // Ownership decides bubble color, the swipe direction of the footer, delete permissions and
    // the edit entry further down.
    val mine = controller.isMessageMine(record)
    // Either source is enough to mark the message deleted: the projection's flag, or the message
    // id being listed in the controller's deletedMessageIds.
    val isDeleted = item.projected?.deleted == true ||
        MessageProjector.isDeleted(record.messageIdHex, controller.deletedMessageIds)
    // readOnly is passed negated as the first argument. The result gates the menu's
    // delete-for-everyone entry, the moderator confirmation dialog and the delete action in the
    // full-screen view.
    val canDeleteForEveryone = canDeleteMessageForEveryone(
        !readOnly,
        mine,
        controller.isSelfAdmin(),
        record.messageIdHex,
        isDeleted,
    )
    // Invalidation only counts for messages that are not deleted, so a deleted message never gets
    // the invalidated notice or the error container color.
    val isInvalidated = !isDeleted && item.projected?.invalidationStatus != null
    // The order matters. An invalidated message uses errorContainer even in the high-contrast
    // theme. A deleted own message falls to surfaceVariant rather than primaryContainer, because
    // isDeleted is checked before mine.
    val bubbleColor = when {
        isInvalidated -> MaterialTheme.colorScheme.errorContainer
        highContrastAppearance -> Color.Black
        isDeleted -> MaterialTheme.colorScheme.surfaceVariant
        mine -> MaterialTheme.colorScheme.primaryContainer
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    val activeAccount = appState.activeAccount
    val selfAccountIdHex = activeAccount?.accountIdHex
    // Mention detection is skipped for own, deleted and invalidated messages. The remembered
    // result is recomputed only when the content tokens or the active account id change, and a
    // null account id is passed through unchanged.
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
    // Holds the window-space Y of the last long press, which anchors the action menu. It is set to
    // null when the menu opens through accessibility, the sender name or media, which leaves the
    // menu at its default anchor.
    val longPressWindowY = remember { mutableStateOf<Float?>(null) }
    // Holds the row's top edge in window coordinates, kept current by onGloballyPositioned. Adding
    // it to a tap's local y gives the window Y stored in longPressWindowY.
    val rowBoundsTopPx = remember { mutableStateOf(0f) }
    // Keyed on the message id, so a composition slot that starts showing a different message
    // starts again at zero offset. The animated value follows the raw drag, so resetting the raw
    // value to 0 animates the bubble back.
    val swipeOffsetPx = remember(record.messageIdHex) { mutableStateOf(0f) }
    val animatedSwipeOffsetPx = animateFloatAsState(
        targetValue = swipeOffsetPx.value,
        label = "replySwipeOffset",
    )
    val clipboard = LocalClipboardManager.current
    val haptics = LocalHapticFeedback.current
    val density = LocalDensity.current
    // The drag is clamped to 0..72 dp, and a reply starts on release at 64 dp or more. At density
    // 3 that means 192 px triggers a reply, out of a 216 px maximum.
    val replySwipeThresholdPx = with(density) { 64.dp.toPx() }
    val maxSwipeOffsetPx = with(density) { 72.dp.toPx() }
    val copiedMessageText = rememberMessageTextCopy()
    val deletedMessageText = stringResource(R.string.message_deleted)
    val messageActionsDescription = stringResource(R.string.message_actions)
    val invalidatedMessageText = stringResource(R.string.message_invalidated)
    // The pending edit for this message, looked up by id. It feeds the display text, the
    // forwardable text, media captions, the edited label and the edit history sheet.
    val activeEdit = controller.editsByTarget[record.messageIdHex]
    // Every input the body depends on is a key, so a change in deletion, invalidation, the edit or
    // any of the localized notices rebuilds the text.
    val displayText = remember(
        item,
        isDeleted,
        isInvalidated,
        copiedMessageText,
        deletedMessageText,
        invalidatedMessageText,
        activeEdit,
    ) {
        // The first match wins: deleted notice, invalidated notice, edited text, projected body,
        // then the raw record body.
        when {
            isDeleted -> deletedMessageText
            isInvalidated -> invalidatedMessageText
            // Edited text replaces the body only for kind 9 records; other kinds fall through to
            // the projected or raw body even when an edit is recorded.
            activeEdit != null && record.kind == 9UL -> activeEdit.latestText
            // The copy strings get their messageDeleted entry replaced with this screen's
            // localized notice before they are handed to the projector.
            item.projected != null -> TimelineProjector.displayBody(
                item.projected,
                copiedMessageText.copy(messageDeleted = deletedMessageText),
            )
            else -> MessageProjector.displayBody(record, copiedMessageText)
        }
    }
    // A null result hides the forward entry in the action menu and blocks the forward sheet.
    // Deleted and invalidated messages always get null.
    val forwardableText = remember(record, activeEdit, isDeleted, isInvalidated) {
        if (isDeleted || isInvalidated) {
            null
        } else {
            // For kind 9 records the latest edited text is offered to the projector; for other
            // kinds it gets null and works from the record alone.
            MessageProjector.forwardableText(
                record,
                if (record.kind == 9UL) activeEdit?.latestText else null,
            )
        }
    }
    // Decides whether the avatar column, and through it the sender-name header, is shown, based on
    // the group's member count and ownership.
    val showGroupTranscriptSenderAvatar = GroupProjector.shouldShowTranscriptSenderAvatar(
        controller.members.size,
        mine,
    )
    // Follows the same order as the bubble color, so the text contrast matches the background. A
    // deleted own message gets onSurfaceVariant to match its surfaceVariant bubble.
    val timestampColor = when {
        isInvalidated -> MaterialTheme.colorScheme.onErrorContainer
        highContrastAppearance -> MaterialTheme.colorScheme.onSurfaceVariant
        mine && !isDeleted -> MaterialTheme.colorScheme.onPrimaryContainer
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    // All sheet and dialog flags are keyed on the message id, so they reset to closed when the
    // slot is reused for another message.
    val emojiPickerOpen = remember(record.messageIdHex) { mutableStateOf(false) }
    val expandedFullView = remember(record.messageIdHex) { mutableStateOf(false) }
    val infoSheetOpen = remember(record.messageIdHex) { mutableStateOf(false) }
    val forwardSheetOpen = remember(record.messageIdHex) { mutableStateOf(false) }
    val editHistoryOpen = remember(record.messageIdHex) { mutableStateOf(false) }
    val reactionSheetOpen = remember(record.messageIdHex) { mutableStateOf(false) }
    val customizeQuickReactionsOpen = remember(record.messageIdHex) { mutableStateOf(false) }
    // Records whether the emoji picker was expanded when the quick-reaction editor opened, so the
    // picker can reopen in the same state after the editor closes.
    val restoreReactionPickerAfterQuickReactionEditor = remember(record.messageIdHex) { mutableStateOf(false) }
    val moderatorDeleteConfirmationOpen = remember(record.messageIdHex) { mutableStateOf(false) }
    // Runs on first composition and whenever deletion changes. It closes the action menu, the
    // emoji picker and the reaction sheet once the message is deleted, so no action is left open
    // on a dead message.
    LaunchedEffect(isDeleted) {
        if (isDeleted) {
            onActionMenuOpenChange(false)
            emojiPickerOpen.value = false
            reactionSheetOpen.value = false
        }
    }
    // Closes an open moderator confirmation if permission is lost while it is showing.
    // confirmModeratorDelete also re-checks permission when the dialog is confirmed.
    LaunchedEffect(canDeleteForEveryone) {
        if (!canDeleteForEveryone) {
            moderatorDeleteConfirmationOpen.value = false
        }
    }
    // Entering selection mode closes the menu, the forward sheet, the info sheet and the moderator
    // confirmation. The emoji picker, edit history and reaction sheet are not touched here.
    LaunchedEffect(selectionMode) {
        if (selectionMode) {
            onActionMenuOpenChange(false)
            forwardSheetOpen.value = false
            infoSheetOpen.value = false
            moderatorDeleteConfirmationOpen.value = false
        }
    }

    // BoxWithConstraints supplies the maxWidth that messageBubbleContent uses to size the message
    // group and the bubble column.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        messageBubbleContent(
            showSenderAvatar = showGroupTranscriptSenderAvatar,
            deleted = isDeleted,
            readOnly = readOnly,
            selectionMode = selectionMode,
            record = record,
            replySwipeThresholdPx = replySwipeThresholdPx,
            maxSwipeOffsetPx = maxSwipeOffsetPx,
            swipeDrag = swipeOffsetPx,
            controller = controller,
            onActionMenuOpenChange = onActionMenuOpenChange,
            haptics = haptics,
            messageActionsLabel = messageActionsDescription,
            mine = mine,
            selected = selected,
            batchSelectable = batchSelectable,
            onToggleSelection = onToggleSelection,
            rowBoundsTopPx = rowBoundsTopPx,
            longPressWindowY = longPressWindowY,
            appState = appState,
            mentionedSelf = mentionsSelf,
            mentionedYouLabel = mentionedYouLabel,
            item = item,
            messageTextCopy = copiedMessageText,
            invalidated = isInvalidated,
            editState = activeEdit,
            displayedBody = displayText,
            collapseLongMessages = collapseLongMessages,
            animatedSwipeOffset = animatedSwipeOffsetPx,
            highlighted = highlighted,
            bubbleColor = bubbleColor,
            isActionMenuOpen = isActionMenuOpen,
            forwardBody = forwardableText,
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
            restoreReactionPickerExpanded = restoreReactionPickerAfterQuickReactionEditor,
            customizeReactionsOpen = customizeQuickReactionsOpen,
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

/**
 * These private properties name a State or MutableState value. Reading or assigning one reads or
 * writes value directly, so an assignment triggers recomposition of readers like any other state
 * write.
 */
private var MutableState<Float?>.longPressWindowY: Float?
    get() = value
    set(updated) {
        value = updated
    }

private var MutableState<Float>.rowBoundsTopPx: Float
    get() = value
    set(updated) {
        value = updated
    }

private var MutableState<Float>.swipeDrag: Float
    get() = value
    set(updated) {
        value = updated
    }

private val State<Float>.animatedSwipeOffset: Float
    get() = value

private var MutableState<Boolean>.emojiPickerOpen: Boolean
    get() = value
    set(updated) {
        value = updated
    }

private var MutableState<Boolean>.expandedFullView: Boolean
    get() = value
    set(updated) {
        value = updated
    }

private var MutableState<Boolean>.infoSheetOpen: Boolean
    get() = value
    set(updated) {
        value = updated
    }

private var MutableState<Boolean>.forwardSheetOpen: Boolean
    get() = value
    set(updated) {
        value = updated
    }

private var MutableState<Boolean>.editHistoryOpen: Boolean
    get() = value
    set(updated) {
        value = updated
    }

private var MutableState<Boolean>.reactionSheetOpen: Boolean
    get() = value
    set(updated) {
        value = updated
    }

private var MutableState<Boolean>.customizeReactionsOpen: Boolean
    get() = value
    set(updated) {
        value = updated
    }

private var MutableState<Boolean>.restoreReactionPickerExpanded: Boolean
    get() = value
    set(updated) {
        value = updated
    }

private var MutableState<Boolean>.moderatorDeleteConfirmationOpen: Boolean
    get() = value
    set(updated) {
        value = updated
    }

/**
 * Does nothing in read-only mode. Otherwise it sets the controller's reply target to this record
 * and then closes the action menu. It is shared by the swipe gesture, the menu entry and the
 * full-screen view.
 */
private fun beginReply(
    readOnly: Boolean,
    controller: ConversationController,
    record: AppMessageRecordFfi,
    onActionMenuOpenChange: (Boolean) -> Unit,
) {
    if (readOnly) return
    controller.replyingTo = record
    onActionMenuOpenChange(false)
}

/**
 * Closes the menu first and then raises the flag; messageBubbleContent composes MessageInfoSheet
 * while the flag is true.
 */
private fun openInfoSheet(
    onActionMenuOpenChange: (Boolean) -> Unit,
    infoSheetOpen: MutableState<Boolean>,
) {
    onActionMenuOpenChange(false)
    infoSheetOpen.infoSheetOpen = true
}

/**
 * Performs no permission check of its own, so every caller must already have checked
 * canDeleteForEveryone. The delete runs inside appState.launchMutation rather than on the calling
 * thread.
 */
private fun launchConfirmedDeleteForEveryone(
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    record: AppMessageRecordFfi,
) {
    appState.launchMutation {
        controller.deleteMessage(record)
    }
}

/**
 * Chooses between two paths. Deleting someone else's message as an admin opens the confirmation
 * dialog. In every other permitted case the delete starts at once. Example: mine = false with
 * admin → dialog; mine = true → immediate delete.
 */
private fun requestDeleteForEveryone(
    canDeleteForEveryone: Boolean,
    mine: Boolean,
    controller: ConversationController,
    moderatorDeleteConfirmationOpen: MutableState<Boolean>,
    appState: WhiteNoiseAppState,
    record: AppMessageRecordFfi,
) {
    if (!canDeleteForEveryone) return

    if (requiresModeratorDeleteConfirmation(mine, controller.isSelfAdmin())) {
        moderatorDeleteConfirmationOpen.moderatorDeleteConfirmationOpen = true
    } else {
        launchConfirmedDeleteForEveryone(appState, controller, record)
    }
}

/**
 * Ignored for deleted or read-only messages. The picked-emoji callback runs synchronously first,
 * and then controller.toggleReaction is launched through appState.launchMutation.
 */
private fun reactWithEmoji(
    deleted: Boolean,
    readOnly: Boolean,
    onReactionEmojiPicked: (String) -> Unit,
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    record: AppMessageRecordFfi,
    emoji: String,
) {
    if (deleted || readOnly) return
    onReactionEmojiPicked(emoji)

    appState.launchMutation {
        controller.toggleReaction(emoji, record)
    }
}

/**
 * Puts the text on the clipboard as a plain AnnotatedString, shows the copied message and closes
 * the menu. The older overload's menu passes a no-op for the closer because its item has already
 * dismissed itself.
 */
private fun copyMessageText(
    clipboard: ClipboardManager,
    displayedBody: String,
    appState: WhiteNoiseAppState,
    onActionMenuOpenChange: (Boolean) -> Unit,
) {
    clipboard.setText(AnnotatedString(displayedBody))
    appState.present(R.string.copied)
    onActionMenuOpenChange(false)
}

/**
 * With no forwardable body it returns before closing the menu, so the menu stays open. Otherwise
 * it closes the menu and raises the forward sheet flag.
 */
private fun beginForward(
    forwardBody: String?,
    onActionMenuOpenChange: (Boolean) -> Unit,
    forwardSheetOpen: MutableState<Boolean>,
) {
    if (forwardBody == null) return
    onActionMenuOpenChange(false)
    forwardSheetOpen.forwardSheetOpen = true
}

/**
 * This overload renders straight from a TimelineMessage and the record's own properties. It keeps
 * its own menu flag and press offset, and it hands reply, react and delete to callbacks supplied
 * by the caller instead of opening sheets.
 */
@Composable
fun MessageBubble(
    item: TimelineMessage,
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    onReply: () -> Unit,
    onReact: () -> Unit,
    onDelete: (() -> Unit)?,
) {
    val record = item.record
    val mine = item.mine
    val deleted = record.deleted
    val invalidated = !deleted && record.isInvalidated

    // Whether the record already carries confirmed media.
    val anyConfirmedMedia = record.media.isNotEmpty()

    // Pending attachments, shown optimistically before record.media has
    // confirmed anything.
    val pendingAudio = controller.pendingAttachmentsList(record.messageIdHex)
        .withIndex()
        .filter { MediaFormatter.isVoiceNoteKind(it.value.mediaType) }
    val pendingVisual = controller.pendingAttachmentsList(record.messageIdHex)
        .withIndex()
        .filter { MediaFormatter.isVisualKind(it.value.mediaType) }
    // Turns each pending visual attachment into a reference with empty URLs and hashes and zero
    // size, carrying only the file name and media type. The index from the full pending list is
    // kept, so attachmentIndex still points into that list.
    val pendingVisualRefs = remember(pendingVisual) {
        pendingVisual.map { (index, pa) ->
            IndexedValue(
                index,
                MediaAttachmentReferenceFfi(
                    urls = emptyList(),
                    originalHashHex = "",
                    nonceHex = "",
                    schemeVersion = "",
                    filename = pa.fileName,
                    mediaType = pa.mediaType,
                    messageEncoding = "encrypted-media-v1",
                    size = 0uL,
                    fallbacks = null,
                    notes = null,
                    mainline = null,
                ),
            )
        }
    }

    // Confirmed media split by kind: visual, voice notes, and everything
    // else as files.
    val visualAttachments = remember(record.media) {
        // withIndex runs before the filter, so each entry keeps its position in record.media.
        // Example: media [image, voice, pdf] gives visual [(0, image)], audio [(1, voice)] and
        // files [(2, pdf)].
        record.media.withIndex().filter { MediaFormatter.isVisualKind(it.value.mediaType) }
    }
    val audioAttachments = remember(record.media) {
        record.media.withIndex().filter { MediaFormatter.isVoiceNoteKind(it.value.mediaType) }
    }
    // Anything that is neither visual nor a voice note lands here, so the three lists split
    // record.media without overlap.
    val fileAttachments = remember(record.media) {
        record.media.withIndex().filter {
            !MediaFormatter.isVisualKind(it.value.mediaType) &&
                !MediaFormatter.isVoiceNoteKind(it.value.mediaType)
        }
    }
    // Confirmed entries that the visual renderer can't show.
    val unrenderableMediaCount = remember(record.media) {
        record.media.count { attachment ->
            !MediaReferenceParser.isEncryptedMediaKind(attachment) ||
                MediaFormatter.isVoiceNoteKind(attachment.mediaType) ||
                !MediaFormatter.isVisualKind(attachment.mediaType)
        }
    }

    // Decided here so the footer can sit on the visual media when no
    // placeholder is shown.
    val showPendingPlaceholder = (anyConfirmedMedia && unrenderableMediaCount == 0) ||
        controller.isUploadInFlight(record.messageIdHex) ||
        item.status == MessageStatus.Sending ||
        item.status == MessageStatus.Failed ||
        item.status == MessageStatus.Nevis
    // The footer is overlaid on visual media only when there is something visual and no
    // placeholder is shown; otherwise it stays in the text row below.
    val footerOnVisualMedia = visualAttachments.isNotEmpty() && !showPendingPlaceholder

    // RoundedCornerShape takes topStart, topEnd, bottomEnd and bottomStart in that order. Own
    // messages get the tight 4 dp corner at the top end, others at the top start, and the
    // remaining corners are 14 dp.
    val cornerRadius = 14.dp
    val bubbleShape = if (mine) {
        RoundedCornerShape(cornerRadius, 4.dp, cornerRadius, cornerRadius)
    } else {
        RoundedCornerShape(4.dp, cornerRadius, cornerRadius, cornerRadius)
    }

    // The menu flag and the last press position belong to this composition slot. Media long
    // presses open the menu without updating pressOffset, so the menu then anchors at the previous
    // press or at zero.
    var showMenu by remember { mutableStateOf(false) }
    var pressOffset by remember { mutableStateOf(Offset.Zero) }
    val onMediaLongPress: () -> Unit = { showMenu = true }

    // Shared entries come from the record itself, not from the message body.
    val sharedLocation = record.sharedLocation
    val sharedContact = record.sharedContact
    val sharedUser = record.sharedUser

    // Long press opens the context menu anchored at the touch point.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 2.dp),
        contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        BoxWithConstraints {
            // The bubble is limited to 78% of the available width. The 12 dp bottom padding,
            // present only when there are reactions, leaves room for the reaction row aligned at
            // the bottom of the parent. Because background comes before the inner padding, the
            // color fills the padded area.
            Column(
                modifier = Modifier
                    .widthIn(max = maxWidth * 0.78f)
                    .padding(bottom = if (record.reactions.isNotEmpty()) 12.dp else 0.dp)
                    .background(if (mine) MessageBubbleMine else MessageBubbleOther, bubbleShape)
                    .combinedClickable(
                        onClick = {},
                        onLongPress = {
                            appState.haptic(HapticFeedbackType.LongPress)
                            showMenu = true
                        },
                        onLongPressOffset = { pressOffset = it },
                    )
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                // Only other people's messages show the sender name, colored from avatarColorFor
                // so a sender keeps the same color across messages.
                if (!mine) {
                    Text(
                        text = item.senderDisplayName,
                        color = avatarColorFor(record.senderHex),
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                when {
                    deleted -> {
                        Text(
                            text = "Message deleted",
                            color = if (mine) Color.Black else MessageBubbleTextOther,
                            fontSize = 15.sp,
                            fontStyle = FontStyle.Italic,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.padding(horizontal = 4.dp),
                        )
                    }
                    invalidated -> {
                        // Decrypt-failed message: show a muted notice
                        // instead of its content.
                        Text(
                            text = "Couldn't decrypt message",
                            color = (if (mine) Color.Black else MessageBubbleTextOther).copy(alpha = 0.75f),
                            fontSize = 15.sp,
                            fontStyle = FontStyle.Italic,
                            modifier = Modifier.padding(horizontal = 4.dp),
                        )
                    }
                }
                // Shared entries render as cards above the message body,
                // followed by the attachments of the message.
                Column {
                    if (sharedLocation != null) {
                        val shareContext = LocalContext.current
                        LocationMessageBubble(
                            location = sharedLocation,
                            onOpenInMaps = {
                                messageBubbleShareLocation(shareContext, sharedLocation)
                            },
                        )
                    }
                    if (sharedContact != null) {
                        ContactMessageBubble(
                            contact = sharedContact,
                        )
                    }
                    if (sharedUser != null) {
                        UserMessageBubble(
                            user = sharedUser,
                            onOpen = { messageBubbleOpenProfile(appState, sharedUser) },
                        )
                    }

                    if (!deleted && !invalidated && visualAttachments.isNotEmpty()) {
                        // One visual item is drawn on its own so the footer can be overlaid on it;
                        // two or more go to the grid, which receives no footer here.
                        if (visualAttachments.size == 1) {
                            val (index, attachment) = visualAttachments.first()
                            // Single item: the footer overlays the media
                            // inside a Box.
                            Box(contentAlignment = Alignment.TopStart) {
                                // Video vs still image is decided by the
                                // attachment's media type.
                                if (MediaReferenceParser.isVideoMedia(attachment)) {
                                    MediaVideoBubble(
                                        messageIdHex = record.messageIdHex,
                                        attachmentIndex = index,
                                        attachment = attachment,
                                        controller = controller,
                                        appState = appState,
                                        mine = mine,
                                        onLongPress = onMediaLongPress,
                                    )
                                } else {
                                    MediaImageBubble(
                                        item = item,
                                        attachment = attachment,
                                        attachmentIndex = index,
                                        controller = controller,
                                        appState = appState,
                                        mine = mine,
                                        onLongPress = onMediaLongPress,
                                    )
                                }
                                if (footerOnVisualMedia) {
                                    MediaFooterOverlay(
                                        time = rememberedClockTime(record.recordedAt),
                                        mine = mine,
                                        status = item.status,
                                    )
                                }
                            }
                        } else {
                            MediaVisualGridBubble(
                                item = item,
                                attachments = visualAttachments,
                                controller = controller,
                                appState = appState,
                                mine = mine,
                                onLongPress = onMediaLongPress,
                            )
                        }
                    }
                    // Each voice note gets its own bubble, with the index from record.media passed
                    // through so playback state stays tied to that attachment.
                    if (!deleted && !invalidated && audioAttachments.isNotEmpty()) {
                        audioAttachments.forEach { (index, attachment) ->
                            MediaVoiceBubble(
                                messageIdHex = record.messageIdHex,
                                attachmentIndex = index,
                                attachment = attachment,
                                controller = controller,
                                appState = appState,
                                mine = mine,
                                onLongPress = onMediaLongPress,
                            )
                        }
                    }
                    if (!deleted && !invalidated && fileAttachments.isNotEmpty()) {
                        fileAttachments.forEach { (index, attachment) ->
                            MediaFileBubble(
                                messageIdHex = record.messageIdHex,
                                attachmentIndex = index,
                                attachment = attachment,
                                controller = controller,
                                appState = appState,
                                mine = mine,
                                onLongPress = onMediaLongPress,
                            )
                        }
                    }
                    // Optimistic previews for attachments still uploading,
                    // until confirmed media arrives.
                    if (!deleted && !invalidated && !anyConfirmedMedia && pendingAudio.isNotEmpty()) {
                        // The placeholder reference is remembered per message, index and pending
                        // attachment, so the voice bubble gets a stable object across
                        // recompositions. These bubbles are always drawn as own messages.
                        pendingAudio.forEach { (index, attachment) ->
                            val voiceAttachment = remember(record.messageIdHex, index, attachment) {
                                MediaAttachmentReferenceFfi(
                                    urls = emptyList(),
                                    originalHashHex = "",
                                    nonceHex = "",
                                    schemeVersion = "",
                                    filename = attachment.fileName,
                                    mediaType = attachment.mediaType,
                                    messageEncoding = "encrypted-media-v1",
                                    size = 0uL,
                                    fallbacks = null,
                                    notes = null,
                                    mainline = null,
                                )
                            }
                            MediaVoiceBubble(
                                messageIdHex = record.messageIdHex,
                                attachmentIndex = index,
                                attachment = voiceAttachment,
                                controller = controller,
                                appState = appState,
                                mine = true,
                                onLongPress = onMediaLongPress,
                            )
                        }
                    }
                    if (!deleted && !invalidated && !anyConfirmedMedia && pendingVisualRefs.isNotEmpty()) {
                        // A failed upload turns off progress decoding. Only the single-video case
                        // gets a retry action, wired to messageBubbleRetryUpload.
                        val uploadFailed = item.status == MessageStatus.Failed
                        // A single retry lambda is shared, but only the video bubble receives it,
                        // and only when the upload failed.
                        val onRetryUpload = { messageBubbleRetryUpload(appState, controller, item) }
                        // In the single pending case the footer overlay is drawn unconditionally,
                        // independent of footerOnVisualMedia.
                        if (pendingVisualRefs.size == 1) {
                            val (index, ref) = pendingVisualRefs.first()
                            Box(contentAlignment = Alignment.TopStart) {
                                if (MediaReferenceParser.isVideoMedia(ref)) {
                                    MediaVideoBubble(
                                        messageIdHex = record.messageIdHex,
                                        attachmentIndex = index,
                                        attachment = ref,
                                        controller = controller,
                                        appState = appState,
                                        mine = true,
                                        onLongPress = onMediaLongPress,
                                        progressDecode = !uploadFailed,
                                        isFailed = uploadFailed,
                                        onRetry = if (uploadFailed) onRetryUpload else null,
                                    )
                                } else {
                                    MediaImageBubble(
                                        item = item,
                                        attachment = ref,
                                        attachmentIndex = index,
                                        controller = controller,
                                        appState = appState,
                                        mine = true,
                                        onLongPress = onMediaLongPress,
                                        progressDecode = !uploadFailed,
                                    )
                                }
                                MediaFooterOverlay(
                                    time = rememberedClockTime(record.recordedAt),
                                    mine = true,
                                    status = item.status,
                                )
                            }
                        } else {
                            MediaVisualGridBubble(
                                item = item,
                                attachments = pendingVisualRefs,
                                controller = controller,
                                appState = appState,
                                mine = true,
                                onLongPress = onMediaLongPress,
                                progressDecode = !uploadFailed,
                            )
                        }
                    }
                    // The placeholder reads the pending list again at this point. Retry is only
                    // offered when the message is the user's own and its status is Failed.
                    if (showPendingPlaceholder) {
                        val pending = controller.pendingAttachmentsList(
                            record.messageIdHex,
                        )
                        val isFailed = item.status == MessageStatus.Failed
                        MediaPendingPlaceholder(
                            attachments = pending,
                            isFailed = isFailed,
                            onRetry = if (mine && item.status == MessageStatus.Failed) {
                                { messageBubbleRetryUpload(appState, controller, item) }
                            } else {
                                null
                            },
                        )
                    }
                }

                // Example: a single confirmed image with blank content and no unrenderable entries
                // hides the body. A failed send with visual media also hides it, even when a
                // caption exists.
                val showBody = !deleted &&
                    !invalidated &&
                    (
                        visualAttachments.isEmpty() ||
                        unrenderableMediaCount > 0 ||
                        record.content.isNotBlank()
                    ) &&
                    !(item.status == MessageStatus.Failed && visualAttachments.isNotEmpty())

                // Bottom alignment keeps the timestamp level with the last line of the text.
                Row(verticalAlignment = Alignment.Bottom) {
                    if (showBody) {
                        // weight(1f, fill = false) lets long text wrap within the remaining width
                        // while short text stays narrow, so the timestamp sits right after it.
                        // Text is drawn at 70% alpha while the status is Sending.
                        Text(
                            text = linkifyUrls(record.content.trim()),
                            color = (if (mine) Color.Black else MessageBubbleTextOther).copy(
                                alpha = if (item.status == MessageStatus.Sending) 0.7f else 1f,
                            ),
                            fontSize = 15.5.sp,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    TimestampBadge(
                        timeS = record.recordedAt,
                        mine = mine,
                        status = item.status,
                    )
                }
            }

            // Aligned at the bottom of the BoxWithConstraints, so the row overlaps the 12 dp
            // padding reserved under the bubble.
            if (record.reactions.isNotEmpty()) {
                ReactionSummaryRow(
                    reactions = record.reactions,
                    appState = appState,
                    mine = mine,
                    modifier = Modifier
                        .align(if (mine) Alignment.BottomEnd else Alignment.BottomStart)
                        .padding(horizontal = 8.dp),
                )
            }

            // The menu is anchored at the last press position recorded by combinedClickable or
            // left over from an earlier press.
            MessageContextMenu(
                expanded = showMenu,
                onDismissRequest = { showMenu = false },
                anchorOffset = pressOffset,
                appState = appState,
                onReply = onReply,
                onReact = onReact,
                // Deleted and invalidated items copy their notice instead of
                // the content.
                copyText = when {
                    deleted -> "Message deleted"
                    invalidated -> "Couldn't decrypt message"
                    else -> record.displayContent.trim()
                },
                onDelete = if (mine) onDelete else null,
            )
        }
    }
}

// Column content of a message bubble: the body with its collapse handling, the footer
// placement, and the retry and discard controls for a failed send.
@Composable
private fun ColumnScope.MessageBubbleColumnContent(
    bodyTextToRender: String?,
    record: AppMessageRecordFfi,
    deleted: Boolean,
    invalidated: Boolean,
    density: Density,
    bubbleColumnMaxWidth: Float,
    collapsible: Boolean,
    inlineFooter: @Composable () -> Unit,
    footerOnVisualMedia: Boolean,
    footerOnPendingVisual: Boolean,
    mine: Boolean,
    item: TimelineMessage,
    bodyFullLayout: MutableState<TextLayoutResult?>,
    lastLineLayout: MutableState<TextLayoutResult?>,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    readMoreStyle: SpanStyle,
    readMoreLabel: String,
    expandedFullView: MutableState<Boolean>,
    timestampColor: Color,
) {
    // A null body means there is no text surface. The footer is then drawn alone, unless it is
    // already overlaid on a single visual or single pending visual item.
    if (bodyTextToRender != null) {
        // The token document is the parsed form of the unedited plaintext, which is why markdown
        // rendering is limited to bodies that still equal record.plaintext.
        val markdownDocument = record.contentTokens
        // Markdown is rendered only for the unedited, live body that actually has tokens.
        val renderMarkdownBody = !deleted && !invalidated &&
            markdownDocument.blocks.isNotEmpty() &&
            bodyTextToRender == record.plaintext

        // Bodies taller than 18 lines collapse behind a read-more footer.
        val lineHeightPx = with(density) { MaterialTheme.typography.bodyLarge.lineHeight.toPx() }
        // Example: if the bodyLarge line height resolves to 24 px, the cap is 18 × 24 = 432 px,
        // then converted to dp for heightIn.
        val maxBodyHeightPx = MESSAGE_COLLAPSE_LINE_LIMIT * lineHeightPx
        val maxBodyHeightDp = with(density) { maxBodyHeightPx.toDp() }

        // Keyed on id, text and column width, so the flag goes back to false and is re-measured
        // whenever any of them changes. Within one key it is only ever set to true.
        val markdownOverflows = remember(record.messageIdHex, bodyTextToRender, bubbleColumnMaxWidth) {
            mutableStateOf(false)
        }
        // Markdown collapses only when collapsing is allowed and a size callback has already
        // reported a height above the cap, so the first frame is drawn uncollapsed.
        val collapseMarkdown = renderMarkdownBody && collapsible && markdownOverflows.value
        // Reads the layout from the previous frame. While it is null nothing collapses. Example: a
        // 40-line body drawn with maxLines 19 reports 19 lines with visual overflow and collapses
        // on the next frame. A body of exactly 19 lines also reports 19 lines but no overflow, so
        // it stays whole.
        val plainTextOverflows = if (!renderMarkdownBody && collapsible) {
            bodyFullLayout.value?.let { it.hasVisualOverflow && it.lineCount > MESSAGE_COLLAPSE_LINE_LIMIT } == true
        } else {
            false
        }
        val collapsedBody = collapseMarkdown || plainTextOverflows

        // The body is wrapped in a lambda so either footer layout can host it without building it
        // twice.
        val messageBody: @Composable () -> Unit = {
            MessageBubbleBody(
                renderMarkdownBody,
                collapsible,
                maxBodyHeightPx,
                markdownOverflows,
                collapseMarkdown,
                maxBodyHeightDp.value,
                plainTextOverflows,
                bodyTextToRender,
                lastLineLayout,
                bodyFullLayout,
                record,
                controller,
                appState,
                markdownDocument,
            )
        }
        // Tapping the read-more label opens the full-screen view rather than expanding the bubble
        // in place.
        val readMoreFooter: @Composable () -> Unit = {
            readMoreFooterContent(readMoreStyle, readMoreLabel, expandedFullView)
        }
        val bodyModifier = Modifier.align(Alignment.Start)

        // A collapsed body always stacks the footer row below it; no inline fit is attempted.
        if (collapsedBody) {
            BubbleCollapsedFooterLayout(readMoreFooter, inlineFooter, bodyModifier) {
                messageBody()
            }
        } else {
            // Right edge of the last body line, so the footer can sit beside it when it fits.
            val lastLineRight = lastLineLayout.value?.let { layout ->
                if (layout.lineCount > 0) ceil(layout.getLineRight(layout.lineCount - 1)).toInt() else null
            }
            BubbleFooterLayout(inlineFooter, bodyModifier, lastLineRight) {
                messageBody()
            }
        }
    } else if (!footerOnVisualMedia && !footerOnPendingVisual) {
        // Without body text the footer follows the bubble side: end for own messages, start for
        // others.
        Box(modifier = Modifier.align(if (mine) Alignment.End else Alignment.Start)) {
            inlineFooter()
        }
    }

    // Retry and discard are offered for own failed messages. Retry is launched through the app
    // state's mutation launcher, while discard calls the controller directly.
    if (mine && item.status == MessageStatus.Failed) {
        Row(
            modifier = Modifier.align(Alignment.End),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = { this@MessageBubbleColumnContent.messageBubbleRetryUpload(appState, controller, item) },
                modifier = Modifier.size(24.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = stringResource(R.string.retry),
                    modifier = Modifier.size(16.dp),
                    tint = timestampColor,
                )
            }
            IconButton(
                onClick = { controller.discardFailedSend(item) },
                modifier = Modifier.size(24.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = stringResource(R.string.discard_failed_message),
                    modifier = Modifier.size(16.dp),
                    tint = timestampColor,
                )
            }
        }
    }
}

/**
 * Both layout writers go through the private extension property, so the Text and markdown
 * callbacks update the state in the same way.
 */
private fun setLastLineLayout(lastLineLayout: MutableState<TextLayoutResult?>, result: TextLayoutResult) {
    lastLineLayout.messageBubbleLastLineLayout = result
}

private fun getBodyFullLayout(bodyFullLayout: MutableState<TextLayoutResult?>): TextLayoutResult? =
    bodyFullLayout.messageBubbleBodyFullLayout

private fun setBodyFullLayout(bodyFullLayout: MutableState<TextLayoutResult?>, result: TextLayoutResult) {
    bodyFullLayout.messageBubbleBodyFullLayout = result
}

private fun getMarkdownOverflows(markdownOverflows: MutableState<Boolean>): Boolean =
    markdownOverflows.value

/**
 * Called from the markdown size callback, which only ever passes true.
 */
private fun setMarkdownOverflows(markdownOverflows: MutableState<Boolean>, value: Boolean) {
    markdownOverflows.value = value
}

/**
 * Set to the collapse limit. The visible count, 17, is the zero-based index of the 18th line, so
 * getLineEnd at that index returns the end of the last line kept in the preview.
 */
private const val MESSAGE_PREVIEW_LINE_COUNT = 18
private const val MESSAGE_PREVIEW_VISIBLE_LINE_COUNT = MESSAGE_PREVIEW_LINE_COUNT - 1

/**
 * Chooses between the markdown renderer and plain Text. Either way it reports layout results back
 * through the MutableState arguments, which the caller reads on the next composition to decide
 * collapsing and footer placement.
 */
@Composable
private fun MessageBubbleBody(
    renderMarkdownBody: Boolean,
    collapsible: Boolean,
    maxBodyHeightPx: Float,
    markdownOverflows: MutableState<Boolean>,
    collapseMarkdown: Boolean,
    maxBodyHeightDp: Float,
    plainTextOverflows: Boolean,
    bodyTextToRender: String,
    lastLineLayout: MutableState<TextLayoutResult?>,
    bodyFullLayout: MutableState<TextLayoutResult?>,
    record: AppMessageRecordFfi,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    markdownDocument: MarkdownDocumentFfi,
) {
    if (renderMarkdownBody) {
        // Writes only true. Once the body is collapsed, the size this callback sees is already
        // limited by heightIn further down the chain, so writing false for small sizes would
        // un-collapse it and set up a loop.
        val onMarkdownSizeChanged = remember(collapsible, maxBodyHeightPx, markdownOverflows) {
            { size: IntSize ->
                if (collapsible && size.height > maxBodyHeightPx) {
                    setMarkdownOverflows(markdownOverflows, true)
                }
            }
        }
        // onSizeChanged is placed before heightIn so it sees the first, unclipped measurement.
        // After that, the cap and clipToBounds cut the collapsed body to 18 lines' height.
        val markdownModifier = Modifier
            .onSizeChanged(onMarkdownSizeChanged)
            .then(
                if (collapseMarkdown) {
                    Modifier
                        .heightIn(max = maxBodyHeightDp.dp)
                        .clipToBounds()
                } else {
                    Modifier
                },
            )

        Box(
            modifier = markdownModifier,
            contentAlignment = Alignment.TopStart,
        ) {
            // Member snapshot per message; null until the member list has loaded.
            val messageId = record.messageIdHex
            val membersLoaded = controller.membersLoaded
            // The roster is remembered per message and load state, so it is taken once the members
            // have loaded. Until then it stays null, and the markdown body gets no membership
            // test.
            val roster = remember(messageId, membersLoaded) {
                if (controller.membersLoaded) controller.members else null
            }
            // The membership test is rebuilt only when the app state or the roster snapshot
            // changes; it is null while the roster is null.
            val isRosterMember = remember(appState, roster) {
                roster?.let { members ->
                    { pubkeyHex: String -> appState.isRosterMember(pubkeyHex, members) }
                }
            }
            // The mention and click lambdas are remembered per app state so MarkdownMessageBody
            // receives stable instances across recompositions.
            val mentionDisplayName = remember(appState) {
                { pubkeyHex: String -> appState.mentionDisplayName(pubkeyHex) }
            }
            val onMentionClick = remember(appState) {
                { pubkeyHex: String -> appState.presentNostrProfile(pubkeyHex) }
            }
            // The markdown renderer reports its layout through this callback. That is the only way
            // lastLineLayout gets a value on the markdown path, so inline footer placement depends
            // on the renderer calling it.
            val onAutoLinkLayout = remember(lastLineLayout) {
                { result: TextLayoutResult -> setLastLineLayout(lastLineLayout, result) }
            }
            MarkdownMessageBody(
                document = markdownDocument,
                resolvePubkeyDisplayName = mentionDisplayName,
                pubkeyIsGroupMember = isRosterMember,
                onMentionClick = onMentionClick,
                onAutoLinkLayout = onAutoLinkLayout,
            )
        }
    } else {
        if (plainTextOverflows) {
            // plainTextOverflows is true only when bodyFullLayout held a layout in this
            // composition, so the checkNotNull holds for that earlier read.
            val fullLayout = checkNotNull(getBodyFullLayout(bodyFullLayout))
            // The layout is the one measured with maxLines 19, so getLineEnd at index 17 is valid.
            // visibleEnd drops trailing whitespace at the line end, and clippedMessageBodyText
            // trims the rest.
            val clippedMessageText = remember(bodyTextToRender, fullLayout) {
                clippedMessageBodyText(
                    bodyText = bodyTextToRender,
                    lineEnd = fullLayout.getLineEnd(
                        lineIndex = MESSAGE_PREVIEW_VISIBLE_LINE_COUNT,
                        visibleEnd = true,
                    ),
                )
            }
            // This clipped Text updates only lastLineLayout. bodyFullLayout keeps the unclipped
            // measurement, so the overflow decision does not flip back on the next frame.
            Text(
                text = clippedMessageText,
                style = MaterialTheme.typography.bodyLarge,
                onTextLayout = remember(lastLineLayout) {
                    { result -> setLastLineLayout(lastLineLayout, result) }
                },
            )
        } else {
            Text(
                text = bodyTextToRender,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = if (collapsible) {
                    // One line past the limit lets the layout report more than 18 lines, and that
                    // extra line is how overflow is detected without measuring the entire text.
                    MESSAGE_PREVIEW_LINE_COUNT + 1
                } else {
                    Int.MAX_VALUE
                },
                onTextLayout = remember(lastLineLayout, bodyFullLayout) {
                    { result ->
                        setLastLineLayout(lastLineLayout, result)
                        setBodyFullLayout(bodyFullLayout, result)
                    }
                },
            )
        }
    }
}

/**
 * Lays out the full message row inside the constraints of MessageBubble's BoxWithConstraints. This
 * covers the gesture modifiers, the optional avatar, the column with media and text, and the
 * action menu. It also composes the sheets and dialogs whose open flags were created by the
 * caller, and finally the selection overlay over the whole box.
 */
@Composable
internal fun BoxWithConstraintsScope.messageBubbleContent(
    showSenderAvatar: Boolean,
    deleted: Boolean,
    readOnly: Boolean,
    selectionMode: Boolean,
    record: AppMessageRecordFfi,
    replySwipeThresholdPx: Float,
    maxSwipeOffsetPx: Float,
    swipeDrag: MutableState<Float>,
    controller: ConversationController,
    onActionMenuOpenChange: (Boolean) -> Unit,
    haptics: HapticFeedback,
    messageActionsLabel: String,
    mine: Boolean,
    selected: Boolean,
    batchSelectable: Boolean,
    onToggleSelection: () -> Unit,
    rowBoundsTopPx: MutableState<Float>,
    longPressWindowY: MutableState<Float?>,
    appState: WhiteNoiseAppState,
    mentionedSelf: Boolean,
    mentionedYouLabel: String,
    item: TimelineMessage,
    messageTextCopy: MessageTextCopy,
    invalidated: Boolean,
    editState: EditState?,
    displayedBody: String?,
    collapseLongMessages: Boolean,
    animatedSwipeOffset: State<Float>,
    highlighted: Boolean,
    bubbleColor: Color,
    isActionMenuOpen: Boolean,
    forwardBody: String?,
    canDeleteForEveryone: Boolean,
    quickReactionEmojis: List<String>,
    onReactionEmojiPicked: (String) -> Unit,
    emojiPickerOpen: MutableState<Boolean>,
    forwardSheetOpen: MutableState<Boolean>,
    clipboard: ClipboardManager,
    infoSheetOpen: MutableState<Boolean>,
    moderatorDeleteConfirmationOpen: MutableState<Boolean>,
    composerGate: ComposerGate,
    expandedFullView: MutableState<Boolean>,
    restoreReactionPickerExpanded: MutableState<Boolean>,
    customizeReactionsOpen: MutableState<Boolean>,
    onQuickReactionsSave: (List<String>) -> Unit,
    onQuickReactionsReset: () -> Unit,
    editHistoryOpen: MutableState<Boolean>,
    reactionSheetOpen: MutableState<Boolean>,
    timestampColor: Color,
    density: Density,
    onReplyPreviewClick: (TimelineMessage) -> Unit,
    inviteMutationInFlight: Boolean,
    onJoinInvite: () -> Unit,
    onDeclineInvite: () -> Unit,
    mentionCandidates: List<MentionComposer.Candidate>,
    mentionPickerEnabled: Boolean,
    composerTextState: ComposerTextState,
) {
    // Example: with a 400 dp maxWidth and an avatar, the group gets 380 dp and the bubble column
    // 340 dp. With a 100 dp maxWidth the 55 dp result is raised to the 120 dp floor.
    val messageGroupMaxWidth = maxWidth * 0.95f
    val avatarWidth = if (showSenderAvatar) 40.dp else 0.dp
    val bubbleColumnMaxWidth = maxOf(messageGroupMaxWidth - avatarWidth, 120.dp)
    var rowModifier = Modifier.fillMaxWidth()
    // Swipe-to-reply is installed only for live, writable messages outside selection mode.
    if (!deleted && !readOnly && !selectionMode) {
        rowModifier =
            rowModifier.pointerInput(record.messageIdHex, replySwipeThresholdPx, maxSwipeOffsetPx) {
                // The running total lives inside the pointerInput block. Changing the id, the
                // threshold or the maximum restarts the block and drops any drag in progress.
                var totalDrag = 0f
                // coerceIn(0, max) means leftward movement never produces a negative offset, so
                // only a rightward drag can reach the threshold.
                detectHorizontalDragGestures(
                    onDragStart = { totalDrag = 0f },
                    onHorizontalDrag = { change, dragAmount ->
                        totalDrag = (totalDrag + dragAmount).coerceIn(0f, maxSwipeOffsetPx)
                        swipeDrag.value = totalDrag
                        if (totalDrag >= replySwipeThresholdPx && change.positionChange() != Offset.Zero) {
                            // Events are consumed only after the threshold is reached and the
                            // pointer is actually moving. Before that, they stay available to
                            // other gesture handlers.
                            change.consume()
                        }
                    },
                    onDragEnd = {
                        if (totalDrag >= replySwipeThresholdPx) {
                            // A release at or past the threshold starts the reply. Both the local
                            // total and the shared offset then return to zero, and
                            // animateFloatAsState slides the bubble back.
                            beginReply(readOnly, controller, record, onActionMenuOpenChange)
                        }
                        totalDrag = 0f
                        swipeDrag.value = 0f
                    },
                    onDragCancel = {
                        totalDrag = 0f
                        swipeDrag.value = 0f
                    },
                )
            }
    }
    // Long press stores the press's window Y (row top plus local y) before opening the menu, so
    // the menu can appear at the touch point, then plays long-press haptics.
    if (!deleted && !selectionMode) {
        rowModifier =
            rowModifier.pointerInput(record.messageIdHex) {
                detectTapGestures(
                    onLongPress = { tap ->
                        longPressWindowY.value = rowBoundsTopPx.value + tap.y
                        onActionMenuOpenChange(true)
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    },
                )
            }
    }
    // Adds an accessibility long-click action that opens the same menu; it clears the stored Y
    // because there is no touch point.
    if (!deleted && !selectionMode) {
        rowModifier =
            rowModifier.semantics(mergeDescendants = false) {
                messageActionsSemanticsLabel(messageActionsLabel, onActionMenuOpenChange, longPressWindowY, this)
            }
    }
    // Keeps rowBoundsTopPx current on every layout pass, so the long-press handler can convert
    // local y into window coordinates.
    Row(
        modifier =
            rowModifier.onGloballyPositioned { coordinates ->
                rowBoundsTopPx.value = coordinates.boundsInWindow().top
            },
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Tapping the avatar opens the sender's profile; the 40 dp avatar slot is 32 dp of avatar
        // plus an 8 dp spacer.
        if (showSenderAvatar) {
            Box(
                modifier =
                    Modifier
                        .clip(CircleShape)
                        .clickable { openContactFromAvatar(appState, record) },
                contentAlignment = Alignment.TopStart,
            ) {
                Avatar(appState.displayName(record.sender), record.sender, 32.dp, appState.avatarUrl(record.sender))
            }
            Spacer(Modifier.width(8.dp))
        }
        Column(
            modifier = Modifier.widthIn(max = bubbleColumnMaxWidth),
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
        ) {
            val mentionRailColor = MaterialTheme.colorScheme.primary
            // Messages mentioning the user get a spoken description and a rounded rail on the
            // left. Example at density 2: the rail is 6 px wide, inset 8 px, and inside an 80 px
            // bubble it is 80 − 16 = 64 px tall, never shorter than its width.
            val mentionModifier =
                if (mentionedSelf) {
                    Modifier
                        .semantics { contentDescription = mentionedYouLabel }
                        .drawBehind {
                            val railWidth = 3.dp.toPx()
                            val inset = 4.dp.toPx()
                            drawRoundRect(
                                color = mentionRailColor,
                                topLeft = Offset(inset, inset),
                                size = Size(railWidth, (size.height - 2f * inset).coerceAtLeast(railWidth)),
                                cornerRadius = CornerRadius(railWidth / 2f, railWidth / 2f),
                            )
                        }
                } else {
                    Modifier
                }
            // The preview is remembered only for projected items. Without a projection it is
            // recomputed on every composition.
            val replyDisplay =
                if (item.projected != null) {
                    remember(item, messageTextCopy) { controller.replyPreview(item, messageTextCopy) }
                } else {
                    controller.replyPreview(item, messageTextCopy)
                }
            val mediaReferences =
                rememberMessageMediaReferences(
                    record.tags,
                    record.messageIdHex,
                    controller.mediaReferences[record.messageIdHex],
                )
            // Each category keeps the reference's index in the full list, so media composables get
            // indices that match the controller's references.
            val imageMedia =
                remember(mediaReferences) {
                    mediaReferences.withIndex().filter { MediaReferenceParser.isImageMedia(it.value) }
                }
            val audioMedia =
                remember(mediaReferences) {
                    mediaReferences.withIndex().filter { MediaReferenceParser.isAudioMedia(it.value) }
                }
            val videoMedia =
                remember(mediaReferences) {
                    mediaReferences.withIndex().filter { MediaReferenceParser.isVideoMedia(it.value) }
                }
            val otherMedia =
                remember(mediaReferences) {
                    mediaReferences.withIndex().filter {
                        !MediaReferenceParser.isImageMedia(it.value) &&
                            !MediaReferenceParser.isAudioMedia(it.value) &&
                            !MediaReferenceParser.isVideoMedia(it.value)
                    }
                }
            // Reads the second value of the first tag whose first value is the pending-media
            // marker; a missing tag or value gives null.
            val pendingMediaType =
                remember(record.tags) {
                    record.tags
                        .firstOrNull { it.values.firstOrNull() == "_media_pending" }
                        ?.values
                        ?.getOrNull(1)
                }
            // Images and videos are merged and sorted back into their original order. Example:
            // references [video, image] give visual [(0, video), (1, image)].
            val visualMedia = remember(imageMedia, videoMedia) { (imageMedia + videoMedia).sortedBy { it.index } }
            // Exactly one visual item with a blank caption, with the edited caption taken over the
            // plaintext. This is what lets the footer move onto the media.
            val singleVisualMediaOnly =
                !deleted && !invalidated && visualMedia.size == 1 &&
                    (editState?.latestText ?: record.plaintext).isBlank()
            val hasMedia =
                imageMedia.isNotEmpty() || audioMedia.isNotEmpty() ||
                    videoMedia.isNotEmpty() || otherMedia.isNotEmpty()
            // A vCard is recognized by media type or by file extension, ignoring case.
            val sharedVcardRef =
                remember(otherMedia) {
                    otherMedia.firstOrNull { indexed ->
                        val mediaRef = indexed.value
                        mediaRef.mediaType.equals("text/vcard", ignoreCase = true) ||
                            mediaRef.filename.endsWith(".vcf", ignoreCase = true)
                    }
                }
            val latestText = editState?.latestText ?: record.plaintext
            // The shared contact is parsed from the text only when a vCard attachment exists.
            // Because that attachment makes hasMedia true, contacts are covered by hasRichContent
            // without being listed there.
            val sharedContact =
                remember(sharedVcardRef, latestText, deleted, invalidated) {
                    if (sharedVcardRef != null && !deleted && !invalidated) {
                        parseSharedContactFromText(latestText)
                    } else {
                        null
                    }
                }
            // Locations and shared users are parsed only from kind 9 text without media. A message
            // with attachments never shows those cards.
            val sharedLocation =
                remember(latestText, deleted, invalidated, hasMedia, record.kind) {
                    if (!deleted && !invalidated && !hasMedia && record.kind == 9uL) {
                        parseSharedLocationFromText(latestText)
                    } else {
                        null
                    }
                }
            val sharedUser =
                remember(latestText, deleted, invalidated, hasMedia, record.kind) {
                    if (!deleted && !invalidated && !hasMedia && record.kind == 9uL) {
                        parseSharedUserFromText(latestText)
                    } else {
                        null
                    }
                }
            // The pending list is itself a remember key, so a changed list replaces the remembered
            // value with a fresh read.
            val pendingAttachments =
                remember(record.messageIdHex, controller.pendingAttachmentsList(record.messageIdHex)) {
                    controller.pendingAttachmentsList(record.messageIdHex)
                }
            // Prefix checks ignore case. Pending types outside audio, video and image appear in
            // none of these lists.
            val pendingAudio =
                remember(pendingAttachments) {
                    pendingAttachments.withIndex().filter { it.value.mediaType.startsWith("audio/", ignoreCase = true) }
                }
            val pendingVideos =
                remember(pendingAttachments) {
                    pendingAttachments.withIndex().filter { it.value.mediaType.startsWith("video/", ignoreCase = true) }
                }
            val pendingImages =
                remember(pendingAttachments) {
                    pendingAttachments.withIndex().filter { it.value.mediaType.startsWith("image/", ignoreCase = true) }
                }
            val pendingVisual =
                remember(pendingImages, pendingVideos) { (pendingImages + pendingVideos).sortedBy { it.index } }
            // Pending uploads are shown through placeholder references until the real ones arrive.
            val pendingVisualRefs =
                remember(record.messageIdHex, pendingVisual) {
                    // The placeholder references carry the file name, the media type and the
                    // pending attachment's dim and thumbhash values, with empty URLs and hashes
                    // and zero size.
                    pendingVisual.map { (index, attachment) ->
                        IndexedValue(
                            index,
                            MediaAttachmentReferenceFfi(
                                emptyList(),
                                "",
                                "",
                                "",
                                attachment.fileName,
                                attachment.mediaType,
                                "encrypted-media-v1",
                                0uL,
                                attachment.dim,
                                attachment.thumbhash,
                            ),
                        )
                    }
                }
            // Passed as footerOnPendingVisual, so a lone pending visual also suppresses the
            // standalone footer.
            val singlePendingVisual = !deleted && !invalidated && !hasMedia && pendingVisualRefs.size == 1
            // True when a pending-media tag is present but there is neither confirmed media nor a
            // local pending attachment to draw.
            val pendingPlaceholderOnly =
                !deleted && !invalidated && !hasMedia && pendingAudio.isEmpty() &&
                    pendingVisualRefs.isEmpty() && pendingMediaType != null
            // Chooses the layout. Rich content draws a column of media with an optional separate
            // text surface; anything else is a single surface holding header, reply preview and
            // text.
            val hasRichContent =
                !deleted && !invalidated &&
                    (
                        hasMedia || pendingAudio.isNotEmpty() || pendingVisualRefs.isNotEmpty() ||
                            pendingPlaceholderOnly || sharedLocation != null || sharedUser != null
                    )
            // Media long presses open the menu without a stored Y, so it appears at its default
            // anchor; in selection mode they do nothing.
            val openActionMenu = { longPressSelectionOpen(selectionMode, onActionMenuOpenChange, longPressWindowY) }
            val mediaContent: @Composable ColumnScope.() -> Unit = {
                MessageBubbleAttachments(
                    sharedLocation,
                    sharedContact,
                    sharedUser,
                    appState,
                    deleted,
                    invalidated,
                    visualMedia,
                    item,
                    controller,
                    mine,
                    openActionMenu,
                    audioMedia,
                    otherMedia,
                    hasMedia,
                    pendingAudio,
                    pendingVisualRefs,
                    pendingPlaceholderOnly,
                    record,
                    singleVisualMediaOnly,
                )
            }
            // Cards and pending-only media suppress the text. With media, only a non-blank caption
            // (edited if available) is shown. Example: an image with caption "hi" shows "hi", and
            // an image without caption shows no text surface.
            val bubbleText =
                if (!deleted && !invalidated) {
                    if (sharedContact != null || sharedLocation != null || sharedUser != null) {
                        null
                    } else if (pendingMediaType != null && !hasMedia) {
                        null
                    } else if (hasMedia) {
                        val mediaCaption = editState?.latestText ?: record.plaintext
                        if (!mediaCaption.isBlank()) mediaCaption else null
                    } else {
                        displayedBody
                    }
                } else {
                    displayedBody
                }
            // The label is shown only for live kind 9 messages with an edit. A count above 1 uses
            // the counted resource, for example a count of 3 is formatted into the edited_count
            // string.
            val editedLabel =
                if (editState != null && record.kind == 9uL && !deleted && !invalidated) {
                    if (editState.count > 1) {
                        stringResource(R.string.edited_count, editState.count)
                    } else {
                        stringResource(R.string.edited)
                    }
                } else {
                    null
                }
            // The footer lambda is handed to the column content, which places it inline, stacked
            // or beside the read-more label.
            val footer: @Composable () -> Unit = {
                messageBubbleFooter(
                    record,
                    timestampColor,
                    mine,
                    deleted,
                    invalidated,
                    item,
                    editedLabel,
                    editState,
                    editHistoryOpen,
                )
            }
            // A null value means the text has not been measured yet. Both states reset when the
            // text changes, and the full layout also resets when the column width changes.
            val lastLineLayout = remember(record.messageIdHex, bubbleText) { mutableStateOf<TextLayoutResult?>(null) }
            val bodyFullLayout =
                remember(record.messageIdHex, bubbleText, bubbleColumnMaxWidth) { mutableStateOf<TextLayoutResult?>(null) }
            // Deleted and invalidated notices are never collapsed, even when collapseLongMessages
            // is on.
            val collapseEnabled = collapseLongMessages && !deleted && !invalidated
            val readMoreLabel = stringResource(R.string.message_read_more)
            val readMoreStyle = SpanStyle(color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
            // The column width goes in as a plain dp value because it is part of the markdown
            // overflow state's remember key.
            val textContent: @Composable ColumnScope.() -> Unit = {
                MessageBubbleColumnContent(
                    bubbleText,
                    record,
                    deleted,
                    invalidated,
                    density,
                    bubbleColumnMaxWidth.value,
                    collapseEnabled,
                    footer,
                    singleVisualMediaOnly,
                    singlePendingVisual,
                    mine,
                    item,
                    bodyFullLayout,
                    lastLineLayout,
                    controller,
                    appState,
                    readMoreStyle,
                    readMoreLabel,
                    expandedFullView,
                    timestampColor,
                )
            }
            // The header renders nothing unless the avatar column is shown.
            val senderHeader: @Composable () -> Unit = {
                MessageBubbleSenderName(
                    showSenderAvatar,
                    appState,
                    record,
                    deleted,
                    selectionMode,
                    onActionMenuOpenChange,
                    longPressWindowY,
                )
            }
            val replyPreview: @Composable () -> Unit = {
                if (replyDisplay != null) {
                    // Reading the profile revision here makes this lambda recompose when profiles
                    // change, which rebuilds the remembered mention-name lambda.
                    val revision = appState.profileRevisionForCompose
                    val mentionName =
                        remember(appState, revision) {
                            { bech32: String -> appState.mentionDisplayName(bech32) }
                        }
                    ReplyPreviewCard(
                        senderTitleForReply(replyDisplay.sender, appState),
                        isOwnReplySender(replyDisplay.sender, appState),
                        replyDisplay.body,
                        replyDisplay.mediaKind,
                        { onReplyPreviewClick(item) },
                        null,
                        true,
                        mentionName,
                    )
                }
            }
            // In the rich layout the swipe offset moves the whole column, media included. The text
            // surface is only added when there is text to show.
            if (hasRichContent) {
                Column(
                    modifier = Modifier.offset { IntOffset(animatedSwipeOffset.value.roundToInt(), 0) },
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
                ) {
                    senderHeader()
                    replyPreview()
                    mediaContent()
                    if (bubbleText != null) {
                        Surface(
                            shape = RoundedCornerShape(18.dp),
                            color = bubbleColor,
                            tonalElevation = if (mine) 1.dp else 0.dp,
                            border = messageBubbleBorder(highlighted, mine),
                        ) {
                            Column(
                                modifier = mentionModifier.padding(horizontal = 14.dp, vertical = 10.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                textContent()
                            }
                        }
                    } else {
                        // Without text, the column content still runs so it can draw the
                        // standalone footer and the failed-send controls.
                        textContent()
                    }
                }
            } else {
                // In the plain layout the single surface carries the swipe offset, the border and
                // the tonal elevation.
                Surface(
                    modifier = Modifier.offset { IntOffset(animatedSwipeOffset.value.roundToInt(), 0) },
                    shape = RoundedCornerShape(18.dp),
                    color = bubbleColor,
                    tonalElevation = if (mine) 1.dp else 0.dp,
                    border = messageBubbleBorder(highlighted, mine),
                ) {
                    MessageBubbleSurfaceContent(mentionModifier, replyDisplay, senderHeader, replyPreview, textContent)
                }
            }
            // The first two arguments are the visibility, which is suppressed for deleted messages
            // and in selection mode, and the anchor Y. Flags derived from readOnly, ownership,
            // kind, id and permissions follow, then one callback per action. Every action callback
            // closes the menu itself or through its helper, except forward without a forwardable
            // body.
            MessageActionMenu(
                isActionMenuOpen && !deleted && !selectionMode,
                longPressWindowY.value,
                mine,
                !readOnly,
                !readOnly,
                !readOnly && !record.messageIdHex.isBlank() && !deleted,
                canDeleteForEveryone,
                !readOnly && mine && record.kind == 9uL && !record.messageIdHex.isBlank() && !deleted,
                !readOnly && forwardBody != null,
                !readOnly && batchSelectable,
                quickReactionEmojis,
                { onActionMenuOpenChange(false) },
                { emoji ->
                    onActionMenuOpenChange(false)
                    reactWithEmoji(deleted, readOnly, onReactionEmojiPicked, appState, controller, record, emoji)
                },
                {
                    onActionMenuOpenChange(false)
                    emojiPickerOpen.value = true
                },
                { beginReply(readOnly, controller, record, onActionMenuOpenChange) },
                {
                    // Starting an edit clears the reply target, so the composer is never in reply
                    // and edit mode at once.
                    onActionMenuOpenChange(false)
                    controller.replyingTo = null
                    controller.editingMessageId = record.messageIdHex
                },
                { beginForward(forwardBody, onActionMenuOpenChange, forwardSheetOpen) },
                {
                    onActionMenuOpenChange(false)
                    onToggleSelection()
                },
                { copyMessageText(clipboard, displayedBody.orEmpty(), appState, onActionMenuOpenChange) },
                { openInfoSheet(onActionMenuOpenChange, infoSheetOpen) },
                { deleteForMe(onActionMenuOpenChange, controller, record) },
                {
                    onActionMenuOpenChange(false)
                    requestDeleteForEveryone(
                        canDeleteForEveryone,
                        mine,
                        controller,
                        moderatorDeleteConfirmationOpen,
                        appState,
                        record,
                    )
                },
            )
            // The full-screen view is opened by the read-more label. Reply, react and
            // delete-for-everyone require the COMPOSER gate and a writable conversation. The
            // composer section is passed in so the user can reply without leaving the view.
            if (expandedFullView.value) {
                val groupIdHex = controller.group.groupIdHex
                // The record being edited is found in the loaded timeline by id; if it is not
                // loaded, the composer receives no original text.
                val editingRecord =
                    controller.editingMessageId?.let { editingId ->
                        controller.timeline.firstOrNull { it.record.messageIdHex == editingId }?.record
                    }
                val canReply = !readOnly && composerGate == ComposerGate.COMPOSER
                MessageFullScreenView(
                    appState.displayName(record.sender),
                    record.sender,
                    appState.avatarUrl(record.sender),
                    displayedBody,
                    rememberedClockTime(record.recordedAt),
                    mine && !deleted && !invalidated,
                    item.status,
                    canReply,
                    canReply,
                    !readOnly && !record.messageIdHex.isBlank() && !deleted,
                    canReply && canDeleteForEveryone,
                    {
                        if (canReply) {
                            beginReply(readOnly, controller, record, onActionMenuOpenChange)
                        }
                    },
                    {
                        // Reacting from the full view closes it first, so the emoji picker appears
                        // over the conversation.
                        if (canReply) {
                            expandedFullView.value = false
                            emojiPickerOpen.value = true
                        }
                    },
                    { copyMessageText(clipboard, displayedBody.orEmpty(), appState, onActionMenuOpenChange) },
                    { deleteForMeFromFullView(readOnly, controller, record, expandedFullView) },
                    {
                        deleteForEveryoneFromFullView(
                            canReply,
                            canDeleteForEveryone,
                            expandedFullView,
                            mine,
                            controller,
                            moderatorDeleteConfirmationOpen,
                            appState,
                            record,
                        )
                    },
                    { expandedFullView.value = false },
                    {
                        composerBarSection(
                            composerGate,
                            inviteMutationInFlight,
                            onJoinInvite,
                            onDeclineInvite,
                            readOnly,
                            controller,
                            appState,
                            groupIdHex,
                            editingRecord,
                            messageTextCopy,
                            mentionCandidates,
                            mentionPickerEnabled,
                            composerTextState,
                        )
                    },
                )
            }
            if (emojiPickerOpen.value && !readOnly) {
                // The picker receives only emojis already present in the projected reactions;
                // without a projection the list is empty.
                val reactedEmojis = item.projected?.reactions?.byEmoji.orEmpty().map { it.emoji }
                EmojiPickerSheet(
                    onDismiss = {
                        restoreReactionPickerExpanded.value = false
                        emojiPickerOpen.value = false
                    },
                    onPicked = { emoji ->
                        restoreReactionPickerExpanded.value = false
                        emojiPickerOpen.value = false
                        reactWithEmoji(deleted, readOnly, onReactionEmojiPicked, appState, controller, record, emoji)
                    },
                    isExpanded = restoreReactionPickerExpanded.value,
                    emojis = reactedEmojis,
                    onCustomize = { wasExpanded ->
                        restoreReactionPickerExpanded.value = wasExpanded
                        customizeReactionsOpen.value = true
                    },
                )
            }
            if (customizeReactionsOpen.value) {
                // Saving or cancelling only closes the editor. The picker flag is unchanged, so
                // the picker is still showing with its remembered expansion.
                CustomizeReactionsDialog(
                    quickReactionEmojis,
                    { closeCustomizeToReactionSheet(customizeReactionsOpen) },
                    { choices ->
                        onQuickReactionsSave(choices)
                        closeCustomizeToReactionSheet(customizeReactionsOpen)
                    },
                    onQuickReactionsReset,
                )
            }
            // The edit history needs both the flag and a current edit; the flag alone shows
            // nothing.
            if (editHistoryOpen.value && editState != null) {
                EditHistorySheet(
                    record.plaintext,
                    record.recordedAt,
                    editState,
                    { editHistoryOpen.value = false },
                )
            }
            if (infoSheetOpen.value) {
                // Copy from the info sheet writes the value and shows the copied message but does
                // not close the sheet.
                MessageInfoSheet(
                    item,
                    mine,
                    appState.displayName(record.sender),
                    appState.npub(record.sender),
                    { infoSheetOpen.value = false },
                    { value ->
                        clipboard.setText(AnnotatedString(value))
                        appState.present(R.string.copied)
                    },
                )
            }
            if (forwardSheetOpen.value && forwardBody != null) {
                // Forwarding hands the remembered forwardable body and the chosen group ids to the
                // app state; the current group id is passed to the sheet as well.
                ForwardMessageSheet(
                    appState,
                    forwardBody,
                    record.groupIdHex,
                    { forwardSheetOpen.value = false },
                    { targetGroupIds -> appState.forwardText(targetGroupIds, forwardBody) },
                )
            }
            if (moderatorDeleteConfirmationOpen.value) {
                // Confirming re-checks permission and ownership through confirmModeratorDelete
                // rather than deleting right away.
                ConfirmDialog(
                    stringResource(R.string.confirm_delete_member_message_title, appState.displayName(record.sender)),
                    stringResource(R.string.confirm_delete_member_message_message),
                    stringResource(R.string.delete_for_everyone),
                    {
                        confirmModeratorDelete(
                            canDeleteForEveryone,
                            mine,
                            controller,
                            moderatorDeleteConfirmationOpen,
                            appState,
                            record,
                        )
                    },
                    { moderatorDeleteConfirmationOpen.value = false },
                    true,
                )
            }
            // Tallies come from the controller's reaction map rather than the projection; an
            // unknown id gives an empty list and no chip.
            val reactionTallies = controller.reactions[record.messageIdHex] ?: emptyList()
            if (reactionTallies.isNotEmpty() && !deleted) {
                val chipPadding =
                    if (mine) {
                        PaddingValues(end = 10.dp)
                    } else {
                        PaddingValues(start = 10.dp)
                    }
                Box(
                    modifier =
                        Modifier
                            .align(if (mine) Alignment.End else Alignment.Start)
                            .padding(chipPadding)
                            .layout { measurable, constraints ->
                                val placeable = measurable.measure(constraints)
                                // The chip overlaps the bottom edge of the bubble above it.
                                val overlap = 6.dp.roundToPx()
                                val height = (placeable.height - overlap).coerceAtLeast(0)
                                layout(placeable.width, height) { placeable.place(0, -overlap) }
                            },
                ) {
                    ReactionSummaryChip(reactionTallies, { reactionSheetOpen.value = true })
                }
            }
            if (reactionSheetOpen.value) {
                // Reactors are recomputed when the projected reactions or the tallies change, for
                // example after a reaction is removed.
                val reactors =
                    remember(record.messageIdHex, item.projected?.reactions, reactionTallies) {
                        controller.reactionParticipantsFor(record.messageIdHex)
                    }
                // Closes the sheet once no reactors remain, such as after the last reaction is
                // removed; an empty sheet is never drawn.
                LaunchedEffect(reactors.isEmpty()) {
                    if (reactors.isEmpty()) {
                        reactionSheetOpen.value = false
                    }
                }
                if (reactors.isNotEmpty()) {
                    // Read-only conversations get no remove action in the details sheet.
                    val onRemoveReaction: ((String) -> Unit)? =
                        if (readOnly) {
                            null
                        } else {
                            { emoji: String -> sendReaction(appState, controller, record, emoji) }
                        }
                    ReactionDetailsSheet(
                        reactors,
                        appState,
                        onRemoveReaction,
                        { reactionSheetOpen.value = false },
                    )
                }
            }
        }
    }
    // The overlay covers the whole box through matchParentSize. It tints selected rows at 14%
    // alpha, reports the selection to accessibility, and toggles selection on tap only when the
    // message is batch-selectable.
    if (selectionMode) {
        Box(
            modifier =
                Modifier
                    .matchParentSize()
                    .background(
                        if (selected) {
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)
                        } else {
                            Color.Transparent
                        },
                    ).semantics { this.selected = selected }
                    .clickable(enabled = batchSelectable) { onToggleSelection() },
        ) {
            if (selected) {
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = stringResource(R.string.selected),
                    modifier = Modifier.align(Alignment.CenterEnd).padding(end = 8.dp).size(24.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

/**
 * Registers the accessibility long-click with the menu label. It clears the stored Y so the menu
 * uses its default anchor, and returns true to report the action as handled.
 */
private fun messageActionsSemanticsLabel(
    messageActionsLabel: String,
    onActionMenuOpenChange: (Boolean) -> Unit,
    longPressWindowY: MutableState<Float?>,
    receiver: SemanticsPropertyReceiver,
) {
    receiver.onLongClick(messageActionsLabel) {
        longPressWindowY.value = null
        onActionMenuOpenChange(true)
        true
    }
}

/**
 * The profile is opened by the sender's npub, resolved by the app state.
 */
private fun openContactFromAvatar(
    appState: WhiteNoiseAppState,
    record: AppMessageRecordFfi,
) {
    appState.presentProfile(appState.npub(record.sender))
}

/**
 * In selection mode this does nothing, so long presses on the sender name or on media cannot open
 * the menu there.
 */
private fun longPressSelectionOpen(
    selectionMode: Boolean,
    onActionMenuOpenChange: (Boolean) -> Unit,
    longPressWindowY: MutableState<Float?>,
) {
    if (!selectionMode) {
        longPressWindowY.value = null
        onActionMenuOpenChange(true)
    }
}

/** Opens the shared location in a maps viewer; a failure to launch it is ignored. */
internal fun ColumnScope.messageBubbleShareLocation(context: Context, sharedLocation: SharedLocation) {
    // Builds a maps query from the two formatted coordinates, separated by a comma.
    val uri = "https://maps.google.com/maps?q=${formatCoordinate(sharedLocation.latitude)}," +
        formatCoordinate(sharedLocation.longitude)
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when the context is not an Activity.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/** Presents the tapped shared user's profile. */
internal fun ColumnScope.messageBubbleOpenProfile(appState: WhiteNoiseAppState, sharedUser: SharedUser) {
    appState.presentProfile(sharedUser.npub)
}

/** Re-queues the failed upload of this message through the app state's mutation launcher. */
internal fun ColumnScope.messageBubbleRetryUpload(
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    item: TimelineMessage,
) {
    appState.launchMutation { controller.retryUpload(item) }
}

/** Runs the media action for this message through the app state's mutation launcher. */
internal fun ColumnScope.messageBubbleMediaAction(
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    item: TimelineMessage,
) {
    appState.launchMutation { controller.showMedia(item) }
}

/** Inline timestamp/status footer; tapping the edited label opens the edit history. */
@Composable
private fun ColumnScope.messageBubbleFooter(
    record: AppMessageRecordFfi,
    timestampColor: Color,
    mine: Boolean,
    deleted: Boolean,
    invalidated: Boolean,
    item: TimelineMessage,
    editedLabel: String?,
    editState: EditState?,
    editHistoryOpen: MutableState<Boolean>,
) {
    // The delivery status icon is shown only for own, live messages. The edited label becomes
    // tappable only when an edit exists, with its click lambda remembered per flag.
    val time = rememberedClockTime(record.recordedAt)
    val canMarkRead = mine && !deleted && !invalidated
    MessageInlineFooter(
        timeText = time,
        timeColor = timestampColor,
        canMarkRead = canMarkRead,
        status = item.status,
        editedLabel = editedLabel,
        onEditedLabelClick =
            if (editState != null) {
                remember(editHistoryOpen) { { editHistoryOpen.value = true } }
            } else {
                null
            },
    )
}

/// Layout of the message body's last line, used by the footer placement.
private var MutableState<TextLayoutResult?>.messageBubbleLastLineLayout: TextLayoutResult?
    get() = value
    set(value) {
        this.value = value
    }

/// Layout of the full message body.
private var MutableState<TextLayoutResult?>.messageBubbleBodyFullLayout: TextLayoutResult?
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Closes only the quick-reaction editor; the emoji picker's own flag is left as it is, so the
 * picker is showing again afterwards.
 */
internal fun closeCustomizeToReactionSheet(customizeReactionsOpen: MutableState<Boolean>) {
    customizeReactionsOpen.value = false
}

private fun confirmModeratorDelete(
    canDeleteForEveryone: Boolean,
    mine: Boolean,
    controller: ConversationController,
    moderatorDeleteConfirmationOpen: MutableState<Boolean>,
    appState: WhiteNoiseAppState,
    record: AppMessageRecordFfi,
) {
    // The dialog is closed first, whatever happens next. The delete then runs only if permission
    // still holds and the case still needs confirmation; if admin rights were lost while the
    // dialog was open, nothing is deleted.
    moderatorDeleteConfirmationOpen.value = false
    if (canDeleteForEveryone && requiresModeratorDeleteConfirmation(mine, controller.isSelfAdmin())) {
        launchConfirmedDeleteForEveryone(
            appState = appState,
            controller = controller,
            record = record,
        )
    }
}

/**
 * Launches the same reaction mutation as reactWithEmoji but without its deleted and read-only
 * guards or the picked callback. It serves the reaction details sheet, which is given no remove
 * action when read-only.
 */
internal fun sendReaction(
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    record: AppMessageRecordFfi,
    emoji: String,
) {
    appState.launchMutation {
        controller.toggleReaction(emoji, record)
    }
}

// Places the content shifted up by the overlap.
private fun Placeable.PlacementScope.placeWithOverlap(placeable: Placeable, overlap: Int) {
    placeable.place(0, -overlap)
}

/**
 * True only for another member's message when the user is admin. Examples: (false, true) → true;
 * (true, true) → false; (false, false) → false.
 */
fun requiresModeratorDeleteConfirmation(
    mine: Boolean,
    selfIsAdmin: Boolean,
): Boolean = !mine && selfIsAdmin

/**
 * lineEnd is clamped into the string's range before cutting, and trailing whitespace is removed.
 * Examples: "hello world\n" with lineEnd 50 gives "hello world"; lineEnd −1 gives "".
 */
fun clippedMessageBodyText(bodyText: String, lineEnd: Int): String =
    bodyText.substring(0, lineEnd.coerceIn(0, bodyText.length)).trimEnd()

@Composable
internal fun composerBarSection(
    composerGate: ComposerGate,
    inviteMutationInFlight: Boolean,
    onJoinInvite: () -> Unit,
    onDeclineInvite: () -> Unit,
    readOnly: Boolean,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    groupIdHex: String,
    editingRecord: AppMessageRecordFfi?,
    messageTextCopy: MessageTextCopy,
    mentionCandidates: List<MentionComposer.Candidate>,
    mentionPickerEnabled: Boolean,
    composerTextState: ComposerTextState,
) {
    // Maps each gate to one bottom bar. PENDING reserves 64 dp above the navigation bar and
    // keyboard so the layout does not jump when the real bar arrives. COMPOSER in read-only mode
    // draws nothing.
    when (composerGate) {
        ComposerGate.PENDING -> Spacer(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .height(64.dp),
        )
        ComposerGate.NOTICE -> RemovedMemberComposerNotice()
        ComposerGate.INVITE -> InvitePreviewActionBar(
            busy = inviteMutationInFlight,
            onJoin = onJoinInvite,
            onDecline = onDeclineInvite,
        )
        ComposerGate.COMPOSER -> if (!readOnly) {
            ComposerBar(
                replyingTo = controller.replyingTo?.let { it.copy(plaintext = controller.displayedText(it)) },
                messageTextCopy = messageTextCopy,
                onCancelReply = remember(controller) { { controller.replyingTo = null } },
                onSend = remember(appState, controller) {
                    { text: String, onAccepted: () -> Unit ->
                        sendComposerText(appState, controller, text, onAccepted)
                    }
                },
                draft = appState.draftFor(groupIdHex).orEmpty(),
                onDraftChange = remember(appState, groupIdHex) {
                    { text: String -> appState.setDraft(groupIdHex, text) }
                },
                scopeId = groupIdHex,
                editing = controller.editingMessageId,
                originalEditText = editingRecord?.let(controller::displayedText),
                onCancelEdit = remember(controller) { { controller.editingMessageId = null } },
                appInfo = appState,
                mentionCandidates = mentionCandidates,
                mentionPickerEnabled = mentionPickerEnabled,
                enterKeyBehavior = appState.enterKeyBehavior,
                textState = composerTextState,
            )
        }
    }
}

/**
 * Sends through the app state's mutation launcher; onAccepted is handed on to sendMessage, which
 * decides when to call it.
 */
private fun sendComposerText(
    appState: WhiteNoiseAppState,
    controller: ConversationController,
    text: String,
    onAccepted: () -> Unit,
) {
    appState.launchMutation {
        sendMessage(controller, text, onAccepted)
    }
}

/**
 * Closes the menu and asks the controller to hide this message id for the current user.
 */
private fun deleteForMe(
    onActionMenuOpenChange: (Boolean) -> Unit,
    controller: ConversationController,
    record: AppMessageRecordFfi,
) {
    onActionMenuOpenChange(false)
    controller.hideMessageForMe(record.messageIdHex)
}

/**
 * Ignored in read-only mode. Otherwise it closes the full view before hiding the message.
 */
private fun deleteForMeFromFullView(
    readOnly: Boolean,
    controller: ConversationController,
    record: AppMessageRecordFfi,
    expandedFullView: MutableState<Boolean>,
) {
    if (readOnly) return
    expandedFullView.expandedFullView = false
    controller.hideMessageForMe(record.messageIdHex)
}

/**
 * Requires the same reply permission as the full view's other actions, then closes the view and
 * follows the normal confirm-or-delete path.
 */
private fun deleteForEveryoneFromFullView(
    canReply: Boolean,
    canDeleteForEveryone: Boolean,
    expandedFullView: MutableState<Boolean>,
    mine: Boolean,
    controller: ConversationController,
    moderatorDeleteConfirmationOpen: MutableState<Boolean>,
    appState: WhiteNoiseAppState,
    record: AppMessageRecordFfi,
) {
    if (!canReply) return
    expandedFullView.expandedFullView = false
    requestDeleteForEveryone(canDeleteForEveryone, mine, controller, moderatorDeleteConfirmationOpen, appState, record)
}

/** The sender's name in a group: a tap opens the profile, a long press the action menu. */
@Composable
private fun MessageBubbleSenderName(
    showSenderAvatar: Boolean,
    appState: WhiteNoiseAppState,
    record: AppMessageRecordFfi,
    deleted: Boolean,
    selectionMode: Boolean,
    onActionMenuOpenChange: (Boolean) -> Unit,
    longPressWindowY: MutableState<Float?>,
) {
    // Draws nothing without the avatar column. deleted and selectionMode are pointerInput keys, so
    // the handlers are rebuilt with current values when either changes. In selection mode a tap
    // does nothing.
    if (!showSenderAvatar) return
    Text(
        text = appState.displayName(record.sender),
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.pointerInput(record.messageIdHex, deleted, selectionMode) {
            detectTapGestures(
                onTap = { if (!selectionMode) openContactFromAvatar(appState, record) },
                onLongPress = { if (!deleted) longPressSelectionOpen(selectionMode, onActionMenuOpenChange, longPressWindowY) },
            )
        },
    )
}

// The older overload's flat model over a bare record (no projection).
private val AppMessageRecordFfi.deleted get() = false
private val AppMessageRecordFfi.isInvalidated get() = false
private val AppMessageRecordFfi.reactions get() = emptyList<ReactionTallyFfi>()
private val AppMessageRecordFfi.content get() = plaintext
private val AppMessageRecordFfi.displayContent get() = plaintext
private val AppMessageRecordFfi.senderHex get() = sender
/**
 * Each read of these getters parses or computes again from the record; nothing is cached.
 */
private val AppMessageRecordFfi.media get() = MediaReferenceParser.parseAllImetaTags(tags)
private val AppMessageRecordFfi.sharedLocation get() = parseSharedLocationFromText(plaintext)
private val AppMessageRecordFfi.sharedContact get() = parseSharedContactFromText(plaintext)
private val AppMessageRecordFfi.sharedUser get() = parseSharedUserFromText(plaintext)

/**
 * Fixed colors used by the second overload, chosen independently of MaterialTheme.
 */
private val MessageBubbleMine = Color(0xFFD9FDD3)
private val MessageBubbleOther = Color(0xFFF1F3F4)
private val MessageBubbleTextOther = Color(0xFF1F1F1F)
private val SenderNameColors = listOf(
    Color(0xFF1E88E5), Color(0xFF43A047), Color(0xFFE53935), Color(0xFF8E24AA), Color(0xFFFB8C00), Color(0xFF00897B),
)
/**
 * A match runs from an http or https scheme up to the next whitespace character.
 */
private val UrlPattern = Regex("""https?://\S+""")

/**
 * floorMod keeps the index between 0 and 5 even for negative hash codes, for example floorMod(−7,
 * 6) = 5. String.hashCode depends only on the characters, so a sender always maps to the same
 * color.
 */
private fun avatarColorFor(senderHex: String): Color = SenderNameColors[Math.floorMod(senderHex.hashCode(), SenderNameColors.size)]

/**
 * The press offset is reported before the long-press action, so the menu's anchor is already set
 * when showMenu turns true.
 */
private fun Modifier.combinedClickable(
    onClick: () -> Unit,
    onLongPress: () -> Unit,
    onLongPressOffset: (Offset) -> Unit,
): Modifier = pointerInput(onClick, onLongPress, onLongPressOffset) {
    detectTapGestures(
        onTap = { onClick() },
        onLongPress = { offset ->
            onLongPressOffset(offset)
            onLongPress()
        },
    )
}

/**
 * Copies plain text and links in turn. Example: in a 20-character text with a match covering
 * 5..14, it appends 0..5 as plain text, 5..14 as a link, sets end to 15, then appends 15..20 as
 * plain text.
 */
private fun linkifyUrls(text: String): AnnotatedString = buildAnnotatedString {
    var end = 0
    UrlPattern.findAll(text).forEach { match ->
        append(text, end, match.range.first)
        withLink(LinkAnnotation.Url(match.value, MessageLinkStyles)) { append(match.value) }
        end = match.range.last + 1
    }
    append(text, end, text.length)
}

@Composable
private fun TimestampBadge(timeS: ULong, mine: Boolean, status: MessageStatus) {
    // The time is drawn at 60% alpha in the fixed bubble text colors; the status icon appears only
    // for own messages.
    MessageInlineFooter(rememberedClockTime(timeS), (if (mine) Color.Black else MessageBubbleTextOther).copy(alpha = 0.6f), mine, status, null, null)
}

@Composable
private fun ReactionSummaryRow(
    reactions: List<ReactionTallyFfi>,
    appState: WhiteNoiseAppState,
    mine: Boolean,
    modifier: Modifier,
) {
    // Wraps the chip with the caller's modifier and a click that does nothing.
    Box(modifier) { ReactionSummaryChip(reactions, {}) }
}

/** The older overload's menu. */
@Composable
private fun MessageContextMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    anchorOffset: Offset,
    appState: WhiteNoiseAppState,
    onReply: () -> Unit,
    onReact: () -> Unit,
    copyText: String,
    onDelete: (() -> Unit)?,
) {
    val clipboard = LocalClipboardManager.current
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        offset = with(LocalDensity.current) { DpOffset(anchorOffset.x.toDp(), 0.dp) },
    ) {
        @Composable
        fun item(label: Int, icon: @Composable () -> Unit, action: () -> Unit) = MessageMenuItem(label, icon) {
            onDismissRequest()
            action()
        }
        item(R.string.message_reply, MessageActionComposables.replyIcon, onReply)
        item(R.string.message_react, MessageActionComposables.emojiPickerIcon, onReact)
        // The closer argument is a no-op because the item has already dismissed the menu.
        item(R.string.message_copy, MessageActionComposables.copyIcon) { copyMessageText(clipboard, copyText, appState) {} }
        if (onDelete != null) item(R.string.delete_for_everyone, MessageActionComposables.deleteForEveryoneIcon, onDelete)
    }
}

/** A delivery status's label and icon. */
internal fun messageStatusLabel(status: MessageStatus): Pair<Int, ImageVector> = when (status) {
    MessageStatus.Sent -> R.string.message_status_sent to Icons.Default.Done
    MessageStatus.Failed -> R.string.message_status_failed to Icons.Default.ErrorOutline
    MessageStatus.Sending, MessageStatus.Nevis -> R.string.message_status_sending to Icons.Default.Schedule
}

@Composable
private fun MessageBubbleSurfaceContent(
    modifier: Modifier,
    replyDisplay: ReplyDisplay?,
    senderHeader: @Composable () -> Unit,
    replyPreview: @Composable () -> Unit,
    textContent: @Composable ColumnScope.() -> Unit,
) {
    // The same 14/10 dp padding and 6 dp spacing as the rich layout's text surface, so both
    // layouts look alike.
    Column(modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        senderHeader()
        replyPreview()
        textContent()
    }
}

/** Edited label, time, and for own messages the delivery status. */
@Composable
internal fun MessageInlineFooter(
    timeText: String,
    timeColor: Color,
    canMarkRead: Boolean,
    status: MessageStatus,
    editedLabel: String?,
    onEditedLabelClick: (() -> Unit)?,
) {
    // The edited label is clickable only when a callback is given. The status icon is shown only
    // when canMarkRead is true, and it uses messageStatusLabel for its description.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        if (editedLabel != null) {
            Text(
                text = editedLabel,
                style = MaterialTheme.typography.labelSmall,
                color = timeColor,
                modifier = if (onEditedLabelClick != null) Modifier.clickable(onClick = onEditedLabelClick) else Modifier,
            )
        }
        Text(timeText, style = MaterialTheme.typography.labelSmall, color = timeColor)
        if (canMarkRead) {
            val (label, icon) = messageStatusLabel(status)
            Icon(icon, stringResource(label), Modifier.size(14.dp), tint = timeColor)
        }
    }
}

/** The body with the footer beside its last line ([lastLineRight], px) when it fits, else below. */
@Composable
private fun BubbleFooterLayout(
    inlineFooter: @Composable () -> Unit,
    modifier: Modifier,
    lastLineRight: Int?,
    content: @Composable () -> Unit,
) {
    Layout(content = { Box { content() }; Box { inlineFooter() } }, modifier = modifier) { measurables, constraints ->
        val loose = constraints.copy(minWidth = 0, minHeight = 0)
        val body = measurables[0].measure(loose)
        val footer = measurables[1].measure(loose)
        // The inline width is the last line's right edge plus an 8 dp gap plus the footer width.
        // Example at density 1: body 300 px wide, last line ending at 180, footer 60 → 248, which
        // fits in 320, so the box stays 300 px wide and the footer sits on the last line. A last
        // line ending at 280 gives 348, so the footer stacks below and the height becomes body
        // plus footer.
        val inlineWidth = lastLineRight?.let { it + 8.dp.roundToPx() + footer.width }
        val inline = inlineWidth != null && inlineWidth <= constraints.maxWidth
        // inline is true only when inlineWidth is non-null, so the !! cannot fail.
        val width = maxOf(body.width, if (inline) inlineWidth!! else footer.width)
        val height = if (inline) maxOf(body.height, footer.height) else body.height + footer.height
        layout(width, height) {
            body.place(0, 0)
            // Whether inline or stacked, the footer is placed at the bottom-right corner of the
            // measured box.
            footer.place(width - footer.width, height - footer.height)
        }
    }
}

@Composable
private fun BubbleCollapsedFooterLayout(
    readMoreFooter: @Composable () -> Unit,
    inlineFooter: @Composable () -> Unit,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    Column(modifier) {
        content()
        // Puts the read-more label and the footer on one row below the clipped body, with 12 dp
        // between them.
        Row(verticalAlignment = Alignment.CenterVertically) {
            readMoreFooter()
            Spacer(Modifier.width(12.dp))
            inlineFooter()
        }
    }
}

@Composable
private fun readMoreFooterContent(style: SpanStyle, label: String, expandedFullView: MutableState<Boolean>) {
    // The label is drawn in the given bold span style, and a tap opens the full-screen view.
    Text(AnnotatedString(label, style), Modifier.clickable { expandedFullView.value = true })
}

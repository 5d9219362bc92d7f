package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.EditState
import dev.ipf.whitenoise.android.core.MessageTextCopy
import dev.ipf.whitenoise.android.media.MediaReferenceParser
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.common.Avatar
import dev.ipf.whitenoise.android.ui.common.ConfirmDialog
import dev.ipf.whitenoise.android.ui.common.rememberedClockTime
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerGate
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerTextState
import dev.ipf.whitenoise.android.ui.conversation.composer.EmojiPickerSheet
import dev.ipf.whitenoise.android.ui.conversation.reactions.CustomizeReactionsDialog
import dev.ipf.whitenoise.android.ui.conversation.reactions.ReactionDetailsSheet
import dev.ipf.whitenoise.android.ui.conversation.reactions.ReactionSummaryChip
import dev.ipf.whitenoise.android.ui.conversation.replies.ReplyPreviewCard
import dev.ipf.whitenoise.android.ui.conversation.replies.isOwnReplySender
import dev.ipf.whitenoise.android.ui.conversation.replies.senderTitleForReply
import dev.ipf.whitenoise.android.ui.conversation.share.parseSharedContactFromText
import dev.ipf.whitenoise.android.ui.conversation.share.parseSharedLocationFromText
import dev.ipf.whitenoise.android.ui.conversation.share.parseSharedUserFromText
import kotlin.math.roundToInt

/**
 * Lays out one message row: the optional avatar, the bubble column, the action menu with its
 * sheets and dialogs, and, in selection mode, an overlay. The BoxWithConstraints scope supplies
 * maxWidth and matchParentSize.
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
    mentionCandidates: List<String>,
    mentionPickerEnabled: Boolean,
    composerTextState: ComposerTextState,
) {
    // The message group takes 95% of the available width, and the bubble column gets what is left
    // after the avatar slot, but never less than 120dp. Example: at 360dp, 342dp minus 40dp leaves
    // 302dp. At 100dp, 95dp minus 40dp is 55dp, so 120dp is used.
    val messageGroupMaxWidth = maxWidth * 0.95f
    val avatarWidth = if (showSenderAvatar) 40.dp else 0.dp
    val bubbleColumnMaxWidth = maxOf(messageGroupMaxWidth - avatarWidth, 120.dp)
    var rowModifier = Modifier.fillMaxWidth()
    // Swipe-to-reply is attached only to live messages outside selection mode, and never in
    // read-only mode.
    if (!deleted && !readOnly && !selectionMode) {
        rowModifier =
            rowModifier.pointerInput(record.messageIdHex, replySwipeThresholdPx, maxSwipeOffsetPx) {
                var totalDrag = 0f
                // The drag total is clamped to 0..maxSwipeOffsetPx, so a leftward drag from rest
                // stays at 0 and never moves the bubble.
                detectHorizontalDragGestures(
                    onDragStart = { totalDrag = 0f },
                    onHorizontalDrag = { change, dragAmount ->
                        totalDrag = (totalDrag + dragAmount).coerceIn(0f, maxSwipeOffsetPx)
                        swipeDrag.value = totalDrag
                        if (totalDrag >= replySwipeThresholdPx && change.positionChange() != Offset.Zero) {
                            // The change is consumed only once the threshold is reached and the
                            // pointer actually moved. Below the threshold, drag events stay
                            // available to other handlers.
                            change.consume()
                        }
                    },
                    onDragEnd = {
                        if (totalDrag >= replySwipeThresholdPx) {
                            // A reply starts only when the finger is released past the threshold;
                            // a cancelled drag never replies. Both paths reset the offset to 0.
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
    // Unlike swipe, the long-press menu is also available in read-only mode; the menu flags below
    // drop the actions that need write access.
    if (!deleted && !selectionMode) {
        rowModifier =
            rowModifier.pointerInput(record.messageIdHex) {
                // tap.y is relative to the row; adding the row's window top gives the window Y
                // used to anchor the action menu.
                detectTapGestures(
                    onLongPress = { tap ->
                        longPressWindowY.value = rowBoundsTopPx.value + tap.y
                        onActionMenuOpenChange(true)
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    },
                )
            }
    }
    // This accessibility action opens the same menu as a long press; mergeDescendants = false
    // keeps child nodes separately reachable.
    if (!deleted && !selectionMode) {
        rowModifier =
            rowModifier.semantics(mergeDescendants = false) {
                messageActionsSemanticsLabel(messageActionsLabel, onActionMenuOpenChange, longPressWindowY, this)
            }
    }
    // The row's window top is recorded on every layout, so a long press converts to the current
    // window position even after scrolling.
    Row(
        modifier =
            rowModifier.onGloballyPositioned { coordinates ->
                rowBoundsTopPx.value = coordinates.boundsInWindow().top
            },
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The 32dp avatar plus the 8dp spacer match the 40dp reserved in avatarWidth.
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
            // The color is read during composition because the draw lambda cannot read the theme.
            val mentionRailColor = MaterialTheme.colorScheme.primary
            val mentionModifier =
                if (mentionedSelf) {
                    Modifier
                        .semantics { contentDescription = mentionedYouLabel }
                        .drawBehind {
                            // The rail is 3dp wide and inset 4dp from the top-left. Its height is
                            // the bubble height minus both insets, but never less than its width.
                            // A 20dp bubble gets a 12dp rail; an 8dp bubble still gets a 3dp one.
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
            // The remember call sits inside the branch, so its cached preview is dropped whenever
            // item.projected switches between null and non-null. When projected is null, the
            // preview is rebuilt on every recomposition.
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
            // withIndex keeps each reference's position in the full list, so groups can later be
            // merged back into their original order.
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
                    // Anything the parser does not classify as image, audio or video falls here,
                    // including vCards.
                    mediaReferences.withIndex().filter {
                        !MediaReferenceParser.isImageMedia(it.value) &&
                            !MediaReferenceParser.isAudioMedia(it.value) &&
                            !MediaReferenceParser.isVideoMedia(it.value)
                    }
                }
            // The pending type is the second value of the first tag whose first value is
            // "_media_pending". It is null when there is no such tag or the tag has only one
            // value.
            val pendingMediaType =
                remember(record.tags) {
                    record.tags
                        .firstOrNull { it.values.firstOrNull() == "_media_pending" }
                        ?.values
                        ?.getOrNull(1)
                }
            // Images and videos are merged back into their original reference order by index.
            // Image 0, video 1 and image 2 come out as 0, 1, 2.
            val visualMedia = remember(imageMedia, videoMedia) { (imageMedia + videoMedia).sortedBy { it.index } }
            // This is true only for exactly one image or video and blank text, with the edited
            // text taking precedence over the original.
            val singleVisualMediaOnly =
                !deleted && !invalidated && visualMedia.size == 1 &&
                    (editState?.latestText ?: record.plaintext).isBlank()
            val hasMedia =
                imageMedia.isNotEmpty() || audioMedia.isNotEmpty() ||
                    videoMedia.isNotEmpty() || otherMedia.isNotEmpty()
            // A reference counts as a vCard by its media type or its .vcf file name, both
            // case-insensitive; the first match wins.
            val sharedVcardRef =
                remember(otherMedia) {
                    otherMedia.firstOrNull { indexed ->
                        val mediaRef = indexed.value
                        mediaRef.mediaType.equals("text/vcard", ignoreCase = true) ||
                            mediaRef.fileName.endsWith(".vcf", ignoreCase = true)
                    }
                }
            val latestText = editState?.latestText ?: record.plaintext
            // Contact details are read from the message text only when a vCard reference is
            // present.
            val sharedContact =
                remember(sharedVcardRef, latestText, deleted, invalidated) {
                    if (sharedVcardRef != null && !deleted && !invalidated) {
                        parseSharedContactFromText(latestText)
                    } else {
                        null
                    }
                }
            // Locations and shared users are parsed only for kind 9 messages with no media
            // attached. The same rule applies to sharedUser below.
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
            // The list is fetched on every composition to act as the key, so the remembered value
            // is replaced whenever the new list compares unequal to the previous one.
            val pendingAttachments =
                remember(record.messageIdHex, controller.pendingAttachmentsList(record.messageIdHex)) {
                    controller.pendingAttachmentsList(record.messageIdHex)
                }
            // Pending attachments are split by media type prefix, case-insensitive, keeping their
            // index in the pending list.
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
                    // Only the file name, media type, dim and thumbhash come from the attachment.
                    // The other fields are empty or zero, so the placeholder carries no fetchable
                    // content.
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
            val singlePendingVisual = !deleted && !invalidated && !hasMedia && pendingVisualRefs.size == 1
            // A pending tag with no real media and no local pending audio or visual attachment
            // shows a placeholder only. Pending attachments of other types do not count here.
            val pendingPlaceholderOnly =
                !deleted && !invalidated && !hasMedia && pendingAudio.isEmpty() &&
                    pendingVisualRefs.isEmpty() && pendingMediaType != null
            // A shared contact never needs its own term here: it is only parsed when a vCard
            // reference exists in otherMedia, and that already makes hasMedia true.
            val hasRichContent =
                !deleted && !invalidated &&
                    (
                        hasMedia || pendingAudio.isNotEmpty() || pendingVisualRefs.isNotEmpty() ||
                            pendingPlaceholderOnly || sharedLocation != null || sharedUser != null
                    )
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
            // Text is hidden when a shared contact, location or user replaces it, and while media
            // is pending but none has arrived. A blank media caption also becomes null. Deleted or
            // invalidated messages always use displayedBody.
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
            // An edited label is shown only for kind 9 messages. The count appears only after more
            // than one edit.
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
            val footer: @Composable () -> Unit = {
                MessageBubbleFooter(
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
            // text changes, and the collapsed state also resets when the column width changes.
            val fullTextOverflows = remember(record.messageIdHex, bubbleText) { mutableStateOf<Boolean?>(null) }
            val collapsedTextOverflows =
                remember(record.messageIdHex, bubbleText, bubbleColumnMaxWidth) { mutableStateOf<Boolean?>(null) }
            val collapseEnabled = collapseLongMessages && !deleted && !invalidated
            val readMoreLabel = stringResource(R.string.message_read_more)
            val readMoreStyle = SpanStyle(color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
            val textContent: @Composable ColumnScope.() -> Unit = {
                MessageBubbleText(
                    bubbleText,
                    record,
                    deleted,
                    invalidated,
                    density,
                    bubbleColumnMaxWidth,
                    collapseEnabled,
                    footer,
                    singleVisualMediaOnly,
                    singlePendingVisual,
                    mine,
                    item,
                    collapsedTextOverflows,
                    fullTextOverflows,
                    controller,
                    appState,
                    readMoreStyle,
                    readMoreLabel,
                    expandedFullView,
                    timestampColor,
                )
            }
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
            if (hasRichContent) {
                Column(
                    modifier = Modifier.offset { IntOffset(animatedSwipeOffset.value.roundToInt(), 0) },
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
                ) {
                    senderHeader()
                    replyPreview()
                    mediaContent()
                    // With no text, textContent is still called, just outside any bubble surface.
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
                        textContent()
                    }
                }
            } else {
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
            // The menu shows only while open for a non-deleted message outside selection mode. A
            // null anchor Y comes from the accessibility and openActionMenu paths.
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
                    // The menu closes before the picker opens.
                    onActionMenuOpenChange(false)
                    emojiPickerOpen.value = true
                },
                { beginReply(readOnly, controller, record, onActionMenuOpenChange) },
                {
                    // Any pending reply is cleared before the edit target is set, so the composer
                    // is never replying and editing at once.
                    onActionMenuOpenChange(false)
                    controller.replyingTo = null
                    controller.editingMessageId = record.messageIdHex
                },
                { openForwardSheet(forwardBody, onActionMenuOpenChange, forwardSheetOpen) },
                {
                    onActionMenuOpenChange(false)
                    onToggleSelection()
                },
                { copyMessageText(clipboard, displayedBody, appState, onActionMenuOpenChange) },
                { openInfoSheet(onActionMenuOpenChange, infoSheetOpen) },
                { deleteForMe(onActionMenuOpenChange, controller, record) },
                {
                    // The menu closes first, then the delete request may open the moderator
                    // confirmation dialog.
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
            // canReply needs write access and the full composer gate. It also gates reacting and
            // delete for everyone in the full view.
            if (expandedFullView.value) {
                val groupIdHex = controller.group.groupIdHex
                // The record being edited is looked up in the timeline by id; it is null when that
                // id is not present.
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
                        // The full view closes before the picker opens, so the two are never shown
                        // together. Without canReply this action does nothing.
                        if (canReply) {
                            expandedFullView.value = false
                            emojiPickerOpen.value = true
                        }
                    },
                    { copyMessageText(clipboard, displayedBody, appState, onActionMenuOpenChange) },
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
                        FullScreenComposer(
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
            // Read-only mode suppresses the picker even if its flag is set. Emojis already reacted
            // come from projected reactions and are empty when there are none.
            if (emojiPickerOpen.value && !readOnly) {
                val reactedEmojis = item.projected?.reactions?.byEmoji.orEmpty().map { it.emoji }
                // When customizing, the picker records whether it was expanded, so it can reopen
                // in the same state after the dialog closes.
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
            if (editHistoryOpen.value && editState != null) {
                EditHistorySheet(
                    record.plaintext,
                    record.recordedAt,
                    editState,
                    { editHistoryOpen.value = false },
                )
            }
            if (infoSheetOpen.value) {
                MessageInfoSheet(
                    item,
                    mine,
                    appState.displayName(record.sender),
                    appState.npub(record.sender),
                    { infoSheetOpen.value = false },
                    { value ->
                        clipboard.setText(AnnotatedString(value))
                        // A "copied" notice follows every copy from the info sheet.
                        appState.present(R.string.copied)
                    },
                )
            }
            if (forwardSheetOpen.value && forwardBody != null) {
                ForwardMessageSheet(
                    appState,
                    forwardBody,
                    record.groupIdHex,
                    { forwardSheetOpen.value = false },
                    { targetGroupIds -> appState.forwardText(targetGroupIds, forwardBody) },
                )
            }
            if (moderatorDeleteConfirmationOpen.value) {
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
            // Reaction chips are hidden for deleted messages even when tallies remain.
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
                                // The chip reports a height 6dp shorter than it measures and is
                                // placed 6dp higher. A 28dp chip takes 22dp of space and starts
                                // 6dp above its slot. The floor of zero keeps the reported height
                                // valid when the chip is shorter than the overlap.
                                val height = (placeable.height - overlap).coerceAtLeast(0)
                                layout(placeable.width, height) { placeable.place(0, -overlap) }
                            },
                ) {
                    ReactionSummaryChip(reactionTallies, { reactionSheetOpen.value = true })
                }
            }
            if (reactionSheetOpen.value) {
                // The reactor list is recomputed when projected reactions or tallies change.
                val reactors =
                    remember(record.messageIdHex, item.projected?.reactions, reactionTallies) {
                        controller.reactionParticipantsFor(record.messageIdHex)
                    }
                // Keyed on emptiness, this closes the sheet once the last reactor is gone, for
                // example after the user removes their own reaction. Until then the sheet is
                // simply not drawn.
                LaunchedEffect(reactors.isEmpty()) {
                    if (reactors.isEmpty()) {
                        reactionSheetOpen.value = false
                    }
                }
                if (reactors.isNotEmpty()) {
                    // Passing null in read-only mode turns off reaction removal in the sheet.
                    val onRemoveReaction: ((String) -> Unit)? =
                        if (readOnly) {
                            null
                        } else {
                            { emoji: String -> removeOwnReaction(appState, controller, record, emoji) }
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
    // In selection mode the row has no swipe, long-press or semantics handlers, so this overlay
    // covering the whole box takes the taps. It is tinted at 14% primary when selected, and
    // tapping toggles selection only when batchSelectable is true.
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
 * An accessibility long-click has no touch position, so the anchor Y is cleared. Returning true
 * reports the action as handled.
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
 * The sender's profile is opened by npub.
 */
private fun openContactFromAvatar(
    appState: WhiteNoiseAppState,
    record: AppMessageRecordFfi,
) {
    appState.presentProfile(appState.npub(record.sender))
}

/**
 * Does nothing in selection mode; otherwise it opens the menu with no anchor position.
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

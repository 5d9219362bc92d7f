package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.ipf.whitenoise.android.media.MediaReferenceParser
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.MessageStatus
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.common.rememberedClockTime
import dev.ipf.whitenoise.android.ui.conversation.media.MediaFileBubble
import dev.ipf.whitenoise.android.ui.conversation.media.MediaImageBubble
import dev.ipf.whitenoise.android.ui.conversation.media.MediaPendingPlaceholder
import dev.ipf.whitenoise.android.ui.conversation.media.MediaVideoBubble
import dev.ipf.whitenoise.android.ui.conversation.media.MediaVisualGridBubble
import dev.ipf.whitenoise.android.ui.conversation.media.MediaVoiceBubble
import dev.ipf.whitenoise.android.ui.conversation.share.ContactMessageBubble
import dev.ipf.whitenoise.android.ui.conversation.share.LocationMessageBubble
import dev.ipf.whitenoise.android.ui.conversation.share.UserMessageBubble
import kotlin.collections.IndexedValue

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
    // A deleted record is never treated as invalidated, so the deleted notice wins when both flags
    // are set.
    val invalidated = !deleted && record.isInvalidated

    // Whether the record already carries confirmed media.
    val anyConfirmedMedia = record.media.isNotEmpty()

    // Pending attachments, shown optimistically before record.media has
    // confirmed anything.
    val pendingAudio = controller.pendingAttachmentsList(record.messageIdHex)
        .withIndex()
        .filter { MediaFormatter.isVoiceNoteKind(it.value.mediaType) }
    // Same indexing as pendingAudio: positions in the full pending list.
    val pendingVisual = controller.pendingAttachmentsList(record.messageIdHex)
        .withIndex()
        .filter { MediaFormatter.isVisualKind(it.value.mediaType) }
    // Each placeholder reference carries only the file name and media type of its pending
    // attachment, with no URLs and size zero, so the media renderers can show it before upload
    // confirms. It is rebuilt when the filtered list compares unequal to the previous one.
    val pendingVisualRefs = remember(pendingVisual) {
        pendingVisual.map { (index, pa) ->
            IndexedValue(
                index,
                dev.ipf.marmotkit.MediaAttachmentReferenceFfi(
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
        // Indices are positions in record.media and reach the renderers as attachmentIndex. An
        // entry matching both the visual and voice-note predicates would land in both this list
        // and audioAttachments.
        record.media.withIndex().filter { MediaFormatter.isVisualKind(it.value.mediaType) }
    }
    val audioAttachments = remember(record.media) {
        record.media.withIndex().filter { MediaFormatter.isVoiceNoteKind(it.value.mediaType) }
    }
    val fileAttachments = remember(record.media) {
        // Files are whatever matches neither predicate, so every entry falls in at least one of
        // the three lists.
        record.media.withIndex().filter {
            !MediaFormatter.isVisualKind(it.value.mediaType) &&
                !MediaFormatter.isVoiceNoteKind(it.value.mediaType)
        }
    }
    // Confirmed entries that the visual renderer can't show.
    val unrenderableMediaCount = remember(record.media) {
        // Zero only when every entry is encrypted media of a visual kind and not a voice note. For
        // example, an image plus a voice note counts 1, while two encrypted images count 0, which
        // also turns on the pending placeholder.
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
    // The footer overlays a single visual item only when the placeholder is hidden. With confirmed
    // media, that needs at least one unrenderable entry, no upload in flight, and a status other
    // than Sending, Failed or Nevis. Otherwise only the badge row below carries the time.
    val footerOnVisualMedia = visualAttachments.isNotEmpty() && !showPendingPlaceholder

    val cornerRadius = 14.dp
    val bubbleShape = if (mine) {
        // Corners run topStart, topEnd, bottomEnd, bottomStart. The 4.dp corner is the top one on
        // the sender's side: top-end for own messages, top-start for others.
        RoundedCornerShape(cornerRadius, 4.dp, cornerRadius, cornerRadius)
    } else {
        RoundedCornerShape(4.dp, cornerRadius, cornerRadius, cornerRadius)
    }

    var showMenu by remember { mutableStateOf(false) }
    var pressOffset by remember { mutableStateOf(Offset.Zero) }
    // Media renderers get this instead of the bubble's long press. It opens the same menu, but
    // this callback itself makes no haptic call.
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
                // The sender name appears only on others' messages, colored by senderHex.
                if (!mine) {
                    Text(
                        text = item.senderDisplayName,
                        color = avatarColorFor(record.senderHex),
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                when {
                    // When neither flag is set, nothing is added here, and the body row below
                    // renders the content.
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
                        // CompositionLocal values can only be read during composition, so the
                        // context is captured here for use in the click lambda.
                        val shareContext = LocalContext.current
                        LocationMessageBubble(
                            location = sharedLocation,
                            onOpenInMaps = {
                                openSharedLocation(this, shareContext, sharedLocation)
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
                            onOpen = { openSharedUser(appState, sharedUser) },
                        )
                    }

                    // Attachment renderers are skipped for deleted and invalidated records.
                    if (!deleted && !invalidated && visualAttachments.isNotEmpty()) {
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
                        // These previews render only while record.media is empty, so once
                        // confirmed media arrives they drop out and the two never show together.
                        // The keyed remember rebuilds a slot's reference when its message, index
                        // or attachment changes. Pending previews always render with mine = true,
                        // whatever item.mine is.
                        pendingAudio.forEach { (index, attachment) ->
                            val voiceAttachment = remember(record.messageIdHex, index, attachment) {
                                dev.ipf.marmotkit.MediaAttachmentReferenceFfi(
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
                        // gets a retry action, wired to retryUploadMessage.
                        val uploadFailed = item.status == MessageStatus.Failed
                        val onRetryUpload = { retryUploadMessage(appState, controller, item) }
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
                                // Unlike the confirmed single item, the footer here is always
                                // overlaid.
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
                    if (showPendingPlaceholder) {
                        // The placeholder receives the whole pending list, voice notes and visual
                        // items alike.
                        val pending = controller.pendingAttachmentsList(
                            record.messageIdHex,
                        )
                        val isFailed = item.status == MessageStatus.Failed
                        MediaPendingPlaceholder(
                            attachments = pending,
                            isFailed = isFailed,
                            onRetry = if (mine && item.status == MessageStatus.Failed) {
                                { retryPendingMessage(appState, controller, item) }
                            } else {
                                null
                            },
                        )
                    }
                }

                // The body hides for a renderable visual set with blank text, or for a failed
                // message with visual media. One encrypted image with blank content hides it, and
                // the same image with a caption shows it. A failed send with an image and a
                // caption hides it. With no visual media, blank content still renders an empty
                // Text plus the 8.dp spacer.
                val showBody = !deleted &&
                    !invalidated &&
                    (
                        visualAttachments.isEmpty() ||
                        unrenderableMediaCount > 0 ||
                        record.content.isNotBlank()
                    ) &&
                    !(item.status == MessageStatus.Failed && visualAttachments.isNotEmpty())

                Row(verticalAlignment = Alignment.Bottom) {
                    if (showBody) {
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
                    // Copy uses displayContent, while the body shows content.
                    deleted -> "Message deleted"
                    invalidated -> "Couldn't decrypt message"
                    else -> record.displayContent.trim()
                },
                onDelete = if (mine) onDelete else null,
            )
        }
    }
}

/*
 * Renders the non-text parts of a message bubble, in a fixed order: share cards, visual media,
 * voice notes, other files, and then a pending-upload placeholder. MessageBubbleAttachments picks
 * between confirmed media and pending upload previews according to hasMedia. From hasMedia and the
 * message status it derives the uploading and failed flags and the open and retry callbacks, and
 * hands them to each media bubble. The caller splits the attachments into lists ahead of time.
 * MediaFormatter classifies media types for that split, and MediaFooterOverlay draws the time and
 * status badge over visual media.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.MessageStatus
import dev.ipf.whitenoise.android.state.PendingAttachment
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.common.rememberedClockTime
import dev.ipf.whitenoise.android.ui.conversation.media.MediaFileBubble
import dev.ipf.whitenoise.android.ui.conversation.media.MediaPendingPlaceholder
import dev.ipf.whitenoise.android.ui.conversation.media.MediaVisualBubble
import dev.ipf.whitenoise.android.ui.conversation.media.MediaVisualGridBubble
import dev.ipf.whitenoise.android.ui.conversation.media.MediaVoiceBubble
import dev.ipf.whitenoise.android.ui.conversation.share.ContactMessageBubble
import dev.ipf.whitenoise.android.ui.conversation.share.LocationMessageBubble
import dev.ipf.whitenoise.android.ui.conversation.share.SharedContact
import dev.ipf.whitenoise.android.ui.conversation.share.SharedLocation
import dev.ipf.whitenoise.android.ui.conversation.share.SharedUser
import dev.ipf.whitenoise.android.ui.conversation.share.UserMessageBubble

/** Media kinds of the older bubble, by media type. */
object MediaFormatter {
    /**
     * The prefix check ignores case, so "Audio/ogg" counts as a voice note while "application/ogg"
     * does not.
     */
    fun isVoiceNoteKind(mediaType: String): Boolean = mediaType.startsWith("audio/", ignoreCase = true)

    /**
     * Images and videos both count as visual. For example, "video/mp4" returns true and
     * "text/plain" returns false.
     */
    fun isVisualKind(mediaType: String): Boolean =
        mediaType.startsWith("image/", ignoreCase = true) || mediaType.startsWith("video/", ignoreCase = true)
}

/** Time and, on own messages, the delivery status, laid over the bottom end of visual media. */
@Composable
fun BoxScope.MediaFooterOverlay(time: String, mine: Boolean, status: MessageStatus) {
    // The BoxScope receiver aligns the badge to the bottom end of the enclosing Box. The padding
    // before background sets the badge 6dp in from the corner, and the padding after it is the
    // inner spacing. The half-transparent black backing keeps the white text readable on any
    // image.
    Row(
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .padding(6.dp)
            .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(time, color = Color.White, style = MaterialTheme.typography.labelSmall)
        if (mine) {
            // messageStatusLabel yields a string resource and an icon. The string becomes the
            // icon's content description.
            val (label, icon) = messageStatusLabel(status)
            Icon(icon, stringResource(label), tint = Color.White, modifier = Modifier.size(12.dp))
        }
    }
}

/**
 * Shared location, contact and user cards, then the message's media: confirmed media opens on tap,
 * and until media is confirmed the pending uploads show with their progress or failure.
 */
@Composable
fun ColumnScope.MessageBubbleAttachments(
    sharedLocation: SharedLocation?,
    sharedContact: SharedContact?,
    sharedUser: SharedUser?,
    appState: WhiteNoiseAppState,
    deleted: Boolean,
    invalidated: Boolean,
    visualMedia: List<IndexedValue<MediaAttachmentReferenceFfi>>,
    item: TimelineMessage,
    controller: ConversationController,
    mine: Boolean,
    openActionMenu: () -> Unit,
    audioMedia: List<IndexedValue<MediaAttachmentReferenceFfi>>,
    otherMedia: List<IndexedValue<MediaAttachmentReferenceFfi>>,
    hasMedia: Boolean,
    pendingAudio: List<IndexedValue<PendingAttachment>>,
    pendingVisualRefs: List<IndexedValue<MediaAttachmentReferenceFfi>>,
    pendingPlaceholderOnly: Boolean,
    record: AppMessageRecordFfi,
    singleVisualMediaOnly: Boolean,
) {
    // The share cards come before the deleted or invalidated check, so they still render on such
    // messages.
    if (sharedLocation != null) {
        val context = LocalContext.current
        LocationMessageBubble(
            location = sharedLocation,
            onOpenInMaps = { messageBubbleShareLocation(context, sharedLocation) },
        )
    }
    if (sharedContact != null) {
        ContactMessageBubble(contact = sharedContact)
    }
    if (sharedUser != null) {
        UserMessageBubble(user = sharedUser, onOpen = { messageBubbleOpenProfile(appState, sharedUser) })
    }
    // Deleted or invalidated messages stop here and show no media, previews or placeholder.
    if (deleted || invalidated) return

    val messageIdHex = record.messageIdHex
    // Once hasMedia is true both flags are false. Without media exactly one is true: for example,
    // a Failed status with no media gives uploadFailed = true and uploading = false.
    val uploading = !hasMedia && item.status != MessageStatus.Failed
    val uploadFailed = !hasMedia && item.status == MessageStatus.Failed
    // While media is unconfirmed the bubbles receive no open action.
    val onOpen = if (hasMedia) ({ messageBubbleMediaAction(appState, controller, item) }) else null
    // Retry is offered only on the sender's own failed messages. All other messages pass null.
    val onRetry = if (mine && item.status == MessageStatus.Failed) ({ messageBubbleRetryUpload(appState, controller, item) }) else null
    // Pending previews show only until confirmed media arrives, so the two never show together.
    val visual = if (hasMedia) visualMedia else pendingVisualRefs
    // Exactly one visual item gets a single bubble with the footer overlay, and two or more get a
    // grid. An empty list draws nothing.
    if (visual.size == 1) {
        val (index, attachment) = visual.single()
        Box {
            MediaVisualBubble(item, index, attachment, controller, appState, mine, openActionMenu, uploading, onOpen, uploadFailed, onRetry)
            // Without a caption (or while the single item is pending) no text row carries the time.
            if (singleVisualMediaOnly || !hasMedia) {
                MediaFooterOverlay(time = rememberedClockTime(record.recordedAt), mine = mine, status = item.status)
            }
        }
    } else if (visual.isNotEmpty()) {
        // Unlike the single bubble, the grid receives no failure flag or retry callback, only the
        // uploading state as progressDecode.
        MediaVisualGridBubble(
            item = item,
            attachments = visual,
            controller = controller,
            appState = appState,
            mine = mine,
            onLongPress = openActionMenu,
            progressDecode = uploading,
            onOpen = onOpen,
        )
    }
    // A pending voice note shows from a reference holding only its file name and media type.
    val audio = if (hasMedia) {
        audioMedia
    } else {
        // The pending list's own index is kept, so attachmentIndex points at the same slot it will
        // have once confirmed. The remaining fields are empty and the size is zero.
        pendingAudio.map { (index, pending) ->
            IndexedValue(
                index,
                MediaAttachmentReferenceFfi(
                    emptyList(), "", "", "", pending.fileName, pending.mediaType, "encrypted-media-v1", 0uL,
                ),
            )
        }
    }
    // Each voice note gets its own bubble, identified by the message id and the attachment index.
    audio.forEach { (index, attachment) ->
        MediaVoiceBubble(
            messageIdHex = messageIdHex,
            attachmentIndex = index,
            attachment = attachment,
            controller = controller,
            appState = appState,
            mine = mine,
            onLongPress = openActionMenu,
            onOpen = onOpen,
        )
    }
    // Files always come from the confirmed list, whatever hasMedia is. No pending substitute is
    // built for them.
    otherMedia.forEach { (index, attachment) ->
        MediaFileBubble(
            messageIdHex = messageIdHex,
            attachmentIndex = index,
            attachment = attachment,
            controller = controller,
            appState = appState,
            mine = mine,
            onLongPress = openActionMenu,
            onOpen = onOpen,
        )
    }
    // The placeholder reads the pending attachments from the controller by message id rather than
    // from the parameters. Failure follows the message status, and retry is present only for own
    // messages.
    if (pendingPlaceholderOnly) {
        MediaPendingPlaceholder(
            attachments = controller.pendingAttachmentsList(messageIdHex),
            isFailed = item.status == MessageStatus.Failed,
            onRetry = onRetry,
        )
    }
}

package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import dev.ipf.marmotkit.MarmotException
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.MessageTextCopy
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Where a conversation was left: its top visible message and how far that was scrolled past. */
data class ConversationScrollSnapshot(
    val messageIdHex: String,
    val offsetPx: Int,
)

/** The key of a conversation's scroll snapshot, per account and group. */
fun conversationScrollKey(accountRef: String?, groupIdHex: String): String = "${accountRef.orEmpty()}/$groupIdHex"

/** List rows above the first message: the row that loads older messages, while there are any. */
internal fun olderHeaderCount(controller: ConversationController): Int = if (controller.hasOlder) 1 else 0

/** The list index of the newest message (0 for an empty timeline). */
internal fun bottomTimelineIndex(controller: ConversationController): Int =
    (olderHeaderCount(controller) + controller.timeline.size - 1).coerceAtLeast(0)

/** The timeline index of [messageIdHex], or -1. */
internal fun timelineIndexOf(controller: ConversationController, messageIdHex: String?): Int =
    controller.timeline.indexOfFirst { it.record.messageIdHex == messageIdHex }

/** Where jump-to-newest goes: the first unread incoming message while off screen, else the bottom row. */
fun conversationJumpToNewestTargetListIndex(
    unreadIncomingCount: Int,
    readAnchorMessageId: String?,
    renderedMessageIds: List<String>,
    visibleListIndexes: Set<Int>,
    olderHeaderCount: Int,
    bottomListIndex: Int,
): Int {
    val anchor = readAnchorMessageId?.let(renderedMessageIds::indexOf) ?: -1
    if (unreadIncomingCount <= 0 || anchor < 0) return bottomListIndex
    val firstUnread = olderHeaderCount + anchor + 1
    return if (firstUnread >= bottomListIndex || firstUnread in visibleListIndexes) bottomListIndex else firstUnread
}

/** Keeps the newest message in view when the composer's height changes while the list sits at the bottom. */
internal fun reanchorNewestAfterBottomInputChange(
    nearBottom: Boolean,
    scope: CoroutineScope,
    initialTimelineAnchored: MutableState<Boolean>,
    listState: LazyListState,
) {
    if (!nearBottom || !initialTimelineAnchored.value) return
    scope.launch { scrollToNewest(listState) }
}

/** Scrolls to the message [target] replies to and highlights it; a toast says when it is not found. */
internal fun navigateToReplyTarget(
    scope: CoroutineScope,
    navigateReplyJob: MutableState<Job?>,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    listState: LazyListState,
    timelineItemHeightsPx: SnapshotStateMap<String, Int>,
    highlightedMessageId: MutableState<String?>,
    target: TimelineMessage,
) {
    val originalId = controller.replyPreview(target, MessageTextCopy("", ""))?.messageIdHex
    navigateReplyJob.value?.cancel()
    navigateReplyJob.value = scope.launch {
        if (originalId != null && scrollToMessage(listState, controller, timelineItemHeightsPx, originalId)) {
            highlightMessage(highlightedMessageId, originalId)
        } else {
            appState.present(R.string.conversation_reply_target_missing, true)
        }
    }
}

/** Pages in [messageIdHex], then scrolls it to [offsetPx] past the top (middle when null); false when not found. */
internal suspend fun scrollToMessage(
    listState: LazyListState,
    controller: ConversationController,
    timelineItemHeightsPx: SnapshotStateMap<String, Int>,
    messageIdHex: String?,
    offsetPx: Int? = null,
): Boolean {
    while (messageIdHex != null && timelineIndexOf(controller, messageIdHex) < 0 && controller.hasOlder) {
        try {
            loadOlder(controller)
        } catch (failure: MarmotException) {
            return false
        }
    }
    FilteredBooleanFlow(
        snapshotFlow { listState.layoutInfo.totalItemsCount == olderHeaderCount(controller) + controller.timeline.size },
    ).first()
    val index = timelineIndexOf(controller, messageIdHex)
    if (index < 0) return false
    val free = listState.layoutInfo.viewportSize.height - (timelineItemHeightsPx[messageIdHex] ?: 0)
    listState.scrollToItem(olderHeaderCount(controller) + index, offsetPx ?: -(free / 2).coerceAtLeast(0))
    return true
}

/** Highlights [messageIdHex] for 1.5 s. */
internal suspend fun highlightMessage(highlightedMessageId: MutableState<String?>, messageIdHex: String) {
    highlightedMessageId.value = messageIdHex
    delay(1_500)
    if (highlightedMessageId.value == messageIdHex) highlightedMessageId.value = null
}

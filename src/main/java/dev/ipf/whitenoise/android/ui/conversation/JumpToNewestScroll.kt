/*
 * Suspend callable that scrolls the conversation list toward the newest messages. When invoked, it
 * reads the current unread count, read-anchor message id and on-screen rows, passes them to
 * conversationJumpToNewestTargetListIndex to pick a destination, and then animates the list there.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.ipf.whitenoise.android.state.TimelineMessage
import kotlinx.coroutines.CoroutineScope

internal class JumpToNewestScroll(
    private val renderedTimeline: List<TimelineMessage>,
    private val listState: LazyListState,
    private val olderHeaderCount: Int,
    private val bottomTimelineIndex: Int,
    private val unreadIncomingCount: State<Int>,
    private val readAnchorMessageId: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The state values are read at invocation time, not at construction. Message ids follow
        // the rendered timeline order, and the visible set holds only the items currently laid
        // out.
        val targetIndex = conversationJumpToNewestTargetListIndex(
            unreadIncomingCount = unreadIncomingCount.value,
            readAnchorMessageId = readAnchorMessageId.value,
            renderedMessageIds = renderedTimeline.map { it.record.messageIdHex },
            visibleListIndexes = listState.layoutInfo.visibleItemsInfo
                .mapTo(mutableSetOf()) { it.index },
            olderHeaderCount = olderHeaderCount,
            bottomListIndex = bottomTimelineIndex,
        )
        // Suspends until the animated scroll finishes or the coroutine is cancelled.
        listState.animateScrollToItem(targetIndex)
    }
}

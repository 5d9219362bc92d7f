/*
 * Sends a shared location as formatted text through the controller, then scrolls the timeline to
 * the given bottom index.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.foundation.lazy.LazyListState
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.ui.conversation.share.SharedLocation
import dev.ipf.whitenoise.android.ui.conversation.share.formatLocationShareText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun sendLocationShare(
    controller: ConversationController,
    location: SharedLocation,
    scope: CoroutineScope,
    listState: LazyListState,
    bottomTimelineIndex: Int,
) {
    // The scroll runs as a new coroutine in scope and uses the bottomTimelineIndex captured when
    // sendLocationShare was called.
    controller.send(formatLocationShareText(location)) {
        scope.launch { listState.animateScrollToItem(bottomTimelineIndex) }
    }
}

/*
 * Callable that a timeline row can be handed for reply taps. It packages the scope, job holder,
 * controller, app state, list state, row heights and highlight holder, and forwards them with the
 * tapped message to navigateToReplyTarget.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class NavigateToReplyTarget(
    private val scope: CoroutineScope,
    private val navigateReplyJob: MutableState<Job?>,
    private val controller: ConversationController,
    private val appState: WhiteNoiseAppState,
    private val listState: LazyListState,
    private val timelineItemHeightsPx: SnapshotStateMap<String, Int>,
    private val highlightedMessageId: MutableState<String?>,
) : (TimelineMessage) -> Unit {
    override fun invoke(it: TimelineMessage) {
        // All captured values pass through unchanged, in constructor order, with the tapped
        // message last. navigateReplyJob and highlightedMessageId are mutable holders, so
        // navigateToReplyTarget can read and replace them across calls.
        navigateToReplyTarget(
            scope,
            navigateReplyJob,
            controller,
            appState,
            listState,
            timelineItemHeightsPx,
            highlightedMessageId,
            it,
        )
    }
}

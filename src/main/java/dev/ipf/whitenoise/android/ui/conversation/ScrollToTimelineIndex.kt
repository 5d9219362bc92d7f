/*
 * Animates the timeline list's scroll to the item at the given index.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTimelineIndex(
    listState: LazyListState,
    bottomTimelineIndex: Int,
) {
    listState.animateScrollToItem(bottomTimelineIndex)
}

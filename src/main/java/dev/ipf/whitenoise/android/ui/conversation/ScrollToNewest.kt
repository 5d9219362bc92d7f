/*
 * Animates the lazy list to its last item with zero offset.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToNewest(
    listState: LazyListState,
) {
    // Five items give index 4; an empty list's -1 is coerced to 0.
    val newest = (listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
    listState.animateScrollToItem(newest, scrollOffset = 0)
}

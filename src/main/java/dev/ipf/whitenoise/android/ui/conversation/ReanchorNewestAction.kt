/*
 * Wraps reanchorNewestAfterBottomInputChange in a no-argument callback that holds its scope,
 * anchoring flag and list state.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * nearBottom is read when the lambda is built, not when it runs, so build a new callback to pick
 * up a new value.
 */
internal fun reanchorNewestAction(
    nearBottom: Boolean,
    scope: CoroutineScope,
    initialTimelineAnchored: MutableState<Boolean>,
    listState: LazyListState,
): () -> Unit = {
    reanchorNewestAfterBottomInputChange(
        nearBottom = nearBottom,
        scope = scope,
        initialTimelineAnchored = initialTimelineAnchored,
        listState = listState,
    )
}

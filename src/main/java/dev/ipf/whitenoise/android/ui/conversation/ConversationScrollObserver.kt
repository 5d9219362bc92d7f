package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Density
import dev.ipf.whitenoise.android.ui.conversation.composer.shouldClearFocusOnResume
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.scrollToBottomWhenSettled(
    restoreFocus: Boolean,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    nearBottom: Boolean,
    imeInsets: WindowInsets,
    density: Density,
    composerFocus: FocusRequester,
    searchOpen: MutableState<Boolean>,
    initialTimelineAnchored: MutableState<Boolean>,
    listState: LazyListState,
) {
    // Either focus the composer and show the keyboard, or clear focus and
    // hide the keyboard when the composer gate asks for it.
    if (restoreFocus) {
        // requestFocus throws when the requester is not attached to a focus target; that failure
        // is ignored and the keyboard is still shown.
        runCatching { composerFocus.requestFocus() }
        keyboardController?.show()
    } else if (shouldClearFocusOnResume(restoreFocus, searchOpen.value)) {
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
    }

    // Only re-pin once the initial timeline anchor is in place and the list
    // is near the bottom.
    if (!initialTimelineAnchored.value || !nearBottom) return

    // Wait (up to 24 frames) until the IME inset has stayed the same for two frames.
    var lastInset = -1
    // lastInset starts at -1, which no pixel inset equals, so the first frame only records a
    // value. Insets 0, 300, 300, 300 end the wait after four frames.
    var stableFrames = 0
    var settleFrame = 0
    // The 24-frame cap keeps a still-moving inset from blocking the scroll forever.
    while (settleFrame < 24 && stableFrames < 2) {
        withFrameNanos {}
        val inset = imeInsets.getBottom(density)
        if (inset == lastInset) {
            stableFrames++
        } else {
            stableFrames = 0
            lastInset = inset
        }
        settleFrame++
    }
    if (!nearBottom) return
    // Scroll to the last item on each of the next 24 frames, ignoring failures.
    repeat(24) {
        withFrameNanos {}
        // An empty list yields -1, raised to 0. The count is reread each frame, so items added
        // meanwhile are still reached.
        val index = (listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
        runCatching {
            listState.scrollToItem(
                index = index,
            )
        }
    }
}

/*
 * Toggle callback that records whose action menu is open by storing a message id in one shared
 * holder, so at most one id is held.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.runtime.MutableState
import dev.ipf.whitenoise.android.state.TimelineMessage

internal class OpenActionMenuToggle(
    private val item: TimelineMessage,
    private val openActionMenuId: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(open: Boolean) {
        // Closing clears the holder whatever it holds; for example, open=false from message B
        // while A's menu is open also sets null.
        openActionMenuId.value = if (open) {
            item.record.messageIdHex
        } else {
            null
        }
    }
}

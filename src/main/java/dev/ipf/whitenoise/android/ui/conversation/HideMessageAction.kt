/*
 * Returns a deferred callback; nothing is hidden until it runs, and then the controller hides the
 * item's message by its hex id.
 */
package dev.ipf.whitenoise.android.ui.conversation

import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.TimelineMessage

internal fun hideMessageAction(
    controller: ConversationController,
    item: TimelineMessage,
): () -> Unit = {
    controller.hideMessageForMe(item.record.messageIdHex)
}

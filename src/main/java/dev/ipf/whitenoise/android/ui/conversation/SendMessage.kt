/*
 * Suspends while the controller sends the text; onAccepted is passed to the controller, which
 * decides when it runs.
 */
package dev.ipf.whitenoise.android.ui.conversation

import dev.ipf.whitenoise.android.state.ConversationController

internal suspend fun sendMessage(
    controller: ConversationController,
    text: String,
    onAccepted: () -> Unit,
) {
    controller.send(text, onAccepted)
}

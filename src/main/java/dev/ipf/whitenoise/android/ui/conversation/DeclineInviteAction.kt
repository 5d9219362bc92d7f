/*
 * Callable that runs the invite decline through the app state's launchMutation wrapper and then
 * may leave the screen via the supplied back callback.
 */
package dev.ipf.whitenoise.android.ui.conversation

import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

internal class DeclineInviteAction(
    private val appState: WhiteNoiseAppState,
    private val controller: ConversationController,
    private val onBack: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        appState.launchMutation {
            // Back navigation happens only when declineInvite returns true, so a decline reporting
            // false leaves the conversation open.
            if (controller.declineInvite()) onBack()
        }
    }
}

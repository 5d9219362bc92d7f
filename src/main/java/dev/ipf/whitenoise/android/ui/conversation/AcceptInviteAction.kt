/*
 * Callable that, when invoked, runs the controller's invite acceptance inside the app state's
 * launchMutation wrapper rather than calling it directly.
 */
package dev.ipf.whitenoise.android.ui.conversation

import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

internal class AcceptInviteAction(
    private val appState: WhiteNoiseAppState,
    private val controller: ConversationController,
) : () -> Unit {
    override fun invoke() {
        appState.launchMutation { controller.acceptInvite() }
    }
}

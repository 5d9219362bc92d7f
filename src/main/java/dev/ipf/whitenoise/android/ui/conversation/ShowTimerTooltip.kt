/*
 * Records in app state that the disappearing-messages tooltip was shown, then suspends while the
 * tooltip displays.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.material3.TooltipState

import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

internal suspend fun showTimerTooltip(
    appState: WhiteNoiseAppState,
    timerTooltipState: TooltipState,
) {
    // Marking happens first, so it is recorded even if show is cancelled while suspended.
    appState.markDisappearingTooltipShown()
    timerTooltipState.show()
}

/*
 * Runs a batch delete over the current selection with two controller-backed callbacks, then shows
 * a complete, failed or partial message chosen from the returned counts.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.runtime.State
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

internal suspend fun batchDeleteSelected(
    appState: WhiteNoiseAppState,
    selectedSelections: State<List<BatchMessageSelection>>,
    controller: ConversationController,
) {
    // The record callback returns false without calling deleteMessage when the controller cannot
    // send; the id callback turns any exception from hideMessageForMe into false.
    val result =
        executeBatchDelete(
            selectedSelections.value,
            { record: AppMessageRecordFfi -> if (controller.canSendMessages) controller.deleteMessage(record, false) else false },
            { messageId: String ->
                runCatching {
                    controller.hideMessageForMe(messageId)
                    true
                }.getOrDefault(false)
            },
        )
    // The first matching branch wins: 3 of 3 is complete, 0 of 3 is failed, 1 of 3 is partial, and
    // 0 of 0 also counts as complete.
    when {
        result.succeeded == result.attempted -> appState.present(R.string.batch_delete_complete)
        result.succeeded == 0 -> appState.present(R.string.batch_delete_failed, true)
        else -> appState.present(R.string.batch_delete_partial, true)
    }
}

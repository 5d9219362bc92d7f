/*
 * Callable that passes its scope, touched flag, Context and quick-reaction list state to
 * resetQuickReactionEmojis, with no argument of its own.
 */
package dev.ipf.whitenoise.android.ui.conversation

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ResetQuickReactionEmojis(
    private val scope: CoroutineScope,
    private val quickReactionEmojisTouched: MutableState<Boolean>,
    private val context: Context,
    private val quickReactionEmojis: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        // Takes the same holders as SaveQuickReactionEmojis, so a reset and a save can act on the
        // same state.
        resetQuickReactionEmojis(
            scope,
            quickReactionEmojisTouched,
            context,
            quickReactionEmojis,
        )
    }
}

/*
 * Callable that hands a new quick-reaction emoji list to saveQuickReactionEmojis, along with the
 * scope, touched flag, Context and current list state.
 */
package dev.ipf.whitenoise.android.ui.conversation

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SaveQuickReactionEmojis(
    private val scope: CoroutineScope,
    private val quickReactionEmojisTouched: MutableState<Boolean>,
    private val context: Context,
    private val quickReactionEmojis: MutableState<List<String>>,
) : (List<String>) -> Unit {
    override fun invoke(it: List<String>) {
        // The incoming list goes last, after the state holders that saveQuickReactionEmojis
        // receives and may update.
        saveQuickReactionEmojis(
            scope,
            quickReactionEmojisTouched,
            context,
            quickReactionEmojis,
            it,
        )
    }
}

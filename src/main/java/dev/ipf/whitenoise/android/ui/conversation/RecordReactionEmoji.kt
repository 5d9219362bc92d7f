/*
 * Callable that forwards a chosen reaction emoji to recordReactionEmoji, together with a scope, a
 * write mutex, a Context and the recent-emoji state.
 */
package dev.ipf.whitenoise.android.ui.conversation

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal class RecordReactionEmoji(
    private val scope: CoroutineScope,
    private val recentEmojiWriteMutex: Mutex,
    private val context: Context,
    private val recentReactionEmojis: MutableState<List<String>>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // The mutex comes from the constructor rather than being created per call, so every
        // instance built with it passes the same lock.
        recordReactionEmoji(
            scope,
            recentEmojiWriteMutex,
            context,
            recentReactionEmojis,
            it,
        )
    }
}

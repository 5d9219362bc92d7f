package dev.ipf.whitenoise.android.ui.conversation

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** The quick reactions until the user saves their own. */
val DEFAULT_QUICK_REACTION_EMOJIS = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

private const val KEY_RECENT = "recent"
private const val KEY_QUICK = "quick"

private fun emojiPreferences(context: Context) =
    context.getSharedPreferences("reaction_emojis", Context.MODE_PRIVATE)

/** The stored quick or recent emojis, or null when none are stored. */
internal fun storedReactionEmojis(context: Context, quick: Boolean): List<String>? =
    emojiPreferences(context).getString(if (quick) KEY_QUICK else KEY_RECENT, null)?.split('\n')

/** The quick row: the user's own list once saved, else the recent picks topped up with the defaults. */
internal fun shownQuickReactionEmojis(touched: Boolean, quick: List<String>, recent: List<String>): List<String> =
    if (touched) quick else (recent + quick).distinct().take(DEFAULT_QUICK_REACTION_EMOJIS.size)

internal fun recordReactionEmoji(
    scope: CoroutineScope,
    recentEmojiWriteMutex: Mutex,
    context: Context,
    recentReactionEmojis: MutableState<List<String>>,
    emoji: String,
) {
    scope.launch {
        recentEmojiWriteMutex.withLock {
            val updated = (listOf(emoji) + recentReactionEmojis.value.filter { it != emoji })
                .take(DEFAULT_QUICK_REACTION_EMOJIS.size)
            recentReactionEmojis.value = updated
            withContext(Dispatchers.IO) {
                emojiPreferences(context).edit().putString(KEY_RECENT, updated.joinToString("\n")).commit()
            }
        }
    }
}

internal fun saveQuickReactionEmojis(
    scope: CoroutineScope,
    quickReactionEmojisTouched: MutableState<Boolean>,
    context: Context,
    quickReactionEmojis: MutableState<List<String>>,
    emojis: List<String>,
) {
    quickReactionEmojis.value = emojis
    quickReactionEmojisTouched.value = true
    scope.launch(Dispatchers.IO) {
        emojiPreferences(context).edit().putString(KEY_QUICK, emojis.joinToString("\n")).commit()
    }
}

internal fun resetQuickReactionEmojis(
    scope: CoroutineScope,
    quickReactionEmojisTouched: MutableState<Boolean>,
    context: Context,
    quickReactionEmojis: MutableState<List<String>>,
) {
    quickReactionEmojis.value = DEFAULT_QUICK_REACTION_EMOJIS
    quickReactionEmojisTouched.value = false
    scope.launch(Dispatchers.IO) { emojiPreferences(context).edit().remove(KEY_QUICK).commit() }
}

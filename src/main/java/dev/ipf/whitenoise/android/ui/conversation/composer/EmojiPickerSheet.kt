package dev.ipf.whitenoise.android.ui.conversation.composer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.ipf.whitenoise.android.R

/** The emojis offered for reactions, most common first. */
internal val CommonReactionEmojis = listOf(
    "👍", "❤️", "😂", "😮", "😢", "🙏", "🔥", "🎉", "👏", "😍", "🤔", "😅",
    "👎", "😡", "👀", "💯", "✅", "🙌", "😎", "🥳", "😘", "🤝", "💪", "🤣",
    "😭", "😊", "😉", "🙂", "😴", "🤯", "😬", "🙈", "💔", "✨", "⭐", "☕",
)

private const val COLLAPSED_EMOJI_COUNT = 12

@Composable
internal fun EmojiCell(emoji: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = emoji,
        fontSize = 26.sp,
        modifier = Modifier
            .size(44.dp)
            .background(if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent, CircleShape)
            .clickable(onClick = onClick)
            .wrapContentSize(),
    )
}

/** The already-reacted [emojis] first, then the common ones. */
@Composable
fun EmojiPickerSheet(
    onDismiss: () -> Unit,
    onPicked: (String) -> Unit,
    isExpanded: Boolean,
    emojis: List<String>,
    onCustomize: (Boolean) -> Unit,
) {
    var expanded by remember(isExpanded) { mutableStateOf(isExpanded) }
    val all = (emojis + CommonReactionEmojis).distinct()
    ModalBottomSheet(onDismissRequest = onDismiss) {
        FlowRow(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
            (if (expanded) all else all.take(COLLAPSED_EMOJI_COUNT)).forEach { emoji ->
                EmojiCell(emoji, false) { onPicked(emoji) }
            }
        }
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(onClick = { expanded = !expanded }) {
                Text(stringResource(if (expanded) R.string.emoji_picker_less else R.string.emoji_picker_more))
            }
            TextButton(onClick = { onCustomize(expanded) }) { Text(stringResource(R.string.emoji_picker_customize)) }
        }
    }
}

package dev.ipf.whitenoise.android.ui.conversation.replies

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

private val NostrMention = Regex("nostr:(npub1[0-9a-z]+)")

fun isOwnReplySender(sender: String, appState: WhiteNoiseAppState): Boolean =
    sender == appState.activeAccount?.accountIdHex

@Composable
fun senderTitleForReply(sender: String, appState: WhiteNoiseAppState): String =
    if (isOwnReplySender(sender, appState)) stringResource(R.string.reply_sender_you) else appState.displayName(sender)

/** The message a reply answers, mentions as "@Name"; [onDismiss] adds a close button (the composer's bar). */
@Composable
fun ReplyPreviewCard(
    title: String,
    isOwn: Boolean,
    body: String,
    mediaKind: String?,
    onClick: () -> Unit,
    onDismiss: (() -> Unit)?,
    inBubble: Boolean,
    mentionName: (String) -> String,
) {
    val accent = if (isOwn) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.tertiary
    val background = if (inBubble) accent.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surfaceVariant
    Row(
        Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(background)
            .clickable(onClick = onClick)
            .height(IntrinsicSize.Min),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(3.dp).fillMaxHeight().background(accent))
        Column(Modifier.weight(1f, fill = false).padding(horizontal = 8.dp, vertical = 4.dp)) {
            Text(title, style = MaterialTheme.typography.labelMedium, color = accent, maxLines = 1)
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (mediaKind != null) {
                    val icon = when (mediaKind) {
                        "image" -> Icons.Default.Image
                        "video" -> Icons.Default.Videocam
                        "audio" -> Icons.Default.Mic
                        else -> Icons.Default.AttachFile
                    }
                    Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp).padding(end = 2.dp))
                }
                Text(
                    text = body.replace(NostrMention) { "@" + mentionName(it.groupValues[1]) },
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (onDismiss != null) {
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, stringResource(R.string.reply_cancel)) }
        }
    }
}

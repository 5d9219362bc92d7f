package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.marmotkit.MessageTagFfi
import dev.ipf.whitenoise.android.media.MediaReferenceParser
import dev.ipf.whitenoise.android.ui.theme.amoledSurfaceBorderStroke
import dev.ipf.whitenoise.android.ui.theme.isAmoledSurfaceTheme

private const val MESSAGE_COLLAPSE_LINE_LIMIT = 18

@Composable
fun messageBubbleBorder(highlighted: Boolean, mine: Boolean): BorderStroke = when {
    // Highlight wins over ownership, so a highlighted own message gets the tertiary border.
    highlighted -> BorderStroke(
        width = 2.dp,
        color = MaterialTheme.colorScheme.tertiary,
    )

    mine && isAmoledSurfaceTheme() -> BorderStroke(
        width = 1.dp,
        color = MaterialTheme.colorScheme.outline,
    )

    else -> amoledSurfaceBorderStroke()
}

@Composable
fun rememberMessageMediaReferences(
    tags: List<MessageTagFfi>,
    messageIdHex: String,
    perMessageMediaReferences: List<MediaAttachmentReferenceFfi>?,
): List<MediaAttachmentReferenceFfi> {
    // The result is recomputed whenever any of these three keys changes.
    return remember(tags, messageIdHex, perMessageMediaReferences) {
        // Only a null precomputed list falls back to parsing imeta tags, so an empty precomputed
        // list means no media even when tags hold some.
        perMessageMediaReferences ?: MediaReferenceParser.parseAllImetaTags(tags)
    }
}

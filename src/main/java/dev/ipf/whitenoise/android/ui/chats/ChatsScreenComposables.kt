/*
 * Holds ready-made composable lambdas for the chats screen: two labelled icons, one decorative
 * icon and a single-line text. Each one resolves its string resource when it is composed, so the
 * text follows the current locale.
 */
package dev.ipf.whitenoise.android.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import dev.ipf.whitenoise.android.R

/**
 * Because these are vals on an object, each lambda is created once and the same instance is reused
 * on every recomposition.
 */
internal object ChatsScreenComposables {
    val newMessageIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = stringResource(R.string.new_message)
        )
    }

    val scrollToTopIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Filled.ArrowUpward,
            contentDescription = stringResource(R.string.scroll_to_top)
        )
    }

    /**
     * It is capped at one line with an ellipsis so a long translated label never wraps.
     */
    val openProfileText: @Composable (() -> Unit) = {
        Text(
            text = stringResource(R.string.chat_list_search_open_profile),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    /**
     * The content description is null, so accessibility services treat this icon as decorative and
     * skip it.
     */
    val chatIcon: @Composable (() -> Unit) = {
        Icon(imageVector = Icons.AutoMirrored.Filled.Chat, contentDescription = null)
    }
}

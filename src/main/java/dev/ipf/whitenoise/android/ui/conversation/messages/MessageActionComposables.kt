/*
 * Holds composable lambdas as values in a singleton object, so each icon or header slot is one
 * shared function instance. Callers can pass it wherever a composable slot is expected instead of
 * creating a new lambda on every call.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.ui.chats.newchat.SectionHeader

// Shared composable lambdas used by the message action UI.
object MessageActionComposables {
    /**
     * Only this icon sets a localized content description and keeps the default Icon size. The
     * action icons below pass a null description at 20dp, leaving any accessible label to whatever
     * displays them.
     */
    internal val emojiPickerIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.EmojiEmotions,
            contentDescription = stringResource(R.string.open_emoji_picker),
        )
    }

    /**
     * The AutoMirrored variant flips horizontally in right-to-left layouts, as does the forward
     * icon below.
     */
    internal val replyIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Reply, contentDescription = null, Modifier.size(20.dp))
    }

    internal val editIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Edit, contentDescription = null, Modifier.size(20.dp))
    }

    internal val selectIcon: @Composable () -> Unit = {
        Icon(Icons.Default.CheckCircle, contentDescription = null, Modifier.size(20.dp))
    }

    internal val copyIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ContentCopy, contentDescription = null, Modifier.size(20.dp))
    }

    internal val forwardIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Forward, contentDescription = null, Modifier.size(20.dp))
    }

    internal val infoIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Info, contentDescription = null, Modifier.size(20.dp))
    }

    /**
     * This icon and the next draw the same Delete glyph, so the two delete actions can only be
     * told apart by what the caller shows beside them.
     */
    internal val deleteForMeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = null, Modifier.size(20.dp))
    }

    internal val deleteForEveryoneIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = null, Modifier.size(20.dp))
    }

    /**
     * The LazyItemScope receiver means this lambda can only be invoked as the content of a lazy
     * list item, such as one passed to item().
     */
    internal val recentChatsHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(stringResource(R.string.recent_chats))
    }
}

package dev.ipf.whitenoise.android.ui.conversation.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.R

@Composable
fun LocationMessageBubble(location: SharedLocation, onOpenInMaps: () -> Unit) {
    ShareCard(Icons.Default.Place, stringResource(R.string.share_location)) {
        Text("${formatCoordinate(location.latitude)}, ${formatCoordinate(location.longitude)}")
        TextButton(onClick = onOpenInMaps) { Text(stringResource(R.string.share_open_in_maps)) }
    }
}

@Composable
fun ContactMessageBubble(contact: SharedContact) {
    ShareCard(Icons.Default.Person, contact.name) {
        contact.phone?.let { Text(it) }
        contact.email?.let { Text(it) }
    }
}

@Composable
fun UserMessageBubble(user: SharedUser, onOpen: () -> Unit) {
    ShareCard(Icons.Default.AccountCircle, "${user.npub.take(12)}…${user.npub.takeLast(6)}") {
        TextButton(onClick = onOpen) { Text(stringResource(R.string.share_view_profile)) }
    }
}

/** The rounded card the shared entries sit in: an icon beside a title and the entry's lines. */
@Composable
private fun ShareCard(icon: ImageVector, title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.widthIn(max = 280.dp),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(icon, contentDescription = null)
            Column {
                Text(title, style = MaterialTheme.typography.titleSmall)
                content()
            }
        }
    }
}

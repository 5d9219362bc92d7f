package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.R

/** Takes the composer's place while the chat is an invite: accept or decline it. */
@Composable
fun InvitePreviewActionBar(busy: Boolean, onJoin: () -> Unit, onDecline: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        OutlinedButton(onClick = onDecline, enabled = !busy, modifier = Modifier.weight(1f)) {
            Text(stringResource(R.string.invite_decline))
        }
        Button(onClick = onJoin, enabled = !busy, modifier = Modifier.weight(1f)) {
            Text(stringResource(R.string.invite_accept))
        }
    }
}

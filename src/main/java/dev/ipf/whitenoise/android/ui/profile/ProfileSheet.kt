package dev.ipf.whitenoise.android.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.SecureFlagPolicy
import dev.ipf.marmotkit.ChatListRowFfi
import dev.ipf.marmotkit.GroupFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.ChatListItem
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.common.Avatar

/** A user's name, avatar and npub; "Message" opens the DM with them, or a new DM draft. */
@Composable
fun ProfileSheet(
    appState: WhiteNoiseAppState,
    userNpub: String,
    onOpenGroup: (ChatListItem, Boolean) -> Unit,
    onDismiss: () -> Unit,
    secureFlagPolicy: SecureFlagPolicy,
) {
    val peer = appState.pubkeyHexOf(userNpub)
    val name = appState.displayName(userNpub)
    val self = appState.activeAccount
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        properties = ModalBottomSheetProperties(securePolicy = secureFlagPolicy),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Avatar(name, peer ?: userNpub, 72.dp, appState.avatarUrl(userNpub))
            Text(name, style = MaterialTheme.typography.titleLarge)
            Text(appState.npub(userNpub), style = MaterialTheme.typography.bodySmall)
            if (peer != null && self != null && peer != self.accountIdHex) {
                Button(onClick = {
                    val dm = appState.marmot.chatList(self.label).firstOrNull { it.group.isDm && it.dmPeerPubkeyHex == peer }
                    // Without a DM yet, a draft with no group opens: its first message creates the DM.
                    val row = dm ?: ChatListRowFfi(
                        GroupFfi("", null, true, listOf(self.accountIdHex, peer), emptyList(), false, false, null),
                        name, peer, null, (System.currentTimeMillis() / 1000).toULong(), 0u,
                    )
                    onOpenGroup(ChatListItem(row), dm == null)
                }) {
                    Text(stringResource(R.string.profile_message))
                }
            }
        }
    }
}

package dev.ipf.whitenoise.android.ui.settings

import android.text.format.Formatter
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

/** Read-only facts of the running app. */
@Composable
fun DiagnosticsScreen(appState: WhiteNoiseAppState, onBack: () -> Unit) {
    val context = LocalContext.current
    val cacheSize = remember { Formatter.formatShortFileSize(context, appState.diskMediaCache.sizeBytes) }
    val facts = listOf(
        R.string.diagnostics_active_account to appState.activeAccountRef.orEmpty(),
        R.string.settings_accounts to appState.accounts.size.toString(),
        R.string.diagnostics_runtime_generation to appState.runtimeGeneration.toString(),
        R.string.diagnostics_chat_list_subscription to stringResource(
            if (appState.chatsController?.liveSubscriptionOpen == true) R.string.open else R.string.closed,
        ),
        R.string.diagnostics_notification_subscriptions to appState.notificationSubscriptionCount.toString(),
        R.string.diagnostics_media_cache to cacheSize,
    )
    SettingsScaffold(title = stringResource(R.string.diagnostics), onBack = onBack) {
        facts.forEach { (label, value) ->
            ListItem(headlineContent = { Text(stringResource(label)) }, supportingContent = { Text(value) })
        }
    }
}

package dev.ipf.whitenoise.android.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.EnterKeyBehavior
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.navigation.SettingsDetail

/** The settings list and its pages; back leaves a page for the list and the list for [onBack]. */
@Composable
fun SettingsScreen(
    appState: WhiteNoiseAppState,
    onBack: () -> Unit,
    onOpenDiagnostics: () -> Unit,
    detail: SettingsDetail?,
    onDetailChange: (SettingsDetail?) -> Unit,
) {
    val back = { if (detail != null) onDetailChange(null) else onBack() }
    SettingsScaffold(title = stringResource(detail?.titleRes ?: R.string.settings), onBack = back) {
        when (detail) {
            null -> {
                val pages = SettingsDetail.entries.map { page -> page.titleRes to { onDetailChange(page) } }
                (pages + (R.string.diagnostics to onOpenDiagnostics)).forEach { (title, open) ->
                    ListItem(headlineContent = { Text(stringResource(title)) }, modifier = Modifier.clickable(onClick = open))
                }
            }
            SettingsDetail.Accounts -> appState.accounts.forEach { account ->
                RadioRow(account.label, account.npub, account.label == appState.activeAccountRef) {
                    appState.setActiveAccount(account.label)
                }
            }
            SettingsDetail.Privacy -> ListItem(
                headlineContent = { Text(stringResource(R.string.allow_chat_screenshots)) },
                trailingContent = { Switch(checked = appState.allowChatScreenshotsInChats, onCheckedChange = null) },
                modifier = Modifier.toggleable(
                    value = appState.allowChatScreenshotsInChats,
                    role = Role.Switch,
                    onValueChange = appState::updateAllowChatScreenshotsInChats,
                ),
            )
            SettingsDetail.Composer -> listOf(
                EnterKeyBehavior.SEND to R.string.enter_sends,
                EnterKeyBehavior.NEWLINE to R.string.enter_new_line,
            ).forEach { (behavior, label) ->
                RadioRow(stringResource(label), null, appState.enterKeyBehavior == behavior) {
                    appState.updateEnterKeyBehavior(behavior)
                }
            }
        }
    }
}

@Composable
private fun RadioRow(title: String, supporting: String?, selected: Boolean, onSelect: () -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = supporting?.let { { Text(it) } },
        leadingContent = { RadioButton(selected = selected, onClick = null) },
        modifier = Modifier.selectable(selected, role = Role.RadioButton, onClick = onSelect),
    )
}

/** A settings page: a top bar with a back arrow (system back does the same) over a scrolling column. */
@Composable
internal fun SettingsScaffold(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    BackHandler(onBack = onBack)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).verticalScroll(rememberScrollState()), content = content)
    }
}

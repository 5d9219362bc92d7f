package dev.ipf.whitenoise.android.ui.navigation

import dev.ipf.whitenoise.android.R

/** The top-level screens of [MainShell]; an open conversation stands above them. */
enum class MainSection { Chats, Settings, Diagnostics }

/** The pages of Settings: switching the active account, the screenshot switch, the enter key. */
enum class SettingsDetail(val titleRes: Int) {
    Accounts(R.string.settings_accounts),
    Privacy(R.string.settings_privacy),
    Composer(R.string.settings_composer),
}

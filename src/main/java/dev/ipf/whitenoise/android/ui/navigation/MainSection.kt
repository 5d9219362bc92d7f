package dev.ipf.whitenoise.android.ui.navigation

/** The top-level screens of [MainShell]; an open conversation stands above them. */
enum class MainSection { Chats, Settings, Diagnostics }

/** The pages of Settings: switching the active account, the screenshot switch, the enter key. */
enum class SettingsDetail { Accounts, Privacy, Composer }

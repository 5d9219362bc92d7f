package dev.ipf.whitenoise.android.core

/** The localized texts that stand in for a message body that cannot be shown as written. */
data class MessageTextCopy(
    val messageDeleted: String,
    val attachment: String,
)

package dev.ipf.whitenoise.android.notifications

/**
 * One step of a tapped notification mapped onto the app's existing sign-in / open paths.
 */
internal sealed interface NotificationNavStep {
    /**
     * Switch to the account named by accountRef, unlike MissingAccount, which reports that the
     * notification's account is absent on this instance.
     */
    data class SwitchAccount(val accountRef: String) : NotificationNavStep
    /**
     * Open this conversation. `focusMessageIdHex` optionally names the message the
     * notification points at.
     */
    data class OpenConversation(
        val groupIdHex: String,
        val focusMessageIdHex: String?,
    ) : NotificationNavStep
    /** The tapped conversation is no longer present. */
    data object MissingConversation : NotificationNavStep
    /** The notification's account is not present on this instance. */
    data object MissingAccount : NotificationNavStep
    /** The chat list has not loaded yet; re-check once it has. */
    data object AwaitChatList : NotificationNavStep
}

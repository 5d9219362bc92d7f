/*
 * Carries a conversation target through intent extras and decides the next navigation step toward
 * it. putInto writes the account, group and optional message id. fromIntent reads them back, and
 * its result is null when the account or group is missing. resolveNotificationNav checks
 * conditions in a fixed order, so each step depends on the ones before it being satisfied.
 */
package dev.ipf.whitenoise.android.notifications

import android.content.Intent

/** The conversation (and message) a notification points at, carried in its intents' extras. */
data class NotificationTarget(
    val accountRef: String,
    val groupIdHex: String,
    val messageIdHex: String?,
) {
    /**
     * Returns the same intent, so calls can be chained. A null message id is stored as null and
     * read back as null.
     */
    fun putInto(intent: Intent): Intent = intent
        .putExtra(EXTRA_ACCOUNT_REF, accountRef)
        .putExtra(EXTRA_GROUP_ID, groupIdHex)
        .putExtra(EXTRA_MESSAGE_ID, messageIdHex)

    companion object {
        // Private keys, so only this class reads or writes these extras.
        private const val EXTRA_ACCOUNT_REF = "dev.ipf.whitenoise.android.notify.account_ref"
        private const val EXTRA_GROUP_ID = "dev.ipf.whitenoise.android.notify.group_id"
        private const val EXTRA_MESSAGE_ID = "dev.ipf.whitenoise.android.notify.message_id"

        // An intent without these extras, such as a normal launch, yields null.
        fun fromIntent(intent: Intent): NotificationTarget? {
            val accountRef = intent.getStringExtra(EXTRA_ACCOUNT_REF) ?: return null
            val groupIdHex = intent.getStringExtra(EXTRA_GROUP_ID) ?: return null
            return NotificationTarget(accountRef, groupIdHex, intent.getStringExtra(EXTRA_MESSAGE_ID))
        }
    }
}

/** The next step toward opening [target], given what the app has loaded so far. */
internal fun resolveNotificationNav(
    target: NotificationTarget,
    availableAccountRefs: Set<String>,
    activeAccountRef: String?,
    chatListReady: Boolean,
    knownGroupIdHexes: Set<String>,
): NotificationNavStep = when {
    // The order matters. Suppose the available accounts are {a, b}, a is active and the target is
    // b. The result is SwitchAccount("b"). With b active, the result is AwaitChatList until the
    // list is ready. After that, it is MissingConversation or OpenConversation.
    target.accountRef !in availableAccountRefs -> NotificationNavStep.MissingAccount
    target.accountRef != activeAccountRef -> NotificationNavStep.SwitchAccount(target.accountRef)
    !chatListReady -> NotificationNavStep.AwaitChatList
    target.groupIdHex !in knownGroupIdHexes -> NotificationNavStep.MissingConversation
    else -> NotificationNavStep.OpenConversation(target.groupIdHex, target.messageIdHex)
}

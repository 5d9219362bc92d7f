/*
 * Handles a notification's inline reply and then reports how it went. onReceive drops the
 * broadcast when the target extras, the channel id or a non-blank reply text is missing. Otherwise
 * it takes a goAsync handle and sends the reply on an IO coroutine. The send's failure, or its
 * absence, is mapped by notificationReplyOutcome to one of three outcomes, which the presenter
 * shows on the same channel. The handle is finished in every case.
 */
package dev.ipf.whitenoise.android.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import dev.ipf.marmotkit.MarmotException
import dev.ipf.whitenoise.android.WhiteNoiseApplication
import dev.ipf.whitenoise.android.state.NotificationReplySendOutcome
import dev.ipf.whitenoise.android.state.sendNotificationReply
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Sends the text typed into a notification's reply action to its chat. */
class NotificationReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without account and group extras, there is no chat to reply to.
        val target = NotificationTarget.fromIntent(intent) ?: return
        // Needed so the outcome is posted back on the reply's channel.
        val channelId = intent.getStringExtra(LocalNotificationPresenter.EXTRA_CHANNEL_ID) ?: return
        val text = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(LocalNotificationPresenter.KEY_REPLY_TEXT)
            ?.toString()
        if (text.isNullOrBlank()) return
        val appState = (context.applicationContext as WhiteNoiseApplication).appState
        // Keeps the broadcast alive after onReceive returns. finish must be called exactly once,
        // as the finally block below does.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // runCatching captures any throwable from the send, so an outcome is shown for
                // every kind of failure.
                val failure = runCatching {
                    sendNotificationReply(appState.marmot, target.accountRef, target.groupIdHex, text)
                }.exceptionOrNull()
                appState.notificationPresenter.showReplyOutcome(target, channelId, notificationReplyOutcome(failure))
            } finally {
                // Runs even if showing the outcome throws, so the broadcast is never left open.
                pending.finish()
            }
        }
    }
}

/** A reply's outcome from its send's failure (null when it was sent). */
internal fun notificationReplyOutcome(failure: Throwable?): NotificationReplySendOutcome = when {
    failure == null -> NotificationReplySendOutcome.SENT
    // Only a MarmotException flagged retryable counts as transient. Any other failure, including a
    // non-Marmot exception, is reported as non-retryable.
    failure is MarmotException && failure.retryable -> NotificationReplySendOutcome.TRANSIENT_FAILURE
    else -> NotificationReplySendOutcome.NON_RETRYABLE_FAILURE
}

/*
 * Decides whether an update from the messaging core should produce a notification, then builds and
 * posts it for the update's account and chat. post checks the chat's notify mode, formats the text
 * on the caller's thread, and leaves the avatar drawing and the posting to a single-threaded
 * scope. Each account and chat pair has one notification slot, made of the tag
 * "accountRef:groupIdHex" and the fixed id 1. A later post replaces the earlier one, cancel clears
 * it, and showReplyOutcome overwrites it with the result of a reply. Replies typed into the
 * notification go to NotificationReplyReceiver under the companion's extra keys.
 */
package dev.ipf.whitenoise.android.notifications

import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.PendingIntentCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.graphics.drawable.IconCompat
import androidx.core.os.bundleOf
import dev.ipf.marmotkit.NotificationTriggerFfi
import dev.ipf.marmotkit.NotificationUpdateFfi
import dev.ipf.whitenoise.android.BuildConfig
import dev.ipf.whitenoise.android.MainActivity
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.ChatNotifyMode
import dev.ipf.whitenoise.android.state.NotificationReplySendOutcome
import dev.ipf.whitenoise.android.state.ShouldPostModeLookup
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.common.avatarHue
import dev.ipf.whitenoise.android.ui.common.initialsOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Set to true on the lock-screen copy and false on the full notification, so the two can be told
 * apart by their extras.
 */
private const val EXTRA_CONTENT_REDACTED = "dev.ipf.whitenoise.android.notify.content_redacted"

/**
 * If drawing the avatar takes longer than this, withTimeoutOrNull yields null and the notification
 * is posted without a sender icon.
 */
private const val AVATAR_NOTIFICATION_FETCH_TIMEOUT_MS = 2_500L

/**
 * Inline with a lambda, so the message string is only built in debug builds.
 */
private inline fun notificationDebug(message: () -> String) {
    if (BuildConfig.DEBUG) {
        Log.i("DMLocalNotify", message())
    }
}

/**
 * The sender's key becomes the Person key, and the icon is set only when a bitmap was produced.
 */
internal fun notificationSenderPerson(
    content: LocalNotificationContent,
    avatarBitmap: Bitmap?,
): Person {
    val builder = Person
        .Builder()
        .setName(content.senderName)
        .setKey(content.senderKey)
    if (avatarBitmap != null) {
        builder.setIcon(IconCompat.createWithBitmap(avatarBitmap))
    }
    return builder.build()
}

/**
 * The id is the same for every notification, so the tag alone separates chats.
 */
private const val NOTIFICATION_ID = 1

/**
 * Width and height of the generated avatar bitmap.
 */
private const val AVATAR_SIZE_PX = 128

/** Posts one notification per update, tagged per account and chat, and the outcome of a reply. */
internal class LocalNotificationPresenter(
    private val context: Context,
    private val appState: WhiteNoiseAppState,
) {
    private val manager = NotificationManagerCompat.from(context)
    /**
     * Called like a function with an account pubkey and a group id, and returns that chat's
     * ChatNotifyMode.
     */
    private val notifyMode = ShouldPostModeLookup(appState.chatMutePreferences)

    // One at a time, so posts and cancels for a chat land in the order they were asked for.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))

    init {
        // Channels only exist from API 26. Re-creating an existing channel id on each start does
        // not reset an importance the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannels(
                NotificationChannelSpec.entries.map { spec ->
                    NotificationChannel(spec.id, context.getString(channelName(spec)), spec.importance.managerImportance)
                },
            )
        }
    }

    fun post(update: NotificationUpdateFfi) {
        val mode = notifyMode(update.accountPubkeyHex, update.groupIdHex)
        // Invites always post, whatever the mode. For example, in a chat set to MENTIONS, a
        // message with isMention false is skipped.
        val posts = update.trigger == NotificationTriggerFfi.GROUP_INVITE || when (mode) {
            ChatNotifyMode.ALL -> true
            ChatNotifyMode.MENTIONS -> update.isMention
            ChatNotifyMode.NONE -> false
        }
        if (!posts) {
            notificationDebug { "skip ${update.trigger} group=${update.groupIdHex} mode=$mode" }
            return
        }
        // A null or blank sender name falls back to the display name that appState holds for the
        // sender's pubkey.
        val senderName = update.senderName?.takeIf { it.isNotBlank() } ?: appState.displayName(update.senderPubkeyHex)
        val content = LocalNotificationFormatter.content(context.resources, update, senderName)
        // Launching on the serial scope keeps this post in order with later cancels for the same
        // chat.
        scope.launch {
            val avatar = withTimeoutOrNull(AVATAR_NOTIFICATION_FETCH_TIMEOUT_MS) { runInterruptible { initialsAvatar(content) } }
            show(update, content, avatar)
        }
    }

    fun cancel(accountRef: String, groupIdHex: String) {
        // Queued on the same scope, so a cancel issued after a post does not run before that post
        // is shown.
        scope.launch { manager.cancel(tag(accountRef, groupIdHex), NOTIFICATION_ID) }
    }

    /** Replaces the chat's notification, quietly, with the outcome of a reply sent from it. */
    fun showReplyOutcome(target: NotificationTarget, channelId: String, outcome: NotificationReplySendOutcome) {
        val text = when (outcome) {
            NotificationReplySendOutcome.SENT -> R.string.notification_reply_sent
            NotificationReplySendOutcome.TRANSIENT_FAILURE -> R.string.notification_reply_retry
            NotificationReplySendOutcome.NON_RETRYABLE_FAILURE -> R.string.notification_reply_failed
        }
        // Silent, so replacing the message notification with the outcome gives no new sound or
        // vibration.
        val notification = builder(target, channelId)
            .setContentText(context.getString(text))
            .setSilent(true)
            .build()
        // The same tag and id as the message notification, so the outcome takes its place.
        manager.notify(tag(target.accountRef, target.groupIdHex), NOTIFICATION_ID, notification)
    }

    private fun show(update: NotificationUpdateFfi, content: LocalNotificationContent, avatar: Bitmap?) {
        val target = NotificationTarget(update.accountRef, update.groupIdHex, update.messageIdHex)
        val spec = NotificationChannelSpec.forUpdate(update)
        // The local user, named by accountRef and keyed by the account pubkey.
        val self = Person.Builder().setName(update.accountRef).setKey(update.accountPubkeyHex).build()
        val style = NotificationCompat.MessagingStyle(self)
            .setConversationTitle(content.title.takeUnless { update.isDm })
            .setGroupConversation(!update.isDm)
            .addMessage(content.text, System.currentTimeMillis(), notificationSenderPerson(content, avatar))
        // The lock screen shows the redacted public version.
        val redacted = builder(target, spec.id)
            .setContentText(context.getString(R.string.new_message))
            .addExtras(bundleOf(EXTRA_CONTENT_REDACTED to true))
            .build()
        val builder = builder(target, spec.id)
            .setContentTitle(content.title)
            .setContentText(content.text)
            .setStyle(style)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(spec.importance.compatPriority)
            .setPublicVersion(redacted)
            .addExtras(bundleOf(EXTRA_CONTENT_REDACTED to false))
        // Only new messages get a reply action; invites do not.
        if (update.trigger == NotificationTriggerFfi.NEW_MESSAGE) builder.addAction(replyAction(target, spec))
        notificationDebug { "post ${update.trigger} channel=${spec.id} group=${update.groupIdHex}" }
        manager.notify(tag(update.accountRef, update.groupIdHex), NOTIFICATION_ID, builder.build())
    }

    private fun builder(target: NotificationTarget, channelId: String): NotificationCompat.Builder {
        // Tapping the notification opens MainActivity with the target's extras, so the app can
        // open that chat.
        val open = target.putInto(Intent(context, MainActivity::class.java))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(PendingIntentCompat.getActivity(context, requestCode(target), open, PendingIntent.FLAG_UPDATE_CURRENT, false))
            .setAutoCancel(true)
    }

    private fun replyAction(target: NotificationTarget, spec: NotificationChannelSpec): NotificationCompat.Action {
        val label = context.getString(R.string.notification_reply)
        val intent = target.putInto(Intent(context, NotificationReplyReceiver::class.java))
            .putExtra(EXTRA_CHANNEL_ID, spec.id)
        // Mutable: the system fills in the RemoteInput's text.
        val pending = PendingIntentCompat.getBroadcast(context, requestCode(target), intent, PendingIntent.FLAG_UPDATE_CURRENT, true)
        return NotificationCompat.Action.Builder(R.drawable.ic_notification, label, pending)
            .addRemoteInput(RemoteInput.Builder(KEY_REPLY_TEXT).setLabel(label).build())
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setShowsUserInterface(false)
            .build()
    }

    /**
     * For example, account "a1" and group "ff00" give the tag "a1:ff00".
     */
    private fun tag(accountRef: String, groupIdHex: String) = "$accountRef:$groupIdHex"

    /**
     * Derived from the tag, so every post for a chat maps to the same PendingIntent slot.
     */
    private fun requestCode(target: NotificationTarget) = tag(target.accountRef, target.groupIdHex).hashCode()

    /**
     * The when covers every entry with no else branch, so a new channel entry fails to compile
     * until it is given a name here.
     */
    private fun channelName(spec: NotificationChannelSpec): Int = when (spec) {
        NotificationChannelSpec.DIRECT_MESSAGES -> R.string.notification_channel_direct_messages
        NotificationChannelSpec.GROUP_MESSAGES -> R.string.notification_channel_group_messages
        NotificationChannelSpec.MENTIONS -> R.string.notification_channel_mentions
        NotificationChannelSpec.REACTIONS -> R.string.notification_channel_reactions
        NotificationChannelSpec.INVITES -> R.string.notification_channel_invites
    }

    /** The sender's initials on a circle whose hue comes from their key; nothing is fetched. */
    private fun initialsAvatar(content: LocalNotificationContent): Bitmap {
        // ARGB_8888 keeps the corners outside the circle transparent.
        val bitmap = Bitmap.createBitmap(AVATAR_SIZE_PX, AVATAR_SIZE_PX, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val center = AVATAR_SIZE_PX / 2f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Saturation 0.5 and value 0.7 are fixed, so only the sender key changes the colour, and a
        // sender always gets the same colour.
        paint.color = Color.HSVToColor(floatArrayOf(avatarHue(content.senderKey), 0.5f, 0.7f))
        canvas.drawCircle(center, center, center, paint)
        val initials = initialsOf(content.senderName)
        paint.color = Color.WHITE
        paint.textSize = AVATAR_SIZE_PX * 0.4f
        paint.textAlign = Paint.Align.CENTER
        // ascent is negative and descent is positive, so subtracting half their sum moves the
        // baseline down until the glyphs are centred vertically on the middle of the bitmap.
        canvas.drawText(initials, center, center - (paint.ascent() + paint.descent()) / 2, paint)
        return bitmap
    }

    companion object {
        /**
         * The RemoteInput result key under which the typed reply text arrives at the receiver.
         */
        const val KEY_REPLY_TEXT = "dev.ipf.whitenoise.android.notify.reply_text"
        /**
         * Carries the id of the channel the replied-to notification used.
         */
        const val EXTRA_CHANNEL_ID = "dev.ipf.whitenoise.android.notify.channel_id"
    }
}

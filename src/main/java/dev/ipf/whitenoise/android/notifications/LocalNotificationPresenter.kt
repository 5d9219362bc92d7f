package dev.ipf.whitenoise.android.notifications

import android.graphics.Bitmap
import android.util.Log
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import dev.ipf.whitenoise.android.BuildConfig

private const val EXTRA_CONTENT_REDACTED = "dev.ipf.whitenoise.android.notify.content_redacted"

private const val AVATAR_NOTIFICATION_FETCH_TIMEOUT_MS = 2_500L

/**
 * The lambda runs only in debug builds, so release builds never build or log the message.
 */
private inline fun notificationDebug(message: () -> String) {
    if (BuildConfig.DEBUG) {
        Log.i("DMLocalNotify", message())
    }
}

internal fun notificationSenderPerson(
    content: LocalNotificationContent,
    avatarBitmap: Bitmap?,
): Person {
    val builder = Person
        .Builder()
        .setName(content.senderName)
        .setKey(content.senderKey)
    // A null bitmap leaves the person without an icon.
    if (avatarBitmap != null) {
        builder.setIcon(IconCompat.createWithBitmap(avatarBitmap))
    }
    return builder.build()
}

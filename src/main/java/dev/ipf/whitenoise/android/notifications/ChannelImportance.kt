package dev.ipf.whitenoise.android.notifications

import android.app.NotificationManager
import androidx.core.app.NotificationCompat

/** A channel's importance, and the priority that stands in for it before channels (API < 26). */
internal enum class ChannelImportance(val managerImportance: Int, val compatPriority: Int) {
    HIGH(NotificationManager.IMPORTANCE_HIGH, NotificationCompat.PRIORITY_HIGH),
}

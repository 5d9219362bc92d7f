package dev.ipf.whitenoise.android.state

/**
 * Outcome of sending a reply from a notification.
 */
enum class NotificationReplySendOutcome {
    SENT,
    NON_RETRYABLE_FAILURE,
    TRANSIENT_FAILURE,
}

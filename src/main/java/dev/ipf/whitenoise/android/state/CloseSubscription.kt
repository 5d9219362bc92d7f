/*
 * Ends a notifications subscription by calling its close method.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.NotificationsSubscription

fun closeSubscription(subscription: NotificationsSubscription) {
    subscription.close()
}

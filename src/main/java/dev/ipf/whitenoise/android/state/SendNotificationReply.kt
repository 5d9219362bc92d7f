/*
 * Suspends while sending a text reply to a group, then returns the resulting send summary.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.SendSummaryFfi

suspend fun sendNotificationReply(
    marmot: Marmot,
    account: String,
    group: String,
    body: String,
): SendSummaryFfi = marmot.sendText(account, group, body)

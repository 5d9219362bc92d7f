/*
 * Fetches one page of timeline messages for an account and group, optionally only those after a
 * given message, and returns just the records.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.TimelineMessageQueryFfi
import dev.ipf.marmotkit.TimelineMessageRecordFfi

fun timelineRecords(
    marmot: Marmot,
    account: String,
    group: String,
    afterMessage: String?,
): List<TimelineMessageRecordFfi> =
    marmot
        .timelineMessages(
            account,
            TimelineMessageQueryFfi(
                group,
                null,
                null,
                null,
                null,
                afterMessage,
                50u,
                null,
            ),
        ).messages

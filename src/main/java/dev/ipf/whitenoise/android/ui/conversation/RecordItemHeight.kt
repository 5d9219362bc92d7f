/*
 * Stores each timeline item's measured pixel height in a snapshot map, keyed by the item's hex
 * message id.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.IntSize

import dev.ipf.whitenoise.android.state.TimelineMessage

internal fun recordItemHeight(
    timelineItemHeightsPx: SnapshotStateMap<String, Int>,
    item: TimelineMessage,
    size: IntSize,
) {
    // Zero or negative heights are skipped, so they never overwrite a stored value.
    if (size.height > 0) {
        val current = timelineItemHeightsPx[item.record.messageIdHex]
        // Writing only when the value changes avoids needless snapshot writes, for example when
        // 120 is measured again.
        if (current != size.height) timelineItemHeightsPx[item.record.messageIdHex] = size.height
    }
}

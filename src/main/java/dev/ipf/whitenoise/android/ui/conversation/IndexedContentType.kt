package dev.ipf.whitenoise.android.ui.conversation

import dev.ipf.whitenoise.android.core.MessageProjector
import dev.ipf.whitenoise.android.state.TimelineMessage

/** Content type for timeline rows: group system events vs. regular messages. */
class IndexedContentType(
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Every item must be a TimelineMessage or the cast throws; rows are reused only within the
     * same type.
     */
    override fun invoke(index: Int): Any =
        if (MessageProjector.isGroupSystem((items[index] as TimelineMessage).record)) "groupSystem" else "message"
}

package dev.ipf.whitenoise.android.ui.conversation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that passes only `true` values on to the collector; `false` values are dropped.
 */
internal class FilteredBooleanFlow(private val upstream: Flow<Boolean>) : Flow<Boolean> {
    /**
     * Every collect subscribes to upstream again, wrapping that collector so false never reaches
     * it.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(FilteredBooleanCollector(collector))
    }
}

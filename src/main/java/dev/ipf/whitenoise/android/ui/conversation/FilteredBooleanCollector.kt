/*
 * Forwards only true values to the wrapped collector; FilteredBooleanFlow wraps each downstream
 * collector with it.
 */
package dev.ipf.whitenoise.android.ui.conversation

import kotlinx.coroutines.flow.FlowCollector

internal class FilteredBooleanCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) collector.emit(value)
    }
}

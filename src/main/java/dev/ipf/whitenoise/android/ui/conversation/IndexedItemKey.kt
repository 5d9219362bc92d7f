package dev.ipf.whitenoise.android.ui.conversation

/**
 * Key lambda for `itemsIndexed`: maps an index to `key(index, items[index])`.
 */
class IndexedItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The index must be within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}

package dev.ipf.whitenoise.android.ui.conversation

import dev.ipf.marmotkit.AppMessageRecordFfi

/** A message picked in selection mode: deleted for everyone when allowed, else hidden for this user. */
data class BatchMessageSelection(
    val record: AppMessageRecordFfi,
    val deleteForEveryone: Boolean,
)

/** How many of the attempted selections a batch delete removed. */
data class BatchDeleteResult(
    val succeeded: Int,
    val attempted: Int,
)

/** Deletes or hides each selection in turn; a `false` from either action counts as a failure. */
suspend fun executeBatchDelete(
    selections: List<BatchMessageSelection>,
    deleteForEveryone: suspend (AppMessageRecordFfi) -> Boolean,
    hideForMe: (String) -> Boolean,
): BatchDeleteResult = BatchDeleteResult(
    succeeded = selections.count { selection ->
        if (selection.deleteForEveryone) {
            deleteForEveryone(selection.record)
        } else {
            hideForMe(selection.record.messageIdHex)
        }
    },
    attempted = selections.size,
)

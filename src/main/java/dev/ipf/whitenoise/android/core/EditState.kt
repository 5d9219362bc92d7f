package dev.ipf.whitenoise.android.core

import dev.ipf.marmotkit.MessageEditFfi

/** The edits of one message: its current text, how many edits, and each edit in order. */
data class EditState(
    val latestText: String,
    val count: Int,
    val history: List<MessageEditFfi>,
)

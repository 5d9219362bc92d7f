package dev.ipf.whitenoise.android.ui.conversation.messages

import dev.ipf.whitenoise.android.core.MentionComposer

typealias MentionCandidate = MentionComposer.Candidate

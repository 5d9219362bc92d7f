package dev.ipf.whitenoise.android.core

/** The composer's `@` mentions: the query being typed, the members it matches, and the inserted `nostr:` link. */
object MentionComposer {
    data class Candidate(val pubkeyHex: String, val displayName: String, val npub: String)

    /** The `@query` ending at [cursor] (without the `@`), or null when none is being typed. */
    fun activeQuery(text: String, cursor: Int): String? {
        val before = text.take(cursor)
        val at = before.lastIndexOf('@')
        if (at < 0 || (at > 0 && !before[at - 1].isWhitespace())) return null
        return before.substring(at + 1).takeIf { query -> query.none { it.isWhitespace() } }
    }

    fun matching(candidates: List<Candidate>, query: String): List<Candidate> =
        candidates.filter { it.displayName.contains(query, ignoreCase = true) }

    /** Replaces the `@query` ending at [cursor] with `nostr:<npub> `; returns the new text and cursor. */
    fun insert(text: String, cursor: Int, candidate: Candidate): Pair<String, Int> {
        val start = text.lastIndexOf('@', cursor - 1)
        val mention = "nostr:${candidate.npub} "
        return text.substring(0, start) + mention + text.substring(cursor) to start + mention.length
    }
}

package dev.ipf.whitenoise.android.core

/** What leaving a group means for the user, from its members and admins. */
enum class LeaveAction {
    SoleAdminMustTransfer,
    SoleMemberDeletesGroup,
    Standard,
    ;

    companion object {
        fun forGroup(selfPubkeyHex: String, members: List<String>, admins: List<String>): LeaveAction = when {
            members.none { it != selfPubkeyHex } -> SoleMemberDeletesGroup
            admins == listOf(selfPubkeyHex) -> SoleAdminMustTransfer
            else -> Standard
        }
    }
}

package unnamed;

import java.util.List;

import kotlin.enums.EnumEntriesKt;

/** Why an owner was cleaned up outside a normal stop; journaled as vpn-lifecycle codes. */
public enum CleanupReason {
    DESTROY_CLEANUP_UNCONFIRMED("destroy-cleanup-unconfirmed"),
    REVOKE_CLEANUP_UNCONFIRMED("revoke-cleanup-unconfirmed");

    public static final List<CleanupReason> entries = EnumEntriesKt.enumEntries(values());

    public final String wireName;

    CleanupReason(String wireName) {
        this.wireName = wireName;
    }
}

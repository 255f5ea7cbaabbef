package unnamed;

import java.util.List;

import kotlin.enums.EnumEntriesKt;

/** Why a start failed before the native core took it; journaled as rust-start reasons. */
public enum StartFailureReason {
    OWNER_SLOT_OCCUPIED("owner-slot-occupied"),
    NETWORK_MONITOR_FAILED("network-monitor-failed"),
    PHYSICAL_NETWORK_UNAVAILABLE("physical-network-unavailable");

    public static final List<StartFailureReason> entries = EnumEntriesKt.enumEntries(values());

    public final String wireName;

    StartFailureReason(String wireName) {
        this.wireName = wireName;
    }
}

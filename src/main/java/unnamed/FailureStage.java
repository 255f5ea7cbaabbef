package unnamed;

import java.util.List;

import kotlin.enums.EnumEntriesKt;

/** The stage at which the VPN failed, sent in status events and journaled as "stage=<wireName>". */
public enum FailureStage {
    CONFIGURATION("configuration"),
    FOREGROUND_SERVICE("foreground_service"),
    CORE_STARTUP("core_startup"),
    LIFECYCLE("lifecycle");

    public static final List<FailureStage> entries = EnumEntriesKt.enumEntries(values());

    public final String wireName;

    FailureStage(String wireName) {
        this.wireName = wireName;
    }
}

package unnamed;

import java.util.AbstractList;
import java.util.regex.Matcher;

/** The groups of a successful match, group 0 first; a group that took no part reads as "" (Kotlin's groupValues). */
public final class SnapshotList extends AbstractList<String> {
    public final Matcher matcher;

    public SnapshotList(Matcher matcher) {
        this.matcher = matcher;
    }

    @Override
    public String get(int index) {
        String group = matcher.group(index);
        return group == null ? "" : group;
    }

    @Override
    public int size() {
        return matcher.groupCount() + 1;
    }
}

package unnamed;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public abstract class ValueJoiner {
    /** Appends each entry as key, key-value separator, value, with the separator between entries. */
    public static void joinEntries(Appendable out, Iterator entries, EntryFormatter formatter) throws IOException {
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            out.append(String.valueOf(entry.getKey())).append(formatter.keyValueSeparator)
                    .append(String.valueOf(entry.getValue()));
            if (entries.hasNext()) {
                out.append(formatter.separator);
            }
        }
    }
}

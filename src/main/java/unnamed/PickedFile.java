package unnamed;

import java.io.Serializable;
import java.util.HashMap;

/** One picked file: its copy in the cache, name, size, bytes when asked for, and source uri. */
public final class PickedFile implements Serializable {
    public final String path;
    public final String name;
    public final long size;
    public final byte[] bytes;
    public final String identifier;

    public PickedFile(String path, String name, long size, byte[] bytes, String identifier) {
        this.path = path;
        this.name = name;
        this.size = size;
        this.bytes = bytes;
        this.identifier = identifier;
    }

    public final HashMap toMap() {
        HashMap map = new HashMap();
        map.put("path", path);
        map.put("name", name);
        map.put("size", size);
        map.put("bytes", bytes);
        map.put("identifier", identifier);
        return map;
    }
}

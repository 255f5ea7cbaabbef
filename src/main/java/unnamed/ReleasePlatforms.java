package unnamed;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The Android platforms of releases.json and the primary ABI each one needs (null: any device). */
public final class ReleasePlatforms {
    public static final Map<String, String> abiByPlatform;

    static {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("android", null);
        map.put("android-arm64-v8a", "arm64-v8a");
        map.put("android-armeabi-v7a", "armeabi-v7a");
        map.put("android-x86_64", "x86_64");
        abiByPlatform = Collections.unmodifiableMap(map);
    }

    private ReleasePlatforms() {
    }
}

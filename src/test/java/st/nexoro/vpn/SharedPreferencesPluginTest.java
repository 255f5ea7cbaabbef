/*
 * Drives the shared_preferences plugin's legacy and async APIs over their pigeon channels on a
 * started Host and reads the values back. The pigeon helper encodes the arguments with the
 * plugin's list codec, sends them through Host's private raw send by reflection, and settles until
 * a reply arrives. The legacy API is checked on prefixed keys and on the filtering done by getAll;
 * the async API is checked once per storage backend.
 */
package st.nexoro.vpn;

import static org.junit.Assert.assertEquals;

import io.flutter.plugins.sharedpreferences.SharedPreferencesPigeonOptions;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.ListMessageCodec;

/** shared_preferences' two APIs over their pigeon channels, as the engine start registers them. */
@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesPluginTest {
    /**
     * Channel name prefixes; the method name, plus a storage suffix for the async API, completes
     * each channel.
     */
    private static final String API = "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.";
    private static final String ASYNC = "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesAsyncApi.";

    /**
     * A pigeon message in the plugin's own codec (its options type is not in Host.message's standard codec), sent
     * through Host's raw path; the plugin answers from its work queue, so settle until it answers. Returns the
     * reply's list: [value] or [code, message, details].
     */
    private static List<?> pigeon(Host host, String channel, Object... args) throws Exception {
        // The raw send is private, so it is reached by reflection; the arguments go as one encoded
        // list.
        Method send = Host.class.getDeclaredMethod("send", String.class, byte[].class, boolean.class);
        send.setAccessible(true);
        Host.Reply r = (Host.Reply) send.invoke(host, channel, ListMessageCodec.instance.encodeMessage(Arrays.asList(args)), true);
        // At most 50 settles; a reply that is still unanswered after that returns its current
        // value, which may be null.
        for (int i = 0; i < 50 && !r.answered; i++) host.settle();
        return (List<?>) r.value;
    }

    @Test
    public void valuesSetAndReadBackThroughBothApis() throws Exception {
        Host host = new Host();
        host.print = false;
        host.start();
        pigeon(host, API + "setString", "flutter.name", "nexoro");
        pigeon(host, API + "setInt", "flutter.count", 3L);
        pigeon(host, API + "setBool", "flutter.on", true);
        pigeon(host, API + "setDouble", "flutter.ratio", 0.5);
        pigeon(host, API + "setDeprecatedStringList", "flutter.list", Arrays.asList("a", "b"));
        // This key lies outside the flutter. prefix, so getAll must leave it out.
        pigeon(host, API + "setString", "other.name", "x");
        Map<String, Object> expected = new HashMap<>();
        expected.put("flutter.name", "nexoro");
        expected.put("flutter.count", 3L);
        expected.put("flutter.on", true);
        expected.put("flutter.ratio", 0.5);
        expected.put("flutter.list", Arrays.asList("a", "b"));
        // A null allow list returns every key under the prefix; the count comes back as the Long 3
        // it was stored as.
        assertEquals(expected, pigeon(host, API + "getAll", "flutter.", null).get(0));
        // The allow list filters the keys under the prefix.
        assertEquals(Map.of("flutter.on", true), pigeon(host, API + "getAll", "flutter.", List.of("flutter.on", "other.name")).get(0));

        // true selects the .data_store channels and false the .shared_preferences ones, with the
        // same keys written to each.
        for (boolean store : new boolean[]{true, false}) {
            String suffix = store ? ".data_store" : ".shared_preferences";
            SharedPreferencesPigeonOptions options = new SharedPreferencesPigeonOptions(null, store);
            pigeon(host, ASYNC + "setString" + suffix, "name", "nexoro", options);
            pigeon(host, ASYNC + "setInt" + suffix, "count", 4L, options);
            pigeon(host, ASYNC + "setDouble" + suffix, "ratio", 1.5, options);
            pigeon(host, ASYNC + "setDeprecatedStringList" + suffix, "list", Arrays.asList("a", "b"), options);
            // Each reply is a one-element list holding the value.
            assertEquals(suffix, List.of("nexoro"), pigeon(host, ASYNC + "getString" + suffix, "name", options));
            assertEquals(suffix, List.of(4L), pigeon(host, ASYNC + "getInt" + suffix, "count", options));
            assertEquals(suffix, List.of(1.5), pigeon(host, ASYNC + "getDouble" + suffix, "ratio", options));
            // A list stored with setDeprecatedStringList is read back through
            // getPlatformEncodedStringList as the same two strings.
            assertEquals(suffix, List.of(Arrays.asList("a", "b")),
                    pigeon(host, ASYNC + "getPlatformEncodedStringList" + suffix, "list", options));
        }
    }
}

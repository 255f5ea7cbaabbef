/*
 * Checks that DiagnosticsSupport.parseCallArguments accepts the catalog-call map only when every
 * entry is present and acceptable, returning null otherwise. It also checks that wipeSecrets
 * zeroes byte arrays that the parsed arguments share with the map. Each refusal starts from a
 * fresh catalogCall map with one entry changed.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsSupportTest {
    /**
     * The accepted baseline: baseId 6, a timeout of 35000 as a Long, and a byte array for each
     * secret or text field.
     */
    private static Map<String, Object> catalogCall() {
        Map<String, Object> map = new HashMap<>();
        map.put("baseId", 6);
        map.put("timeoutMillis", 35000L);
        map.put("token", new byte[]{1, 2});
        map.put("deviceId", new byte[]{3});
        map.put("userAgent", new byte[]{4});
        map.put("transportContract", new byte[]{5});
        map.put("userCountry", new byte[]{6});
        map.put("russianUi", true);
        return map;
    }

    @Test
    public void catalogCallArgumentsAreTakenOnlyWhole() {
        Map<String, Object> map = catalogCall();
        CatalogCallArguments arguments = DiagnosticsSupport.parseCallArguments(map);
        assertNotNull(arguments);
        assertEquals(6, arguments.baseId);
        assertEquals(35000L, arguments.timeoutMillis);
        // The secrets are shared with the call's map, so wiping it wipes the arguments too.
        DiagnosticsSupport.wipeSecrets(map);
        assertArrayEquals(new byte[]{0, 0}, arguments.token);

        // Refused variants, each on its own: baseId 7; 35001 passed as an Integer; 5.0 passed as a
        // Double; and the russianUi entry missing.
        map = catalogCall();
        map.put("baseId", 7);
        assertNull(DiagnosticsSupport.parseCallArguments(map));
        map = catalogCall();
        map.put("timeoutMillis", 35001);
        assertNull(DiagnosticsSupport.parseCallArguments(map));
        map = catalogCall();
        map.put("timeoutMillis", 5.0);
        assertNull(DiagnosticsSupport.parseCallArguments(map));
        map = catalogCall();
        map.remove("russianUi");
        assertNull(DiagnosticsSupport.parseCallArguments(map));
    }
}

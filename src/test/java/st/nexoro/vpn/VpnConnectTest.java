/*
 * Tests the tunnel's start and stop over "nexoro/vpn", and the pure rules underneath them: config
 * admission and the decoding of the core's result and status words. The "listen" call subscribes
 * the host to status events. statuses reads those events back from host.received, which is cleared
 * each round so that a round sees only its own events. ShadowVpnService.setPrepareResult(null)
 * means VPN consent is already given; setting an Intent instead makes the start wait for a consent
 * activity's result.
 */
package st.nexoro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Tunnel.class, Device.Protect.class, Device.Dup.class})
public class VpnConnectTest {
    // Shared with the other tunnel tests: an empty policy and the route tag "main" around the
    // given config.
    static Map<String, Object> startArgs(byte[] config) {
        Map<String, Object> args = new HashMap<>();
        args.put("nativeCoreConfig", config);
        args.put("nativeCorePolicy", new byte[0]);
        args.put("nativeCoreRouteTag", "main");
        return args;
    }

    // The run-config header "NXRTRUN\0" followed by version byte 3 and no body; a version byte of
    // 6 is refused below as unsupported_config.
    static final byte[] CONFIG = {'N', 'X', 'R', 'T', 'R', 'U', 'N', 0, 3};

    // Collects, in arrival order, the status word of every event whose payload is a map of type
    // "status".
    static java.util.List<Object> statuses(Host host) {
        java.util.List<Object> out = new java.util.ArrayList<>();
        for (Object[] event : host.received) {
            if (event[2] instanceof Map && "status".equals(((Map<?, ?>) event[2]).get("type"))) {
                out.add(((Map<?, ?>) event[2]).get("status"));
            }
        }
        return out;
    }

    // Start with a config ticket reaches connected through the native core; stop reaches disconnected, and
    // the service's notification goes with it.
    // The notification permission is asked on the first start only.
    @Test
    public void connectsAndDisconnects() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        Host host = new Host();
        host.print = false;
        MainActivity activity = host.start();
        host.call("nexoro/vpn/events", "listen", null);
        ShadowActivity.PermissionsRequest asked = null;
        // Two rounds check that the permission request happens only on the first start; the
        // assertSame after the loop proves the second round asked nothing new.
        for (int round = 0; round < 2; round++) {
            host.received.clear();
            Host.Reply start = host.call("nexoro/vpn", "start", startArgs(CONFIG));
            if (round == 0) {
                asked = shadowOf(activity).getLastRequestedPermission();
                assertEquals("android.permission.POST_NOTIFICATIONS", asked.requestedPermissions[0]);
                // -1 is PackageManager.PERMISSION_DENIED; the tunnel still has to connect with
                // notifications refused.
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
            }
            // The network comes up before settle, so the pending start can be answered as
            // connected.
            Device.networkUp();
            host.settle();
            assertTrue(start.answered);
            assertEquals(null, start.code);
            assertEquals("connected", ((Map<?, ?>) host.call("nexoro/vpn", "status", null).value).get("status"));
            assertTrue(host.call("nexoro/vpn", "stop", null).answered);
            // The stopped service is then destroyed, and its cleanup publishes the end once more.
            // A "connecting" that the main thread handles after "connected" is stored is dropped as stale.
            java.util.List<Object> statuses = statuses(host);
            // List.remove(Object) drops only the first "connecting", so a second stale one would
            // still fail the subList check.
            statuses.remove("connecting");
            assertEquals(java.util.Arrays.asList("connected", "stopping", "disconnected"), statuses.subList(0, 3));
            assertEquals("disconnected", statuses.get(statuses.size() - 1));
            assertTrue(ServiceRestoreTest.notifications().isEmpty());
        }
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    // The start's refusals: a config the core can't run, VPN consent refused; and a stop while stopped.
    @Test
    public void refusedStarts() throws Exception {
        Host host = new Host();
        host.print = false;
        MainActivity activity = host.start();
        // The version-6 config is refused before any consent is asked, with the reason given in
        // the details map.
        Host.Reply bad = host.call("nexoro/vpn", "start", startArgs(new byte[]{'N', 'X', 'R', 'T', 'R', 'U', 'N', 0, 6}));
        assertEquals("VPN_CONFIG_REJECTED", bad.code);
        assertEquals("unsupported_config", ((Map<?, ?>) bad.details).get("reason"));
        // A non-null prepare Intent forces a consent activity, which the test then cancels.
        ShadowVpnService.setPrepareResult(new android.content.Intent("android.net.vpn.PREPARE"));
        Host.Reply refused = host.call("nexoro/vpn", "start", startArgs(CONFIG));
        android.content.Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, android.app.Activity.RESULT_CANCELED, null);
        host.settle();
        assertEquals("VPN_PERMISSION_DENIED", refused.code);
        // A stop while already stopped still answers, carries no error code, and leaves the status
        // at disconnected.
        Host.Reply stop = host.call("nexoro/vpn", "stop", null);
        assertTrue(stop.answered);
        assertEquals(null, stop.code);
        assertEquals("disconnected", ((Map<?, ?>) host.call("nexoro/vpn", "status", null).value).get("status"));
    }

    // The rules under the start and the core's answers: config admission, result words (a detail only with a
    // failure code) and diagnostic words (candidate + 1 in the upper half).
    @Test
    public void configAndWireRules() {
        // Admission limits: an empty config, and a size limit where 337940 bytes pass and 337941
        // fail.
        assertEquals("empty_config", unnamed.ConfigValidator.error("main", new byte[0]));
        assertNull(unnamed.ConfigValidator.error("main", java.util.Arrays.copyOf(CONFIG, 337940)));
        assertEquals("config_too_large", unnamed.ConfigValidator.error("main", java.util.Arrays.copyOf(CONFIG, 337941)));
        assertEquals("unsupported_config", unnamed.ConfigValidator.error("main", new byte[]{'N', 'X', 'R', 'T', 'R', 'U', 'N', 0, 6}));
        // A route tag of 129 characters is refused as invalid_route.
        assertEquals("invalid_route", unnamed.ConfigValidator.error(new String(new char[129]).replace('\0', 'r'), CONFIG));
        assertEquals("invalid_argument_type", unnamed.ServiceSupport.policyError(null));
        // Result words: 7 decodes to STOPPED, and an unknown 9999 falls back to RUNTIME_FAILED.
        assertEquals(unnamed.ErrorCode.STOPPED, unnamed.ErrorCodes.decodeErrorCode(7));
        assertEquals(unnamed.ErrorCode.RUNTIME_FAILED, unnamed.ErrorCodes.decodeErrorCode(9999));
        // 1<<16|3 (65539) carries the sub-code 1 in its upper half, decoding to
        // CONFIGURATION_FAILED with the CONFIG_ADMISSION detail.
        assertEquals(unnamed.ErrorCode.CONFIGURATION_FAILED, unnamed.ErrorCodes.decodeErrorCode(1 << 16 | 3));
        assertEquals(unnamed.ErrorDetail.CONFIG_ADMISSION, unnamed.ErrorCodes.fromSubCode(1 << 16 | 3));
        // An upper half that does not pair with the code makes the whole word RUNTIME_FAILED, as
        // both 6<<16|7 (393223) and 9<<16|3 (589827) show.
        assertEquals(unnamed.ErrorCode.RUNTIME_FAILED, unnamed.ErrorCodes.decodeErrorCode(6 << 16 | 7));
        assertEquals(unnamed.ErrorCode.RUNTIME_FAILED, unnamed.ErrorCodes.decodeErrorCode(9 << 16 | 3));
        // 3<<16|5 (196613): the low half 5 gives ROUTE_CANDIDATE_TIMEOUT, and the upper half 3 is
        // the candidate plus one, so the candidate is 2.
        unnamed.AndroidNativeCoreDiagnosticEvent event = unnamed.ErrorCodes.decodeStatus(3 << 16 | 5);
        assertEquals(unnamed.DiagnosticStatus.ROUTE_CANDIDATE_TIMEOUT, event.diagnostic);
        assertEquals(Integer.valueOf(2), event.candidate);
        // An upper half of 0 means no candidate, so it reads as null; an unknown 999 decodes to
        // UNAVAILABLE.
        assertNull(unnamed.ErrorCodes.decodeStatus(5).candidate);
        assertEquals(unnamed.DiagnosticStatus.UNAVAILABLE, unnamed.ErrorCodes.decodeStatus(999).diagnostic);
    }
}

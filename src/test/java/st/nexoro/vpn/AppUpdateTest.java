package st.nexoro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void capabilitiesAreAnswered() throws Exception {
        Host host = new Host();
        host.print = false;
        host.start();
        Host.Reply r = host.call("nexoro/app_update", "capabilities", null);
        Map<?, ?> caps = (Map<?, ?>) r.value;
        assertEquals(r.toString(), "direct", caps.get("distribution"));
        assertEquals(1L, ((Number) caps.get("versionCode")).longValue());
        assertEquals(false, caps.get("canRequestInstalls"));
        assertTrue(caps.containsKey("supportedAbis") && caps.containsKey("meteredNetwork"));
    }

    @Test
    public void installIsRefusedWithoutPermissionAndForAWrongHashOrMissingFile() throws Exception {
        Host host = new Host();
        host.print = false;
        host.start();
        File apk = tmp.newFile("update.apk");
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        String wrongHash = "0".repeat(64);
        Map<String, Object> args = Map.of("path", apk.getPath(), "sha256", wrongHash, "versionCode", 2);
        assertEquals("UPDATE_PERMISSION_REQUIRED", host.call("nexoro/app_update", "install", args).code);

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Host.Reply r = host.call("nexoro/app_update", "install", args);
        assertEquals(r.toString(), "UPDATE_ARTIFACT_INVALID", r.code);
        assertEquals("sha256", r.message);
        r = host.call("nexoro/app_update", "install", Map.of("path", apk.getPath() + ".gone", "sha256", wrongHash, "versionCode", 2));
        assertEquals("missing", r.message);
        assertEquals("arguments", host.call("nexoro/app_update", "install", Map.of("path", apk.getPath(), "sha256", "ABC", "versionCode", 2)).message);
    }
}

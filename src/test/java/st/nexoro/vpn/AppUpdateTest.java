/*
 * Robolectric tests of the app-update method channel, driven through the Host harness with
 * printing off. They cover the capabilities answer, each refusal of install (no permission, wrong
 * hash, missing file, bad arguments, package, version and signer checks, a second install while
 * one runs) and the path where a matching signed APK is committed to a PackageInstaller session.
 * Each test starts its own Host, and the @Before turns the install permission back off so test
 * order does not matter.
 */
package st.nexoro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void installsAreOff() { // the device's default, which Robolectric keeps from one test to the next
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
    }

    @Test
    public void capabilitiesAreAnswered() throws Exception {
        Host host = new Host();
        host.print = false;
        host.start();
        Host.Reply r = host.call("nexoro/app_update", "capabilities", null);
        Map<?, ?> caps = (Map<?, ?>) r.value;
        assertEquals(r.toString(), "direct", caps.get("distribution"));
        // The installed test app's version code is 1, so later update APKs must use 2 to count as
        // newer.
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
        // Only a ZIP header signature, not a real APK; these calls are refused before the contents
        // would be parsed.
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        // Sixty-four zeros match the digest pattern but not the file's digest, so argument checks
        // pass and the hash comparison fails.
        String wrongHash = "0".repeat(64);
        Map<String, Object> args = Map.of("path", apk.getPath(), "sha256", wrongHash, "versionCode", 2);
        // The permission check comes first: even with a wrong hash, the call is refused for
        // permission.
        assertEquals("UPDATE_PERMISSION_REQUIRED", host.call("nexoro/app_update", "install", args).code);

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Host.Reply r = host.call("nexoro/app_update", "install", args);
        assertEquals(r.toString(), "UPDATE_ARTIFACT_INVALID", r.code);
        assertEquals("sha256", r.message);
        r = host.call("nexoro/app_update", "install", Map.of("path", apk.getPath() + ".gone", "sha256", wrongHash, "versionCode", 2));
        assertEquals("missing", r.message);
        // "ABC" is not 64 lowercase hex digits, so the request is refused as bad arguments before
        // the file is looked at.
        assertEquals("arguments", host.call("nexoro/app_update", "install", Map.of("path", apk.getPath(), "sha256", "ABC", "versionCode", 2)).message);
    }

    @Test
    public void aMatchingApkIsStagedCommittedAndTheStatusAnswersTheCall() throws Exception {
        Host host = new Host();
        host.print = false;
        host.start();
        Host.Reply allowed = host.call("nexoro/app_update", "openInstallPermission", null);
        // The call stays open until the settings screen returns.
        assertFalse(allowed.answered);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true); // the user allows it and goes back
        // The settings screen reports RESULT_CANCELED, yet the asserted answer is true, so the
        // reply follows the rechecked permission rather than the result code.
        shadowOf(host.main().get()).receiveResult(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                Uri.parse("package:" + app.getPackageName())), Activity.RESULT_CANCELED, null);
        host.settle();
        assertEquals(true, allowed.value);

        // Signing the installed app with the same key as the update lets the signer check pass.
        KeyStore.PrivateKeyEntry key = UpdateApk.key(tmp.getRoot(), "app");
        UpdateApk.signInstalledApp(key);
        File apk = UpdateApk.make(tmp.getRoot(), app.getPackageName(), 2, key);
        Host.Reply r = host.call("nexoro/app_update", "install", Map.of("path", apk.getPath(), "sha256", UpdateApk.sha256(apk), "versionCode", 2));
        // Install replies only after the session's status arrives, so the test waits for the
        // answer.
        host.await(() -> r.answered);
        assertEquals(r.toString(), "installed", r.value);
        PackageInstaller.SessionInfo session = app.getPackageManager().getPackageInstaller().getAllSessions().get(0);
        assertEquals(app.getPackageName(), session.getAppPackageName());
    }

    @Test
    public void installChecksTheApkAndRefusesASecondWhileOneRuns() throws Exception {
        Host host = new Host();
        host.print = false;
        host.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        KeyStore.PrivateKeyEntry key = UpdateApk.key(tmp.getRoot(), "app");
        UpdateApk.signInstalledApp(key);
        // Each row is package, version code, key alias and expected refusal; version 1 equals the
        // installed version, and the alias "other" makes a different key.
        String[][] cases = {{"st.nexoro.vpn", "1", "app", "not_newer"}, {"st.nexoro.other", "2", "app", "package_mismatch"},
                {"st.nexoro.vpn", "2", "other", "signer_mismatch"}};
        for (String[] c : cases) {
            File apk = UpdateApk.make(tmp.getRoot(), c[0], Long.parseLong(c[1]), UpdateApk.key(tmp.getRoot(), c[2]));
            Host.Reply r = host.call("nexoro/app_update", "install", Map.of("path", apk.getPath(), "sha256", UpdateApk.sha256(apk), "versionCode", Long.parseLong(c[1])));
            host.await(() -> r.answered);
            assertEquals(r.toString(), "UPDATE_ARTIFACT_INVALID", r.code);
            assertEquals(c[3], r.message);
        }

        // A status that waits for the user keeps the first install running, so a second one
        // arrives while it is busy.
        Device.Install.status = PackageInstaller.STATUS_PENDING_USER_ACTION; // the system asks the user to confirm
        File apk = UpdateApk.make(tmp.getRoot(), app.getPackageName(), 2, key);
        Map<String, Object> args = Map.of("path", apk.getPath(), "sha256", UpdateApk.sha256(apk), "versionCode", 2);
        Host.Reply first = host.call("nexoro/app_update", "install", args);
        // Waiting for one commit ensures the first install is in flight before the second call.
        host.await(() -> Device.Install.commits == 1);
        assertFalse(first.answered);
        assertEquals("UPDATE_BUSY", host.call("nexoro/app_update", "install", args).code);
    }
}

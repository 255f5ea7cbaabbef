/*
 * Drives url_launcher's Android pigeon API through the app's Host, with messages encoded in the
 * plugin's own codec. Activity lifecycle callbacks record each WebViewActivity as it is created.
 * openUrlInApp must create exactly one such activity carrying the URL, and closeWebView must then
 * leave that same activity finishing; the recorded list ties the two calls together.
 */
package st.nexoro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import io.flutter.plugins.urllauncher.WebViewActivity;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.ExtendedValueCodec;
import unnamed.ExtendedValueTriple;

/** url_launcher's web view opened over its pigeon channel and closed by closeWebView. */
@RunWith(RobolectricTestRunner.class)
public class UrlLauncherWebViewTest {
    /**
     * Each channel name is this prefix plus the method, as in
     * "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.openUrlInApp".
     */
    private static final String API = "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.";

    /** A pigeon message in the plugin's codec (its web view options are not in Host.message's), via Host's raw path. */
    private static List<?> pigeon(Host host, String method, Object... args) throws Exception {
        // send is private, so it is looked up by reflection; its parameter types must match
        // exactly or getDeclaredMethod throws NoSuchMethodException.
        Method send = Host.class.getDeclaredMethod("send", String.class, byte[].class, boolean.class);
        send.setAccessible(true);
        java.io.ByteArrayOutputStream stream = new java.io.ByteArrayOutputStream();
        // The arguments are written as a single list, since pigeon carries a call's parameters as
        // one list.
        new ExtendedValueCodec((byte) 1).writeValue(stream, Arrays.asList(args));
        return (List<?>) ((Host.Reply) send.invoke(host, API + method, stream.toByteArray(), true)).value;
    }

    @Test
    public void webViewOpensAndCloses() throws Exception {
        // The callbacks are registered before host.start, so every web view activity opened
        // afterwards is recorded.
        List<Activity> created = new ArrayList<>();
        ((Application) RuntimeEnvironment.getApplication()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { if (a instanceof WebViewActivity) created.add(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        Host host = new Host();
        host.print = false;
        host.start();
        // The reply wraps the method's result in a one-element list, so a successful open reads as
        // [true].
        assertEquals(List.of(true), pigeon(host, "openUrlInApp", "https://example.org/", false,
                new ExtendedValueTriple(true, false, Map.of())));
        assertEquals(1, created.size());
        assertEquals("https://example.org/", created.get(0).getIntent().getStringExtra("url"));
        // Only the effect is checked here, so the reply is ignored.
        pigeon(host, "closeWebView");
        assertTrue(created.get(0).isFinishing());
    }
}

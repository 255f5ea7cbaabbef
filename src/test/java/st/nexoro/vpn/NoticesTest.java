/*
 * Checks in-app notices and update announcements end to end against a local NoticeBackend that
 * serves a JSON file and records reported events. setUp writes an empty notice list, points the
 * static ApiClient endpoints at the backend, starts Host and moves it out of the foreground. Each
 * test then rewrites the file with serve between phases, triggers a poll through the device
 * channel's syncNotices call or the AppNoticeJob, and inspects the notifications posted per
 * channel together with the backend's event list. Notifications are cancelled between phases so
 * that each phase's posts can be told apart.
 */
package st.nexoro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.NoticeBackend;

@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
    /**
     * One android entry marked available and signed; the first test expects it to be announced
     * exactly once across two polls.
     */
    private static final String RELEASES = "{\"schemaVersion\":1,\"channel\":\"stable\",\"platforms\":"
            + "{\"android\":{\"build\":7,\"available\":true,\"signed\":true}}}";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File data;
    private NoticeBackend backend;
    private Host host;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // The backend reads this file, so serve can change what is served mid-test without
        // restarting the backend.
        data = tmp.newFile("backend.json");
        serve("[]", RELEASES);
        backend = new NoticeBackend(data, null, 0);
        // The endpoint list is static and outlives this test instance, so tearDown empties it
        // again after closing the backend.
        unnamed.ApiClient.endpoints = List.of(backend.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        // Granted before Host starts, so notification posting is already allowed when the first
        // poll runs.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        host = new Host();
        host.print = false;
        host.start();
        host.foreground(false); // the update check runs only while the app is out of the foreground
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    @After
    public void tearDown() {
        backend.close();
        unnamed.ApiClient.endpoints = List.of();
    }

    /**
     * Joins raw JSON fragments without escaping, so callers must pass valid JSON text; serve("[]",
     * RELEASES) serves no notices, and releases may be any JSON value, even a string.
     */
    private void serve(String notices, String releases) throws Exception {
        Files.write(data.toPath(), ("{\"notices\":" + notices + ",\"releases\":" + releases + "}")
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A null url leaves the url key out entirely; the title is "Title " plus the id, which is what
     * the tests compare against EXTRA_TITLE.
     */
    private static String notice(String id, String url) {
        return "{\"id\":\"" + id + "\",\"title\":\"Title " + id + "\",\"body\":\"Body\"" + (url == null ? "" : ",\"url\":\"" + url + "\"") + "}";
    }

    /** Runs the notice job as the system would. */
    private void runJob() throws Exception {
        // Fetches the job instance Host holds, starts it with null parameters, and settles so that
        // its background fetch and posts finish before any assertion.
        AppNoticeJob job = (AppNoticeJob) host.service(AppNoticeJob.class).get();
        job.onStartJob(null);
        host.settle();
    }

    /**
     * Returns the first notification on the channel, or null, which the tests read as nothing
     * posted.
     */
    private Notification posted(String channel) {
        for (Notification n : notifications.getAllNotifications()) {
            if (channel.equals(n.getChannelId())) return n;
        }
        return null;
    }

    /**
     * Polls at most 200 times with 50 ms sleeps, about 10 seconds, and never fails by itself; a
     * timeout shows up in the assertions that follow.
     */
    private void awaitEvents(int count) throws Exception {
        for (int i = 0; i < 200 && backend.events().size() < count; i++) Thread.sleep(50);
        host.settle();
    }

    @Test
    public void syncedNoticeIsShownAndItsTapReportedAndANewerReleaseAnnouncedOnce() throws Exception {
        serve("[" + notice("welcome-2025", "https://example.org/news") + "]", RELEASES);
        // The sync carries the locale and tier as well as the strings used for the news channel
        // and the update notification; awaitEvents(1) then waits for the first event the backend
        // records.
        host.call("nexoro/device", "syncNotices", Map.of("language", "en", "country", "us", "tier", "free",
                "channelName", "News", "updateTitle", "Update ready", "updateBody", "A new build"));
        awaitEvents(1);
        Notification shown = posted("nexoro_news");
        assertNotNull("notice shown on nexoro_news", shown);
        assertEquals("Title welcome-2025", shown.extras.getString(Notification.EXTRA_TITLE));
        // Replays the notice's saved content intent into an activity, as a tap would, which should
        // lead to a second event of kind opened.
        host.deliverActivity(shadowOf(shown.contentIntent).getSavedIntent());
        awaitEvents(2);
        JSONObject opened = backend.events().get(1);
        assertEquals("welcome-2025", opened.getString("id"));
        assertEquals("opened", opened.getString("kind"));
        // Both events must carry the same install value.
        assertEquals(backend.events().get(0).getString("install"), opened.getString("install"));
        Notification update = posted("nexoro_updates");
        assertNotNull("newer release announced", update);
        assertEquals("st.nexoro.vpn.action.UPDATE", shadowOf(update.contentIntent).getSavedIntent().getAction());

        // Clears the first phase's notifications so that posted() only sees what the job posts
        // next.
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancelAll();
        // The already shown id is served again next to a new one; only the new notice should be
        // posted, and the unchanged release must not be announced a second time.
        serve("[" + notice("welcome-2025", null) + "," + notice("second-2025", null) + "]", RELEASES);
        runJob();
        awaitEvents(3);
        assertEquals("Title second-2025", posted("nexoro_news").extras.getString(Notification.EXTRA_TITLE));
        assertNull("the same release is not announced again", posted("nexoro_updates"));
    }

    @Test
    public void pollRulesDropForeignLinksSkipSeenNoticesAndIgnoreMalformedReleases() throws Exception {
        // The link is plain http, and the releases value is a JSON string rather than an object.
        serve("[" + notice("plain-link-1", "http://example.org/x") + "]", "\"{not json\"");
        host.call("nexoro/device", "syncNotices", Map.of("language", "en", "updateTitle", "U", "updateBody", "B"));
        awaitEvents(1);
        Intent tap = shadowOf(posted("nexoro_news").contentIntent).getSavedIntent();
        // The notice is still shown, but its tap intent carries no URL extra.
        assertNull("a link neither https nor nexoro://premium is dropped", tap.getStringExtra("st.nexoro.vpn.extra.NOTICE_URL"));
        assertNull("a malformed releases file announces nothing", posted("nexoro_updates"));

        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancelAll();
        // The same notice is served again; because it was seen already, nothing is posted and the
        // event count stays at 1.
        runJob();
        assertTrue("a seen notice is not shown twice", notifications.getAllNotifications().isEmpty());
        assertEquals(1, backend.events().size());
    }
}

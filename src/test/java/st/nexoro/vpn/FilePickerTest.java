/*
 * Tests the file picker channel's pick and save calls, whose replies stay pending until the
 * activity started for result returns. finish() takes that started activity from MainActivity's
 * shadow, checks its request code, returns a result whose data is a file URI for the given
 * document, and settles until the reply is answered. Documents are made in the public Documents
 * directory. Picks are checked for the file returned, a type outside the allowed extensions, and a
 * cancel; saves for the path returned and the bytes written.
 */
package st.nexoro.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The file picker's pick and save over its channel, answered when the system's picker returns. */
@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {
    private static final String CHANNEL = "miguelruivo.flutter.plugins.filepicker";

    /** The activity the app started for result (checked to be requestCode) returns, with the document when given. */
    private static Host.Reply finish(Host host, Host.Reply pending, int requestCode, int resultCode, File document) throws Exception {
        ShadowActivity main = shadowOf(host.main().get());
        // Takes the oldest activity started for result, so each call must be finished before the
        // next one is made.
        ShadowActivity.IntentForResult started = main.getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // No document means no result data, as with a cancelled picker.
        main.receiveResult(started.intent, resultCode, document == null ? null : new Intent().setData(Uri.fromFile(document)));
        // call already settled once before any result existed, so up to 50 more settles let the
        // answer arrive.
        for (int i = 0; i < 50 && !pending.answered; i++) host.settle();
        return pending;
    }

    private static File document(String name) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        dir.mkdirs();
        return new File(dir, name);
    }

    @Test
    public void pickedFileReturnedToCallerUnlessFilteredOrCancelled() throws Exception {
        Host host = new Host();
        host.print = false;
        host.start();
        File notes = document("notes.txt");
        Files.write(notes.toPath(), "hello".getBytes("UTF-8"));
        Map<String, Object> txt = Map.of("allowedExtensions", List.of("txt"));
        // 20304 is the request code the pick uses, both for custom and for any.
        Host.Reply picked = finish(host, host.call(CHANNEL, "custom", txt), 20304, Activity.RESULT_OK, notes);
        Map<?, ?> file = (Map<?, ?>) ((List<?>) picked.value).get(0);
        assertEquals("notes.txt", file.get("name"));
        // The size is five, the bytes of "hello", and it comes back as a Long.
        assertEquals(5L, file.get("size"));
        // The returned path must be readable and hold the picked content.
        assertArrayEquals("hello".getBytes("UTF-8"), Files.readAllBytes(new File((String) file.get("path")).toPath()));

        File pdf = document("notes.pdf");
        Files.write(pdf.toPath(), new byte[]{1});
        // A pdf is outside allowedExtensions, so the pick ends with an error instead of a file.
        assertEquals("invalid_format_type", finish(host, host.call(CHANNEL, "custom", txt), 20304, Activity.RESULT_OK, pdf).code);

        // A cancel is answered as success with a null value, not as an error.
        Host.Reply cancelled = finish(host, host.call(CHANNEL, "any", Map.of()), 20304, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.answered);
        assertNull(cancelled.code);
        assertNull(cancelled.value);
    }

    @Test
    public void savedFileWritten() throws Exception {
        Host host = new Host();
        host.print = false;
        host.start();
        File target = document("saved.txt");
        // 20305 is the save's request code; the document returned becomes the target the bytes are
        // written to.
        Host.Reply saved = finish(host, host.call(CHANNEL, "save", Map.of("fileName", "saved.txt", "bytes", new byte[]{1, 2, 3})),
                20305, Activity.RESULT_OK, target);
        // The answer is the path of the file written.
        assertEquals(target.getPath(), saved.value);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(target.toPath()));
    }
}

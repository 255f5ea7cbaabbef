/*
 * Starts a Host with printing off, then calls one method on each of six platform channels; a
 * channel that start left unregistered gives an unanswered reply and fails the test.
 */
package st.nexoro.vpn;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersEveryChannel() throws Exception {
        Host host = new Host();
        host.print = false;
        host.start();
        String[][] calls = {{"nexoro/device", "info"}, {"nexoro/vpn", "status"}, {"nexoro/vpn/events", "listen"},
            {"nexoro/app_update", "capabilities"}, {"nexoro/drive_cipher", "encrypt"}, {"nexoro/passkey", "create"}};
        for (String[] call : calls) {
            // Only whether a reply arrived is checked, not its value, so null arguments suffice;
            // the channel name is the failure message.
            assertTrue(call[0], host.call(call[0], call[1], null).answered);
        }
    }
}

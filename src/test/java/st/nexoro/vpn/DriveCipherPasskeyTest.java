/*
 * Tests the drive cipher and passkey method channels through Host against a started MainActivity.
 * started() makes the credential service unavailable before launch, then starts the host quietly.
 * cipher() repeats settle because the cipher answers from a pool that a single settle does not
 * wait on. One test round-trips encrypt and decrypt and checks that three corrupted inputs fail in
 * the same way. The other creates a passkey, gets it back by rpId and checks that failures come
 * back as PASSKEY_FAILED without blocking the next call.
 */
package st.nexoro.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

/** The drive cipher (nexoro/drive_cipher) and passkeys (nexoro/passkey) through their channels. */
@RunWith(RobolectricTestRunner.class)
public class DriveCipherPasskeyTest {

    /** The cipher answers from its own pool, which the host's settle does not watch: settle until it answers. */
    private static Host.Reply cipher(Host host, String method, Object... kv) throws Exception {
        Host.Reply r = host.call("nexoro/drive_cipher", method, Host.args(kv));
        // After 50 extra settles the reply is returned even if still unanswered, so the caller's
        // assertions fail rather than the test hanging.
        for (int i = 0; i < 50 && !r.answered; i++) host.settle();
        return r;
    }

    private static Host started() throws Exception {
        // At SDK 35 Robolectric offers a framework credential service; without it androidx uses the Play-services one.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        Host host = new Host();
        host.print = false;
        host.start();
        return host;
    }

    @Test
    public void cipherEncryptsAndDecryptsBackAndRefusesBadInput() throws Exception {
        Host host = started();
        // A 32-byte key with every byte 7.
        byte[] key = new byte[32];
        Arrays.fill(key, (byte) 7);
        byte[] text = "drive backup".getBytes(StandardCharsets.UTF_8);
        byte[] aad = "file-1".getBytes(StandardCharsets.UTF_8);
        Host.Reply sealed = cipher(host, "encrypt", "key", key, "data", text, "aad", aad);
        assertTrue(sealed.toString(), sealed.value instanceof byte[]);
        byte[] data = (byte[]) sealed.value;
        // Sealing adds 28 bytes: for the 12 bytes of "drive backup" that gives 12 + 12 + 16 = 40.
        assertEquals(12 + text.length + 16, data.length);
        Host.Reply opened = cipher(host, "decrypt", "key", key, "data", data, "aad", aad);
        assertArrayEquals(text, (byte[]) opened.value);

        byte[] tampered = data.clone();
        // Byte 20 lies past the first 12 added bytes; flipping one bit there must make decryption
        // fail.
        tampered[20] ^= 1;
        // Refused are the changed data, the right data with another aad, and 27 zero bytes, one
        // fewer than the 28 that sealing adds.
        Object[][] refused = {{tampered, aad}, {data, "file-2".getBytes(StandardCharsets.UTF_8)}, {new byte[27], aad}};
        for (Object[] bad : refused) {
            Host.Reply r = cipher(host, "decrypt", "key", key, "data", bad[0], "aad", bad[1]);
            assertEquals("cipher", r.code);
            // Every case, the too-short input included, reports the same error code and message.
            assertEquals("AEADBadTagException", r.message);
        }
    }

    @Test
    public void passkeyIsCreatedThenGotAndInvalidRequestRefused() throws Exception {
        Host host = started();
        String create = new JSONObject().put("challenge", "Y2hhbGxlbmdl")
                .put("rp", new JSONObject().put("id", "nexoro.example").put("name", "Nexoro"))
                .put("user", new JSONObject().put("id", "dXNlcg").put("name", "u").put("displayName", "U")).toString();
        // Spaces around the JSON must not stop the create.
        Host.Reply created = host.call("nexoro/passkey", "create", Host.args("requestJson", "  " + create + " "));
        // The created credential's id is reused for the get and for excludeCredentials.
        String id = new JSONObject((String) created.value).getString("id");
        String get = new JSONObject().put("challenge", "Z2V0").put("rpId", "nexoro.example").toString();
        Host.Reply got = host.call("nexoro/passkey", "get", Host.args("requestJson", get));
        JSONObject credential = new JSONObject((String) got.value);
        assertEquals(id, credential.getString("id"));
        // The userHandle returned by get must equal the user id given at create.
        assertEquals("dXNlcg", credential.getJSONObject("response").getString("userHandle"));

        // " x " is not JSON, so the request is refused before any provider call.
        Host.Reply invalid = host.call("nexoro/passkey", "get", Host.args("requestJson", " x "));
        assertEquals("PASSKEY_FAILED", invalid.code);
        assertEquals("Invalid passkey request", invalid.message);
        // Provider errors come back as PASSKEY_FAILED with the exception's class.
        String excluded = new JSONObject(create).put("excludeCredentials",
                new org.json.JSONArray().put(new JSONObject().put("id", id).put("type", "public-key"))).toString();
        // Creating again while excluding the credential just made is refused, with the exception's
        // class name in details.
        assertEquals("CreatePublicKeyCredentialDomException",
                host.call("nexoro/passkey", "create", Host.args("requestJson", excluded)).details);
        // Same request for an rpId that has no credential.
        String unknown = new JSONObject(get).put("rpId", "other.example").toString();
        assertEquals("NoCredentialException", host.call("nexoro/passkey", "get", Host.args("requestJson", unknown)).details);
        // The in-progress flag is cleared after a failure: the next operation runs.
        assertTrue(host.call("nexoro/passkey", "get", Host.args("requestJson", get)).value instanceof String);
    }
}

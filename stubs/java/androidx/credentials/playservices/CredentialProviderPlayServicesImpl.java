// Stand-in for the Play services credential provider (credentials-play-services-auth and the FIDO2
// authenticator behind it). It keeps passkeys in memory for the process: create makes a P-256 key
// for the request's relying party and user, get signs the request's challenge with a kept key.
// Responses are WebAuthn JSON built from the request; request errors come back as the DOM errors
// that DomExceptionErrorMap names.
package androidx.credentials.playservices;

import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialCancellationException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;
import androidx.credentials.exceptions.domerrors.DomError;
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException;
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DomErrorCode;
import unnamed.DomExceptionErrorMap;

public final class CredentialProviderPlayServicesImpl implements CredentialProvider {
    private static final class Passkey {
        final String rpId;
        final String userId;
        final KeyPair keys;
        int signCount;

        Passkey(String rpId, String userId, KeyPair keys) {
            this.rpId = rpId;
            this.userId = userId;
            this.keys = keys;
        }
    }

    /** Credential id (base64url) to passkey, in creation order. */
    private static final Map<String, Passkey> PASSKEYS = new LinkedHashMap<>();

    private final Context context;

    public CredentialProviderPlayServicesImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean isAvailableOnDevice() {
        // Always reports the provider as available. The real provider checks that Google Play
        // services is present and recent enough on the device.
        return true;
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        if (cancellationSignal != null && cancellationSignal.isCanceled()) {
            executor.execute(() -> callback.onError(new CreateCredentialCancellationException("create cancelled")));
            return;
        }
        // Only passkey creation is handled here. A password request, which the real provider
        // saves, fails as unsupported.
        if (!(request instanceof CreatePublicKeyCredentialRequest)) {
            executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("only passkeys are supported")));
            return;
        }
        CreateCredentialResponse response;
        try {
            // The passkey is made at once, in process memory, with no user interface or user
            // verification. The real provider launches the Play services flow instead.
            response = new CreatePublicKeyCredentialResponse(create(((CreatePublicKeyCredentialRequest) request).getRequestJson()));
        } catch (JSONException e) {
            CreateCredentialException error = new CreatePublicKeyCredentialDomException(domError(DomErrorCode.ENCODING_ERR), e.getMessage());
            executor.execute(() -> callback.onError(error));
            return;
        } catch (DomFailure e) {
            CreateCredentialException error = new CreatePublicKeyCredentialDomException(domError(e.code), e.getMessage());
            executor.execute(() -> callback.onError(error));
            return;
        }
        CreateCredentialResponse result = response;
        executor.execute(() -> callback.onResult(result));
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        if (cancellationSignal != null && cancellationSignal.isCanceled()) {
            executor.execute(() -> callback.onError(new GetCredentialCancellationException("get cancelled")));
            return;
        }
        String requestJson = null;
        for (CredentialOption option : request.getCredentialOptions()) {
            if (option instanceof GetPublicKeyCredentialOption) {
                requestJson = ((GetPublicKeyCredentialOption) option).getRequestJson();
                break;
            }
        }
        // Options other than passkeys are never read, including the password option the real
        // provider can answer. Only the first passkey option's JSON is used.
        if (requestJson == null) {
            executor.execute(() -> callback.onError(new GetCredentialUnsupportedException("only passkeys are supported")));
            return;
        }
        try {
            String json = get(requestJson);
            if (json == null) {
                executor.execute(() -> callback.onError(new NoCredentialException("no passkey for this request")));
                return;
            }
            GetCredentialResponse response = new GetCredentialResponse(new PublicKeyCredential(json));
            executor.execute(() -> callback.onResult(response));
        } catch (JSONException e) {
            GetCredentialException error = new GetPublicKeyCredentialDomException(domError(DomErrorCode.ENCODING_ERR), e.getMessage());
            executor.execute(() -> callback.onError(error));
        }
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        // Reports success without clearing anything. The real provider signs out of its Play
        // services sign-in state.
        executor.execute(() -> callback.onResult(null));
    }

    private static DomError domError(DomErrorCode code) {
        return (DomError) DomExceptionErrorMap.errorMap.get(code);
    }

    private static final class DomFailure extends Exception {
        final DomErrorCode code;

        DomFailure(DomErrorCode code, String message) {
            super(message);
            this.code = code;
        }
    }

    private String create(String requestJson) throws JSONException, DomFailure {
        JSONObject request = new JSONObject(requestJson);
        String challenge = request.getString("challenge");
        String rpId = request.getJSONObject("rp").getString("id");
        String userId = request.getJSONObject("user").getString("id");
        JSONArray excluded = request.optJSONArray("excludeCredentials");
        synchronized (PASSKEYS) {
            // An authenticator that already holds an excluded credential refuses to make another.
            for (int i = 0; excluded != null && i < excluded.length(); i++) {
                if (PASSKEYS.containsKey(excluded.getJSONObject(i).getString("id"))) {
                    throw new DomFailure(DomErrorCode.INVALID_STATE_ERR, "a passkey for this account already exists");
                }
            }
            KeyPair keys;
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                keys = generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                throw new DomFailure(DomErrorCode.NOT_SUPPORTED_ERR, e.getMessage());
            }
            byte[] credentialId = sha256((rpId + "\n" + userId + "\n" + PASSKEYS.size()).getBytes(StandardCharsets.UTF_8));
            String id = base64url(credentialId);
            PASSKEYS.put(id, new Passkey(rpId, userId, keys));

            byte[] clientData = clientData("webauthn.create", challenge);
            // Attested credential data: an all-zero AAGUID, the id and the COSE form of the key.
            ByteArrayOutputStream attested = new ByteArrayOutputStream();
            attested.write(new byte[16], 0, 16);
            attested.write(credentialId.length >> 8);
            attested.write(credentialId.length);
            attested.write(credentialId, 0, credentialId.length);
            byte[] cose = coseKey((ECPublicKey) keys.getPublic());
            attested.write(cose, 0, cose.length);
            byte[] authData = authData(rpId, 0x45, 0, attested.toByteArray());

            ByteArrayOutputStream attestation = new ByteArrayOutputStream();
            cborHead(attestation, 5, 3);
            cborText(attestation, "fmt");
            cborText(attestation, "none");
            cborText(attestation, "attStmt");
            cborHead(attestation, 5, 0);
            cborText(attestation, "authData");
            cborHead(attestation, 2, authData.length);
            attestation.write(authData, 0, authData.length);

            JSONObject response = new JSONObject()
                    .put("clientDataJSON", base64url(clientData))
                    .put("attestationObject", base64url(attestation.toByteArray()))
                    .put("transports", new JSONArray().put("internal").put("hybrid"));
            return credential(id, response).toString();
        }
    }

    private String get(String requestJson) throws JSONException {
        JSONObject request = new JSONObject(requestJson);
        String challenge = request.getString("challenge");
        String rpId = request.getString("rpId");
        List<String> allowed = new ArrayList<>();
        JSONArray allowList = request.optJSONArray("allowCredentials");
        for (int i = 0; allowList != null && i < allowList.length(); i++) {
            allowed.add(allowList.getJSONObject(i).getString("id"));
        }
        synchronized (PASSKEYS) {
            String id = null;
            Passkey passkey = null;
            // If several kept passkeys match, the loop keeps the last one created and signs with
            // it. The real provider lets the user pick.
            for (Map.Entry<String, Passkey> entry : PASSKEYS.entrySet()) {
                if (entry.getValue().rpId.equals(rpId) && (allowed.isEmpty() || allowed.contains(entry.getKey()))) {
                    id = entry.getKey();
                    passkey = entry.getValue();
                }
            }
            if (passkey == null) return null;
            passkey.signCount++;
            byte[] clientData = clientData("webauthn.get", challenge);
            byte[] authData = authData(rpId, 0x05, passkey.signCount, new byte[0]);
            byte[] signature;
            try {
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(passkey.keys.getPrivate());
                signer.update(authData);
                signer.update(sha256(clientData));
                signature = signer.sign();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            JSONObject response = new JSONObject()
                    .put("clientDataJSON", base64url(clientData))
                    .put("authenticatorData", base64url(authData))
                    .put("signature", base64url(signature))
                    .put("userHandle", passkey.userId);
            return credential(id, response).toString();
        }
    }

    private static JSONObject credential(String id, JSONObject response) throws JSONException {
        return new JSONObject()
                .put("id", id)
                .put("rawId", id)
                .put("type", "public-key")
                .put("authenticatorAttachment", "platform")
                .put("response", response)
                .put("clientExtensionResults", new JSONObject());
    }

    /** The origin is the app's; without a signing certificate here it hashes the package name. */
    private byte[] clientData(String type, String challenge) throws JSONException {
        String origin = "android:apk-key-hash:" + base64url(sha256(context.getPackageName().getBytes(StandardCharsets.UTF_8)));
        return new JSONObject().put("type", type).put("challenge", challenge).put("origin", origin)
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] authData(String rpId, int flags, int signCount, byte[] extra) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] rpIdHash = sha256(rpId.getBytes(StandardCharsets.UTF_8));
        out.write(rpIdHash, 0, rpIdHash.length);
        out.write(flags);
        for (int shift = 24; shift >= 0; shift -= 8) out.write(signCount >>> shift);
        out.write(extra, 0, extra.length);
        return out.toByteArray();
    }

    /** COSE_Key map of an ES256 key: kty EC2, alg -7, crv P-256, x, y. */
    private static byte[] coseKey(ECPublicKey key) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cborHead(out, 5, 5);
        cborHead(out, 0, 1);
        cborHead(out, 0, 2);
        cborHead(out, 0, 3);
        cborHead(out, 1, 6);
        cborHead(out, 1, 0);
        cborHead(out, 0, 1);
        byte[] x = unsigned32(key.getW().getAffineX());
        byte[] y = unsigned32(key.getW().getAffineY());
        cborHead(out, 1, 1);
        cborHead(out, 2, 32);
        out.write(x, 0, 32);
        cborHead(out, 1, 2);
        cborHead(out, 2, 32);
        out.write(y, 0, 32);
        return out.toByteArray();
    }

    private static byte[] unsigned32(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[32];
        int length = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - length, out, 32 - length, length);
        return out;
    }

    private static void cborHead(ByteArrayOutputStream out, int major, int value) {
        if (value < 24) {
            out.write((major << 5) | value);
        } else if (value < 256) {
            out.write((major << 5) | 24);
            out.write(value);
        } else {
            out.write((major << 5) | 25);
            out.write(value >> 8);
            out.write(value);
        }
    }

    private static void cborText(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        cborHead(out, 3, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64url(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}

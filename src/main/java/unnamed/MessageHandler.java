package unnamed;

import android.os.Handler;

import java.util.concurrent.ExecutorService;

import kotlin.coroutines.Continuation;

/**
 * Call handlers of MainActivity's helper channels; owner is the helper PlatformViewHost. Kind 4 is
 * `nexoro/drive_cipher`: encrypt and decrypt run on the helper's pool (second) and answer on its
 * main-thread handler (third); the arguments are "key", "data" and the optional "aad" (bytes).
 * Kind 8 is `nexoro/passkey`: create and get run as one passkey operation at a time.
 */
public final class MessageHandler implements CallHandler {
    public final PlatformViewHost owner;
    public final byte kind;

    public MessageHandler(PlatformViewHost owner, byte kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onMethodCall(CodecPayload call, ReplyChannel result) {
        Object method = call.method;
        if (kind == 4) {
            boolean encrypt = "encrypt".equals(method);
            if (!encrypt && !"decrypt".equals(method)) {
                result.notImplemented();
                return;
            }
            byte[] key = (byte[]) call.argument("key");
            byte[] data = (byte[]) call.argument("data");
            byte[] aad = (byte[]) call.argument("aad");
            Handler main = (Handler) owner.third;
            ((ExecutorService) owner.second).execute(() -> {
                try {
                    if (key == null || data == null) {
                        throw new IllegalArgumentException("key and data are required");
                    }
                    byte[] boundAad = aad == null ? new byte[0] : aad;
                    byte[] output = encrypt ? owner.encrypt(key, data, boundAad) : PlatformViewHost.decrypt(key, data, boundAad);
                    main.post(new TaskRunnable(result, output, (byte) 10));
                } catch (Exception e) {
                    main.post(new TaskRunnable(result, e, (byte) 11));
                }
            });
            return;
        }
        byte variant;
        if ("create".equals(method)) {
            variant = 0;
        } else if ("get".equals(method)) {
            variant = 1;
        } else {
            result.notImplemented();
            return;
        }
        CredentialOperation operation = new CredentialOperation(owner, call, variant);
        owner.startPasskeyOperation(result, continuation -> operation.invoke((Continuation) continuation));
    }
}

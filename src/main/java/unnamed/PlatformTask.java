/*
 * Runs one platform job chosen by the kind byte and returns its result as an Object. The jobs load
 * the crash or core native library, capture recent logcat output of this process, look up a method
 * by reflection, log a warning, build a codec, or fetch or create a keystore AES key. Kinds 1 and
 * 5 do nothing and return Unit. Any checked exception that escapes a job, such as an IOException
 * from starting logcat, is rethrown unchecked by sneakyThrow.
 */
package unnamed;

import android.security.keystore.KeyGenParameterSpec;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import unnamed.ResultUtils.Result;
import kotlin.Unit;
import kotlin.text.Charsets;

import st.nexoro.vpn.AndroidNativeCore;
import st.nexoro.vpn.DartPhase;

public final class PlatformTask implements Action {

    public final byte kind;

    public PlatformTask(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                // A load failure does not throw: it is logged as a warning and the result is
                // Boolean false. Success gives true.
                case 0: {
                    // Reading the field initialises DartPhase
                    Provider provider = DartPhase.nativeAvailable;
                    Object outcome;
                    try {
                        System.loadLibrary("nexoro_crash");
                        outcome = Result.constructor_impl(Unit.INSTANCE);
                    } catch (Throwable th) {
                        outcome = ResultUtils.createFailure(th);
                    }
                    Throwable failure = Result.exceptionOrNull_impl(outcome);
                    if (failure != null) {
                        Log.w("NexoroDartPhase", "phase marker unavailable", failure);
                    }
                    return Boolean.valueOf(Result.isSuccess_impl(outcome));
                }
                case 1:
                    return Unit.INSTANCE;
                case 2: {
                    // The arguments dump the log once (-d), use the time format, keep the last
                    // 5000 lines and filter to this process id.
                    String[] strArr = new String[7];
                    strArr[0] = "logcat";
                    strArr[1] = "-d";
                    strArr[2] = "-v";
                    strArr[3] = "time";
                    strArr[4] = "-t";
                    strArr[5] = "5000";
                    int iMyPid = android.os.Process.myPid();
                    Runtime runtime = Runtime.getRuntime();
                    strArr[6] = ResultUtils.concat("--pid=", iMyPid);
                    // The array grows from 7 to 19 slots, and 12 tag-level entries from
                    // DiagnosticsSupport.logTagLevels fill slots 7 to 18. logTagLevels must
                    // therefore hold at least 12 entries.
                    Object objCopyOf = Arrays.copyOf(strArr, 19);
                    System.arraycopy(DiagnosticsSupport.logTagLevels, 0, objCopyOf, 7, 12);
                    Process processExec = runtime.exec((String[]) objCopyOf);
                    try {
                        InputStream inputStream = processExec.getInputStream();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8), 8192);
                        String outputTail;
                        try {
                            outputTail = RetainedVpnErrorSummary.readTail(bufferedReader);
                        } catch (Throwable readFailure) {
                            try {
                                throw readFailure;
                            } catch (Throwable rethrown) {
                                ParcelWriter.closeWithCause(bufferedReader, readFailure);
                                throw rethrown;
                            }
                        }
                        bufferedReader.close();
                        return outputTail;
                    } finally {
                        processExec.destroy();
                    }
                }
                // Kinds 3 and 4 both look up the public no-argument method "a" on PluginBinding; a
                // null parameter array means no parameters.
                case 3: {
                    Object method = null;
                    try {
                        method = PluginBinding.class.getMethod("a", null);
                    } catch (Exception e) {
                        // Method absent: null is returned
                    }
                    return method;
                }
                case 4: {
                    Object method = null;
                    try {
                        method = PluginBinding.class.getMethod("a", null);
                    } catch (Exception e) {
                        // Method absent: null is returned
                    }
                    return method;
                }
                case 5:
                    return Unit.INSTANCE;
                // A LinkageError or SecurityException while loading the library is logged and
                // rethrown as IllegalStateException, so callers see one exception type. The native
                // core object is built only after a successful load.
                case 6: {
                    // Reading the field initialises the service class
                    AndroidNativeCore.Companion.getClass();
                    try {
                        System.loadLibrary("nexoro_core");
                    } catch (LinkageError linkageError) {
                        Log.e("NexoroCore", "Android native core library rejected", linkageError);
                        throw new IllegalStateException("Android native core is unavailable", linkageError);
                    } catch (SecurityException loadDenial) {
                        Log.e("NexoroCore", "Android native core library load denied", loadDenial);
                        throw new IllegalStateException("Android native core is unavailable", loadDenial);
                    }
                    return new AndroidNativeCore();
                }
                // Only logs a warning and returns Unit.
                case 7: {
                    // Reading the field initialises the service class
                    Log.w("NexoroVpn", "revoked sticky snapshot removal failed; restore remains fenced");
                    return Unit.INSTANCE;
                }
                case 8:
                    return new ExtendedValueCodec((byte) 1);
                // Gets the AES key stored under the sticky-config alias from the Android keystore,
                // creating the key if it is absent. Each keystore step is caught and turned into a
                // Result, so a failure gives null rather than an exception. When the keystore does
                // not load, or there is neither a stored key nor a generated one, the job returns
                // null instead of EncryptionKeys.
                default: {
                    Object storeResult;
                    try {
                        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                        // The Android keystore is opened with a null load parameter; it needs no
                        // stream or password.
                        keyStore.load(null);
                        storeResult = Result.constructor_impl(keyStore);
                    } catch (Throwable th) {
                        storeResult = ResultUtils.createFailure(th);
                    }
                    KeyStore store = (KeyStore) (Result.isFailure_impl(storeResult) ? null : storeResult);
                    SecretKey secretKey;
                    if (store == null) {
                        secretKey = null;
                    } else {
                        Object keyResult;
                        try {
                            Key existing = store.getKey("st.nexoro.vpn.sticky-config", null);
                            // An entry under the alias that is not a SecretKey counts as missing,
                            // so a new key is generated.
                            keyResult = Result.constructor_impl(existing instanceof SecretKey ? (SecretKey) existing : null);
                        } catch (Throwable th) {
                            keyResult = ResultUtils.createFailure(th);
                        }
                        secretKey = (SecretKey) (Result.isFailure_impl(keyResult) ? null : keyResult);
                        if (secretKey == null) {
                            Object generatedResult;
                            try {
                                KeyGenerator keyGeneratorInstance = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                                // Purpose 3 is encrypt plus decrypt (1 | 2). The key is AES-256
                                // for GCM with no padding, and requiring randomized encryption
                                // makes the keystore choose the IV for each encryption.
                                keyGeneratorInstance.init(new KeyGenParameterSpec.Builder("st.nexoro.vpn.sticky-config", 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).setRandomizedEncryptionRequired(true).build());
                                SecretKey generated = keyGeneratorInstance.generateKey();
                                generatedResult = Result.constructor_impl(generated);
                            } catch (Throwable th) {
                                generatedResult = ResultUtils.createFailure(th);
                            }
                            secretKey = (SecretKey) (Result.isFailure_impl(generatedResult) ? null : generatedResult);
                        }
                    }
                    return secretKey != null ? new EncryptionKeys(secretKey) : null;
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

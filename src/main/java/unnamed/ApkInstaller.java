/*
 * Runs one of two coroutine bodies, chosen by kind. Kind 0 first checks a file: it must be
 * non-empty, its SHA-256 digest must match an expected string, and its archive info must carry the
 * given version code, the host's package name, a higher version code than the installed app and
 * the installed signers. It then copies the file into a new PackageInstaller session and returns
 * the session id. Kind 1 encodes a list with the registrar's codec and stores it in shared
 * preferences. invoke calls create, which copies the fields into a fresh instance, and then runs
 * invokeSuspend on it, which does the work without suspending.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApiRegistrar;
import io.flutter.plugins.sharedpreferences.SharedPreferencesPigeonOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import st.nexoro.vpn.MainActivity;

/**
 * Suspend lambda with two bodies: kind 0 verifies a downloaded APK and writes it into a
 * package installer session, kind 1 stores an encoded string list in shared preferences.
 */
public final class ApkInstaller extends SuspendLambdaBase implements SuspendFunction2<Object, Object, Object> {
    /**
     * Selects the body: 0 for the APK path, set by the five-argument String constructor, and 1 for
     * the preferences path, set by the registrar constructor.
     */
    public final byte kind;
    public final Object holder;
    public final Object extra;
    public final String filePath;
    public final Object expectedHash;

    /**
     * For kind 1 the fields hold the registrar in expectedHash, the list in holder, the options in
     * extra and the preference key in filePath, whatever their names suggest.
     */
    public ApkInstaller(SharedPreferencesAsyncApiRegistrar store, List list, SharedPreferencesPigeonOptions options, String key, Continuation continuation) {
        super(2, continuation);
        kind = 1;
        expectedHash = store;
        holder = list;
        extra = options;
        filePath = key;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Both kinds build a fresh instance through create and run it with Unit as the resumed
        // value.
        if (kind != 0) {
            return ((ApkInstaller) create((kotlinx.coroutines.CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
        }
        return ((ApkInstaller) create((kotlinx.coroutines.CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Rebuilds an instance from the same values, passing each field back to the constructor
        // slot that first set it.
        if (kind != 0) {
            return new ApkInstaller((SharedPreferencesAsyncApiRegistrar) expectedHash, (List) holder, (SharedPreferencesPigeonOptions) extra, filePath, continuation);
        }
        return new ApkInstaller(filePath, (EnginePluginRegistry) holder, (String) expectedHash, (Long) extra, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            String path = filePath;
            // The returned marker is not used; neither body suspends, so each result is returned
            // directly.
            CoroutineIntrinsics.getCOROUTINE_SUSPENDED();
            switch (kind) {
                case 0: {
                    // A failure result passed in is rethrown before any work starts.
                    ResultKt.throwOnFailure(result);
                    File archive = new File(path);
                    EnginePluginRegistry plugin = (EnginePluginRegistry) holder;
                    String expected = (String) expectedHash;
                    // A null expected hash is compared as an empty string.
                    if (expected == null) {
                        expected = "";
                    }
                    // The archive must report exactly this version code, or it fails with
                    // "version".
                    long longValue = (Long) extra;
                    MainActivity host = (MainActivity) plugin.host;
                    String failure;
                    // An absent path, a directory or a zero-length file fails as "missing" without
                    // being hashed.
                    if (archive.isFile() && archive.length() > 0L) {
                        MessageDigest instance = MessageDigest.getInstance("SHA-256");
                        FileInputStream input = new FileInputStream(archive);
                        try {
                            // Hashes the file in 64 KiB chunks, so it is never held whole in
                            // memory; read returns -1 at end of stream.
                            byte[] buf = new byte[65536];
                            while (true) {
                                int read = input.read(buf);
                                if (read < 0) {
                                    break;
                                }
                                instance.update(buf, 0, read);
                            }
                        } catch (Throwable th) {
                            ParcelWriter.closeFinally(input, th);
                            throw th;
                        }
                        input.close();
                        byte[] bArr = instance.digest();
                        // The digest bytes are mapped through ValueMapper and joined with no
                        // separator; String.equals then compares the result with the expected
                        // string, so letter case must match exactly.
                        if (!ByteArrays.joinToString(bArr, "", new ValueMapper((byte) 2), 30).equals(expected)) {
                            failure = "sha256";
                        } else {
                            PackageManager manager = host.getPackageManager();
                            int sdk = Build.VERSION.SDK_INT;
                            int flags = PackageManager.GET_SIGNATURES;
                            // Signing certificates on API 28+, legacy signatures before.
                            PackageInfo info;
                            // From API 33 the flags are wrapped in PackageInfoFlags; below that
                            // the int overload is used.
                            if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                                info = manager.getPackageArchiveInfo(archive.getPath(),
                                        PackageManager.PackageInfoFlags.of(sdk >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : flags));
                            } else {
                                info = manager.getPackageArchiveInfo(archive.getPath(), sdk >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : flags);
                            }
                            // If the package manager cannot parse the file, it returns null and
                            // the check fails as "unreadable".
                            if (info == null) {
                                failure = "unreadable";
                            } else if (EnginePluginRegistry.getVersionCodeCompat(info) != longValue) {
                                failure = "version";
                            } else {
                                // The installed app's info is the baseline for the name, version
                                // and signer checks.
                                PackageInfo cur = plugin.getPackageInfoCompat(manager);
                                String packageName = host.getPackageName();
                                String cmp = info.packageName;
                                long curCode = EnginePluginRegistry.getVersionCodeCompat(cur);
                                long cmpCode = EnginePluginRegistry.getVersionCodeCompat(info);
                                Set curSigs;
                                // Installed signers: with multiple signers, the content signers
                                // are used. With one signer, the history is passed through
                                // ByteArrays.take(1, ...). With no signing info the set is empty,
                                // which later fails as SIGNER_MISMATCH.
                                if (sdk >= Build.VERSION_CODES.P) {
                                    SigningInfo si = cur.signingInfo;
                                    if (si == null) {
                                        curSigs = kotlin.collections.EmptySet.INSTANCE;
                                    } else if (si.hasMultipleSigners()) {
                                        curSigs = EnginePluginRegistry.computeSigningHashes(si.getApkContentsSigners());
                                    } else {
                                        Signature[] history = si.getSigningCertificateHistory();
                                        curSigs = EnginePluginRegistry.computeSigningHashes(history != null
                                                ? (Signature[]) ByteArrays.take(1, history).toArray(new Signature[0])
                                                : null);
                                    }
                                } else {
                                    curSigs = EnginePluginRegistry.computeSigningHashes(cur.signatures);
                                }
                                // Archive signers: with one signer, the whole certificate history
                                // is hashed, so an archive whose history includes the installed
                                // certificate can still pass containsAll.
                                Set cmpSigs = kotlin.collections.EmptySet.INSTANCE;
                                if (sdk >= Build.VERSION_CODES.P) {
                                    SigningInfo archiveSigning = info.signingInfo;
                                    if (archiveSigning != null) {
                                        cmpSigs = archiveSigning.hasMultipleSigners() ? EnginePluginRegistry.computeSigningHashes(archiveSigning.getApkContentsSigners()) : EnginePluginRegistry.computeSigningHashes(archiveSigning.getSigningCertificateHistory());
                                    }
                                } else {
                                    cmpSigs = EnginePluginRegistry.computeSigningHashes(info.signatures);
                                }
                                // The checks run in order: package name, then newer version, then
                                // signers. Example: with installed code 41, an archive with code
                                // 42 passes the version check and one with 41 fails as NOT_NEWER.
                                // Signers pass only if the installed set is non-empty and every
                                // installed hash is also in the archive set.
                                VerificationFailure v = !SharedHelpers.bothNullOrEqual(cmp, packageName) ? VerificationFailure.PACKAGE_MISMATCH : cmpCode <= curCode ? VerificationFailure.NOT_NEWER : !curSigs.isEmpty() && cmpSigs.containsAll(curSigs) ? null : VerificationFailure.SIGNER_MISMATCH;
                                if (v != null) {
                                    String name = v.name();
                                    if (name != null) {
                                        // Enum names become failure codes such as
                                        // package_mismatch, not_newer or signer_mismatch;
                                        // Locale.ROOT makes the lowercasing independent of the
                                        // device locale.
                                        failure = name.toLowerCase(Locale.ROOT);
                                    } else {
                                        failure = null;
                                    }
                                } else {
                                    failure = null;
                                }
                            }
                        }
                    } else {
                        failure = "missing";
                    }
                    if (failure != null) {
                        // Any failure throws before a session is created, so no session is left
                        // behind.
                        throw new ApkVerificationException(failure);
                    }
                    PackageManager pm = ((MainActivity) plugin.host).getPackageManager();
                    PackageInstaller installer = pm.getPackageInstaller();
                    // Mode 1 is MODE_FULL_INSTALL. The session targets this app's own package and
                    // declares the file's size up front.
                    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(1);
                    params.setAppPackageName(((MainActivity) plugin.host).getPackageName());
                    params.setSize(archive.length());
                    // Each helper runs only from the API level it is gated on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        AndroidWrappers.setSessionInstallReason(params);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        AndroidApiHelper.setUserActionNotRequired(params);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        SessionParamsApi33.configure(params);
                    }
                    int sessionId = installer.createSession(params);
                    // Any failure after the session exists abandons it.
                    try {
                        PackageInstaller.Session session = installer.openSession(sessionId);
                        try {
                            FileInputStream in = new FileInputStream(archive);
                            try {
                                // The single entry is written from offset 0 with the file's exact
                                // length; fsync flushes it before the stream closes.
                                OutputStream out = session.openWrite("base.apk", 0L, archive.length());
                                try {
                                    ServiceBase.copyTo(in, out, 65536);
                                    session.fsync(out);
                                } catch (Throwable th) {
                                    ParcelWriter.closeFinally(out, th);
                                    throw th;
                                }
                                out.close();
                            } catch (Throwable th) {
                                ParcelWriter.closeFinally(in, th);
                                throw th;
                            }
                            in.close();
                        } catch (Throwable th) {
                            ParcelWriter.closeFinally(session, th);
                            throw th;
                        }
                        session.close();
                        // The session is not committed here; its id is the only result.
                        return new Integer(sessionId);
                    } catch (Exception e) {
                        plugin.abandonSession2(sessionId);
                        throw e;
                    }
                }
                default: {
                    ResultKt.throwOnFailure(result);
                    SharedPreferencesAsyncApiRegistrar spInstance = (SharedPreferencesAsyncApiRegistrar) expectedHash;
                    // The stored value is a fixed prefix followed by the codec's encoding of the
                    // list.
                    String encoded = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu".concat(((NexoroVpnHelper) spInstance.listCodec).encodeList((List) holder));
                    // The value is stored under the key held in filePath; apply() writes it to
                    // disk asynchronously.
                    spInstance.preferencesFor((SharedPreferencesPigeonOptions) extra).edit().putString(path, encoded).apply();
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            // Every throwable, checked or not, is rethrown unchanged, including
            // ApkVerificationException.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Kind 0 takes the downloaded file's path, the registry whose host supplies the package
     * manager, the expected digest string and the required version code.
     */
    public ApkInstaller(String path, EnginePluginRegistry enginePluginRegistry, String hash, Long versionCode, Continuation continuation) {
        super(2, continuation);
        kind = 0;
        filePath = path;
        holder = enginePluginRegistry;
        expectedHash = hash;
        extra = versionCode;
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

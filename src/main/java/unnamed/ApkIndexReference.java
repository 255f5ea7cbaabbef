package unnamed;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

import st.nexoro.vpn.NativeCrashCapture;

/** Reference to NativeCrashCapture.readApkIndex (kind 3): APK path to its stored entries. */
public final class ApkIndexReference extends FunctionReferenceImpl implements Function1 {
    public final byte kind;

    public ApkIndexReference(int arity, Object receiver, Class owner, String name, String signature, int flags, byte kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public Object invoke(Object path) {
        try {
            return NativeCrashCapture.readApkIndex((String) path);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // lets the checked I/O exception reach the caller's failure handling unwrapped
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

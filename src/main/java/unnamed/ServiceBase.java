package unnamed;

import android.content.Intent;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import kotlin.coroutines.CoroutineContext;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.internal.TypeIntrinsics;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.internal.Symbol;
import kotlinx.coroutines.internal.ThreadContextKt;

/**
 * An activity-result contract (input to launch intent, result intent to output), plus the
 * stream, scope and coroutine thread-context helpers (kotlin.io, kotlinx.coroutines) and the
 * cached menu-key method that several callers reach through this name.
 */
public abstract class ServiceBase {

    /** Marks the next link of a closed lock-free list node. */
    public static final Object CLOSED_MARKER = new Symbol("CLOSED");

    /** What enterContext returns when the context has no thread-context elements. */
    public static final Object NO_CONTEXT_STATE = ThreadContextKt.NO_THREAD_ELEMENTS;

    // ActionBar.onMenuKeyEvent, looked up once by reflection.
    public static boolean menuKeyMethodFetched;
    public static Method menuKeyMethod;

    public abstract Intent createIntent(android.content.Context context, Object input);

    /** A result known without launching anything, or null to launch. */
    public NetworkStateStore getSynchronousResult(android.content.Context context, Object input) {
        return null;
    }

    public abstract Object parseResult(Intent intent, int resultCode);

    /**
     * The emoji font configuration for TaskRunner kind 2. EmojiCompat's font loading (emoji2) is
     * not part of this build, so there is none and the loader reports the provider unavailable.
     */
    public static FontLoaderConfig createFontConfig(android.content.Context context) {
        return null;
    }

    public static CoroutineScope createScope(CoroutineContext context) {
        return CoroutineScopeKt.CoroutineScope(context);
    }

    public static void cancel(CoroutineScope scope) {
        CoroutineScopeKt.cancel(scope, null);
    }

    public static long copyTo(InputStream in, OutputStream out, int bufferSize) {
        return ByteStreamsKt.copyTo(in, out, bufferSize);
    }

    public static Object contextState(CoroutineContext context) {
        return ThreadContextKt.threadContextElements(context);
    }

    /** Installs the context's thread-local elements; returns the state to restore. */
    public static Object enterContext(CoroutineContext context, Object state) {
        return ThreadContextKt.updateThreadContext(context, state);
    }

    public static void restoreContext(CoroutineContext context, Object previousState) {
        ThreadContextKt.restoreThreadContext(context, previousState);
    }

    public static void checkFunctionArity(int arity, Object function) {
        TypeIntrinsics.beforeCheckcastToFunctionOfArity(function, arity);
    }
}

/*
 * Static helpers shared across the app: whole-file UTF-8 reading and writing, parsing a tombstone
 * protobuf into a Tombstone and formatting it as report lines, coroutine resumption and
 * undispatched execution with Result boxing, and channel construction by capacity and overflow
 * policy. It also holds deep structural equality and hashing over arrays, lists, maps and boxed
 * floats, plus Android helpers for contexts, bundles, styled attributes, sharing and display
 * metrics. Most methods stand alone. parseTombstone produces the Tombstone that formatTombstone
 * renders, and writeText delegates encoding to writeChunked. The instance methods do lock-based
 * compare-and-set on FutureState fields, each under the future's own monitor.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.os.BundleCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.common.Feature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.ResultUtils.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.DispatchException;
import kotlinx.coroutines.TimeoutCancellationException;
import kotlinx.coroutines.UndispatchedCoroutine;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.BufferedChannel;
import kotlinx.coroutines.channels.ConflatedBufferedChannel;
import kotlinx.coroutines.internal.DispatchedContinuation;
import kotlinx.coroutines.internal.Symbol;

import st.nexoro.vpn.NativeCrashCapture;

public abstract class SharedHelpers {
    public static final ChannelState sharedState = new ChannelState();
    /**
     * Marker objects that are meant to be compared by reference; the string passed to each Symbol
     * is only a label.
     */
    public static final Symbol REMOVED_TASK = new Symbol("REMOVED_TASK");
    public static final Symbol CLOSED_EMPTY = new Symbol("CLOSED_EMPTY");
    public static final Symbol NULL = new Symbol("NULL");
    public static final Object LOCK = new Object();
    /**
     * Play services Feature descriptors, both at version 1, told apart only by their name strings.
     */
    public static final Feature PLATFORM_AUTHENTICATOR_FOR_CREDENTIAL = new Feature("is_user_verifying_platform_authenticator_available_for_credential", 1L);
    public static final Feature PLATFORM_AUTHENTICATOR = new Feature("is_user_verifying_platform_authenticator_available", 1L);

    public SharedHelpers() {
    }

    /**
     * Reads a whole file into a byte array. The buffer is first sized from file.length() and then
     * adjusted: it is trimmed when the file shrank and EOF came early, and extended when the file
     * grew. For example, a file reported as 10 bytes that yields only 6 before EOF leaves
     * remaining at 4, so the result is copyOf(bytes, 6).
     */
    public static byte[] readBytes(File file) throws IOException {
        FileInputStream fileInputStream = new FileInputStream(file);
        byte[] bytes;
        try {
            long length = file.length();
            // Java arrays are indexed by int, so a length above Integer.MAX_VALUE cannot be held
            // and is reported as OutOfMemoryError before any allocation.
            if (length > 2147483647L) {
                throw new OutOfMemoryError("File " + file + " is too big (" + length + " bytes) to fit in memory.");
            }
            int i = (int) length;
            bytes = new byte[i];
            int remaining = i;
            int offset = 0;
            // A single read may return fewer bytes than asked, so the loop keeps going until the
            // buffer is full or read reports EOF with -1.
            while (remaining > 0) {
                int read = fileInputStream.read(bytes, offset, remaining);
                if (read < 0) {
                    break;
                }
                remaining -= read;
                offset += read;
            }
            // A leftover count above zero means EOF came before the expected length, so only the
            // offset bytes actually read are kept.
            if (remaining > 0) {
                bytes = Arrays.copyOf(bytes, offset);
            } else {
                // The file grew after its length was taken; read the rest into an extra buffer.
                int extraByte = fileInputStream.read();
                if (extraByte != -1) {
                    // Capacity 8193 fits the one probe byte plus one 8192-byte copy chunk.
                    GrowableByteStream overflow = new GrowableByteStream(8193);
                    overflow.write(extraByte);
                    ServiceBase.copyTo(fileInputStream, overflow, 8192);
                    int size = overflow.size() + i;
                    // The sum overflows int and turns negative once the total exceeds
                    // Integer.MAX_VALUE, so a negative size means the data cannot fit in one
                    // array.
                    if (size < 0) {
                        throw new OutOfMemoryError("File " + file + " is too big to fit in memory.");
                    }
                    byte[] extra = overflow.buffer();
                    bytes = Arrays.copyOf(bytes, size);
                    // The grown data is appended after the first i bytes that were already read.
                    System.arraycopy(extra, 0, bytes, i, overflow.size());
                }
            }
        } catch (Throwable primaryFailure) {
            try {
                throw primaryFailure;
            } finally {
                ParcelWriter.closeFinally(fileInputStream, primaryFailure);
            }
        }
        // On the success path the stream is closed directly; an IOException from close propagates
        // to the caller.
        fileInputStream.close();
        return bytes;
    }

    /**
     * Decodes the whole file as UTF-8 by reading 8192-char chunks into a StringWriter until read
     * returns -1. An empty file yields an empty string. A failure closes the reader through the
     * same closeFinally pattern as readBytes.
     */
    public static String readText(File file) throws IOException {
        Charset defaultCharset = kotlin.text.Charsets.UTF_8;
        InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), defaultCharset);
        String text;
        try {
            StringWriter stringWriter = new StringWriter();
            char[] chunk = new char[8192];
            for (int read = inputStreamReader.read(chunk); read >= 0; read = inputStreamReader.read(chunk)) {
                stringWriter.write(chunk, 0, read);
            }
            text = stringWriter.toString();
        } catch (Throwable primaryFailure) {
            try {
                throw primaryFailure;
            } finally {
                ParcelWriter.closeFinally(inputStreamReader, primaryFailure);
            }
        }
        inputStreamReader.close();
        return text;
    }

    /**
     * Converts a coroutine completion state into a Result box. A CompletedExceptionally becomes a
     * failure carrying its cause, and any other value, null included, is wrapped as a success.
     */
    public static final Object toResultValue(Object result) {
        if (result instanceof CompletedExceptionally) {
            return Result.constructor_impl(kotlin.ResultKt.createFailure(((CompletedExceptionally) result).cause));
        }
        return Result.constructor_impl(result);
    }

    // Formats a parsed tombstone as report lines; includeHeader adds the signal and thread lines.
    public static ArrayList formatTombstone(Tombstone tombstone, boolean includeHeader) {
        String abortMessage = tombstone.abortMessage;
        ArrayList arrayList = new ArrayList<>();
        int i = 0;
        if (includeHeader) {
            // The header reads like "signal S (NAME), code C (CNAME)", optionally followed by ",
            // fault addr 0x1f" (Long.toHexString gives lowercase digits with no padding, so 31
            // prints as 1f) and ", sent by uid U".
            StringBuilder sb = new StringBuilder("signal " + tombstone.signal + " (" + tombstone.signalName + "), ");
            sb.append("code " + tombstone.code + " (" + tombstone.codeName + ")");
            // These optional parts appear only when parseTombstone saw their presence flags set,
            // because it leaves faultAddress and senderUid null otherwise.
            Number number = tombstone.faultAddress;
            if (number != null) {
                long longValue = number.longValue();
                sb.append(", fault addr 0x");
                sb.append(Long.toHexString(longValue));
            }
            Number senderUidValue = tombstone.senderUid;
            if (senderUidValue != null) {
                int intValue = senderUidValue.intValue();
                sb.append(", sent by uid ");
                sb.append(intValue);
            }
            arrayList.add(sb.toString());
            String str = tombstone.threadName;
            // An empty thread name prints as "?" so the line never shows blank parentheses.
            if (str.length() == 0) {
                str = "?";
            }
            // A thread counts as the main thread when its tid equals the process id.
            boolean isMainThread = tombstone.threadId == tombstone.processId;
            arrayList.add("thread: " + str + " (main=" + isMainThread + ")");
        }
        // Only the first line of the abort message is kept, trimmed, and a blank message adds no
        // line at all.
        if (!StringUtils.isBlank(abortMessage)) {
            arrayList.add("abort message: " + StringUtils.trim(CharUtils.takeBefore(abortMessage, '\n')).toString());
        }
        // At most three causes are listed, each cut to its first line and trimmed.
        Iterator iterator = ListUtils.take(3, tombstone.causes).iterator();
        while (iterator.hasNext()) {
            arrayList.add("cause: " + StringUtils.trim(CharUtils.takeBefore((String) iterator.next(), '\n')).toString());
        }
        arrayList.add("backtrace (system tombstone):");
        // Each frame becomes one line: "#", the index padded to width 2, " pc ", the pc in hex
        // padded to width 16, two spaces and the module. After that come an optional
        // "(function+offset)" and an optional "(BuildId: id)".
        for (Object obj : tombstone.frames) {
            int next = i + 1;
            // The index turns negative only after int overflow past Integer.MAX_VALUE frames;
            // throwIndexOverflow reports that case.
            if (i < 0) {
                ListUtils.throwIndexOverflow();
                throw null;
            }
            StackFrame frame = (StackFrame) obj;
            StringBuilder line = new StringBuilder("#");
            line.append(StringUtils.padStart(String.valueOf(i), 2));
            line.append(" pc ");
            long pc = frame.pc;
            String buildId = frame.buildId;
            long functionOffset = frame.functionOffset;
            String functionName = frame.function;
            String hexString = Long.toHexString(pc);
            line.append(StringUtils.padStart(hexString, 16));
            line.append("  ");
            String module = frame.module;
            // An empty module name prints as "<unknown>" so the column is never empty.
            if (module.length() == 0) {
                module = "<unknown>";
            }
            line.append(module);
            // The function name is cut to 160 chars. The offset is appended only when non-zero, so
            // name foo at offset 24 prints as " (foo+24)", and at offset 0 as " (foo)".
            if (functionName.length() > 0) {
                line.append(" (");
                line.append(StringUtils.take(functionName, 160));
                if (functionOffset != 0L) {
                    line.append('+');
                    line.append(functionOffset);
                }
                line.append(')');
            }
            if (buildId.length() > 0) {
                line.append(" (BuildId: ");
                line.append(buildId);
                line.append(')');
            }
            arrayList.add(line.toString());
            i = next;
        }
        return arrayList;
    }

    /**
     * Clears the range from i up to, but not including, endExclusive. Nothing happens when i >= endExclusive.
     */
    public static final void fillNulls(Object[] array, int i, int endExclusive) {
        while (i < endExclusive) {
            // Nulling the slots drops the array's references so cleared entries no longer keep
            // their objects reachable.
            array[i] = null;
            i++;
        }
    }

    /**
     * Turns a task's final state into a Result and resumes the continuation with it: a failure
     * when exceptionOf finds a throwable, otherwise a success holding successValueOf. When
     * dispatched is true, the continuation must be a DispatchedContinuation. Its inner delegate is
     * then resumed directly on this thread, with the delegate's thread-context state entered
     * before the call and restored afterwards.
     */
    public static final void resumeWithResult(PendingTask task, Continuation continuation, boolean dispatched) {
        // takeState is called once, and that same state object feeds both exceptionOf and
        // successValueOf.
        Object state = task.takeState();
        Throwable e = task.exceptionOf(state);
        Object result;
        if (e != null) {
            result = ResultUtils.failure(e);
        } else {
            result = Result.constructor_impl(task.successValueOf(state));
        }
        if (dispatched) {
            DispatchedContinuation dispatching = (DispatchedContinuation) continuation;
            Continuation delegate = dispatching.continuation;
            Object contextState = dispatching.countOrElement;
            CoroutineContext delegateContext = delegate.getContext();
            Object previousState = ServiceBase.enterContext(delegateContext, contextState);
            UndispatchedCoroutine handle;
            // An UndispatchedCoroutine handle is looked up only when enterContext returned
            // something other than NO_CONTEXT_STATE; otherwise handle stays null.
            if (previousState != ServiceBase.NO_CONTEXT_STATE) {
                handle = Coroutines.trackUndispatched(delegate, delegateContext, previousState);
            } else {
                handle = null;
            }
            try {
                delegate.resumeWith(result);
            } catch (Throwable th) {
                if (handle == null || handle.clearThreadContext()) {
                    ServiceBase.restoreContext(delegateContext, previousState);
                }
                throw th;
            }
            // The success path follows the same rule: the previous context is restored when there
            // is no handle, or when clearThreadContext returns true.
            if (handle != null && !handle.clearThreadContext()) {
                return;
            }
            ServiceBase.restoreContext(delegateContext, previousState);
            return;
        }
        // A continuation that is not dispatched is simply resumed on the current thread.
        continuation.resumeWith(result);
    }

    // Drops all stack frames up to and including the last one of the given class.
    public static void trimStackTrace(RuntimeException runtimeException, String helperClassName) {
        StackTraceElement[] stackTrace = runtimeException.getStackTrace();
        int length = stackTrace.length;
        // i starts at -1, so when no frame matches, the increment makes it 0 and the whole trace
        // is kept. For frames [A, H, H, B] with H as the helper class, the last match is at index
        // 2, so only [B] remains.
        int i = -1;
        for (int frameIndex = 0; frameIndex < length; frameIndex++) {
            if (helperClassName.equals(stackTrace[frameIndex].getClassName())) {
                i = frameIndex;
            }
        }
        i++;
        runtimeException.setStackTrace(Arrays.copyOfRange(stackTrace, i, length));
    }

    // Shares a PNG from the cache "share" folder; other paths are refused.
    public static boolean shareImage(Context context, String path, String title) throws IOException {
        File cacheDir = context.getCacheDir();
        // Canonical paths resolve "." and ".." and symbolic links. Comparing the candidate's
        // canonical parent with the canonical share folder therefore accepts only files sitting
        // directly inside cache/share, not in subfolders or reached through links elsewhere.
        File canonicalFile = new File(cacheDir, "share").getCanonicalFile();
        Object canonicalResult;
        // A path that cannot be made canonical is caught as a Result failure, leaves candidate
        // null, and makes the method return false.
        try {
            canonicalResult = Result.constructor_impl(new File(path).getCanonicalFile());
        } catch (Throwable th) {
            canonicalResult = ResultUtils.failure(th);
        }
        boolean failed = Result.isFailure_impl(canonicalResult);
        File file = null;
        File candidate = (File) (failed ? null : canonicalResult);
        if (candidate != null && bothNullOrEqual(candidate.getParentFile(), canonicalFile)) {
            String name = candidate.getName();
            // The file must end in ".png" and exist as a regular file; directories and missing
            // files are refused.
            if (name.endsWith(".png") && candidate.isFile()) {
                file = candidate;
            }
        }
        if (file == null) {
            return false;
        }
        // The authority is the package name plus ".share". FileProvider.getUriForFile throws
        // IllegalArgumentException when no provider with that authority is configured to serve the
        // file.
        Uri uri = androidx.core.content.FileProvider.getUriForFile(context, context.getPackageName() + ".share", file);
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("image/png");
        intent.putExtra("android.intent.extra.STREAM", uri);
        // Putting the URI in ClipData as well as in EXTRA_STREAM lets the read grant travel with
        // the intent to whichever app is chosen.
        intent.setClipData(ClipData.newRawUri(title, uri));
        // Flag 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION; it is added to both the send intent and
        // the chooser wrapper.
        intent.addFlags(1);
        context.startActivity(Intent.createChooser(intent, title).addFlags(1));
        return true;
    }

    /**
     * Runs a suspending block on the caller's thread with coroutine as its continuation, then
     * tries to complete the coroutine with what the block returned. It returns COROUTINE_SUSPENDED
     * when the block suspended or tryComplete reports COMPLETING_PENDING. Otherwise it returns the
     * unboxed final state or throws the failure it holds.
     */
    public static final Object runUndispatched(ScopeCoroutine coroutine, boolean ignoreOwnCancellation, ScopeCoroutine receiver, Function2 block) {
        try {
            Object invoke;
            try {
                if (false) {
                    throw (DispatchException) null;
                }
                // A block that is not a BaseContinuationImpl is wrapped with
                // wrapWithContinuationImpl; a compiled suspend lambda is invoked directly with the
                // receiver and the coroutine.
                if (!(block instanceof BaseContinuationImpl)) {
                    invoke = IntrinsicsKt.wrapWithContinuationImpl(block, receiver, coroutine);
                } else {
                    ServiceBase.checkFunctionArity(2, block);
                    invoke = block.invoke(receiver, coroutine);
                }
            } catch (DispatchException e) {
                Throwable dispatchFailure;
                coroutine.completeExceptionally(new CompletedExceptionally(dispatchFailure = e.getCause(), false));
                throw dispatchFailure;
            } catch (Throwable blockFailure) {
                invoke = new CompletedExceptionally(blockFailure, false);
            }
            if (invoke == CoroutineIntrinsics.getCOROUTINE_SUSPENDED()) {
                return CoroutineIntrinsics.getCOROUTINE_SUSPENDED();
            }
            Object state = coroutine.tryComplete(invoke);
            if (state == ViewHost.COMPLETING_PENDING) {
                return CoroutineIntrinsics.getCOROUTINE_SUSPENDED();
            }
            coroutine.onCompleted();
            // A failed final state is thrown, with one exception when ignoreOwnCancellation is
            // false: if the cause is a TimeoutCancellationException raised for this very
            // coroutine, the block's own outcome is used instead. The block's own exception is
            // thrown, or its value is returned.
            if (state instanceof CompletedExceptionally) {
                if (!ignoreOwnCancellation) {
                    Throwable th = ((CompletedExceptionally) state).cause;
                    if (th instanceof TimeoutCancellationException && ((TimeoutCancellationException) th).coroutine == coroutine) {
                        if (invoke instanceof CompletedExceptionally) {
                            throw ((CompletedExceptionally) invoke).cause;
                        }
                        return invoke;
                    }
                }
                throw ((CompletedExceptionally) state).cause;
            }
            invoke = ViewHost.unboxState(state);
            return invoke;
        } catch (Throwable undeclared) {
            // rethrowUnchecked lets checked throwables leave without a throws clause on this
            // method.
            throw rethrowUnchecked(undeclared);
        }
    }

    /**
     * Renders a window of the array the way a collection's toString does. For example, elements 1,
     * null and 'a' give "[1, null, a]". An element that is the collection itself prints as "(this
     * Collection)", which keeps a self-containing collection from recursing forever.
     */
    public static final String arrayToString(Object[] array, int i, int elementCount, Collection collection) {
        // The capacity is only an estimate of three chars per element plus brackets. Elements read
        // are array[i] to array[i + elementCount - 1].
        StringBuilder sb = new StringBuilder((elementCount * 3) + 2);
        sb.append("[");
        for (int elementIndex = 0; elementIndex < elementCount; elementIndex++) {
            if (elementIndex > 0) {
                sb.append(", ");
            }
            Object obj = array[i + elementIndex];
            if (obj == collection) {
                sb.append("(this Collection)");
            } else {
                sb.append(obj);
            }
        }
        sb.append("]");
        String result = sb.toString();
        return result;
    }

    public static void throwUninitialized(String name) {
        // Throws UninitializedPropertyAccessException naming the property. Frames up to the last
        // one from this class are trimmed first, so the trace starts at the caller that read the
        // property.
        kotlin.UninitializedPropertyAccessException unreachableStateException = new kotlin.UninitializedPropertyAccessException(ResultUtils.concat("lateinit property ", name, " has not been initialized"));
        trimStackTrace(unreachableStateException, SharedHelpers.class.getName());
        throw unreachableStateException;
    }

    /**
     * Looks up attribute i in the platform Animation_Activity style and returns the resource id it
     * points to, or -1 when the attribute is unset. The TypedArray is recycled before returning
     * because it is a pooled resource.
     */
    public static int resolveAttrResourceId(Context context, int i) {
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(android.R.style.Animation_Activity, new int[]{i});
        int resourceId = obtainStyledAttributes.getResourceId(0, -1);
        obtainStyledAttributes.recycle();
        return resourceId;
    }

    /**
     * Writes text as UTF-8. Opening a FileOutputStream without append replaces any existing
     * content, and a failure closes the stream through closeFinally, as readBytes does.
     */
    public static void writeText(File file, String text) throws IOException {
        Charset defaultCharset = kotlin.text.Charsets.UTF_8;
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        try {
            writeChunked(fileOutputStream, text, defaultCharset);
        } catch (Throwable primaryFailure) {
            try {
                throw primaryFailure;
            } finally {
                ParcelWriter.closeFinally(fileOutputStream, primaryFailure);
            }
        }
        fileOutputStream.close();
    }

    // Long texts are encoded in 8192-char chunks; a trailing unencoded char is carried into the next chunk.
    public static final void writeChunked(FileOutputStream fileOutputStream, String text, Charset charset) throws IOException {
        // Texts shorter than 16384 chars are encoded in one getBytes call; only longer ones are
        // streamed in chunks, which avoids one large byte array.
        if (text.length() < 16384) {
            byte[] bytes = text.getBytes(charset);
            fileOutputStream.write(bytes);
            return;
        }
        // REPLACE on malformed and unmappable input means lone surrogates are written as the
        // charset's replacement bytes instead of failing.
        CharsetEncoder encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
        CharBuffer charBuffer = CharBuffer.allocate(8192);
        // The output buffer is sized for the worst case of 8192 chars: maxBytesPerChar rounded up,
        // times 8192. UTF-8's encoder reports 3.0, which gives 24576 bytes.
        ByteBuffer outBuffer = ByteBuffer.allocate((int) (((float) 8192) * ((float) Math.ceil(encoder.maxBytesPerChar()))));
        int i = 0;
        int nextStart;
        for (int chunkStart = 0; chunkStart < text.length(); chunkStart = nextStart) {
            // i counts the chars carried over at the start of the buffer, 0 or 1, and the chunk
            // fills the rest. With one carried char, a chunk takes 8191 new chars.
            int min = Math.min(8192 - i, text.length() - chunkStart);
            int chunkEnd = chunkStart + min;
            char[] array = charBuffer.array();
            text.getChars(chunkStart, chunkEnd, array, i);
            ((Buffer) charBuffer).limit(i + min);
            // endOfInput is true only for the last chunk, so a high surrogate still pending at the
            // very end is treated as malformed and replaced, not left unwritten.
            boolean endOfInput = chunkEnd == text.length();
            // Any encoder result other than underflow fails with "Check failed." and nothing
            // further is written.
            if (!encoder.encode(charBuffer, outBuffer, endOfInput).isUnderflow()) {
                ThrowHelper.throwIllegalStateMessage("Check failed.");
                return;
            }
            fileOutputStream.write(outBuffer.array(), 0, outBuffer.position());
            // An unconsumed char means the encoder is waiting for more input, such as a high
            // surrogate whose low half begins the next chunk. It is copied to index 0 and i is set
            // to 1, so it is encoded together with its partner.
            if (charBuffer.position() != charBuffer.limit()) {
                charBuffer.put(0, charBuffer.get());
                i = 1;
            } else {
                i = 0;
            }
            ((Buffer) charBuffer).clear();
            ((Buffer) outBuffer).clear();
            nextStart = chunkEnd;
        }
    }

    // Capacity -2 selects the default buffer size, -1 a conflated channel.
    public static final BufferedChannel createChannel(int capacity, BufferOverflow policy, Function1 onUndelivered) {
        // Example mapping: capacity 5 with DROP_LATEST gives ConflatedBufferedChannel(5,
        // DROP_LATEST), and capacity 5 with SUSPEND gives BufferedChannel(5).
        BufferOverflow suspend = BufferOverflow.SUSPEND;
        if (capacity != -2) {
            if (capacity == -1) {
                // The conflated value -1 is allowed only with the default SUSPEND policy, and
                // becomes a one-slot channel that drops the oldest element. Any other policy is
                // rejected with an error message.
                if (policy == suspend) {
                    return new ConflatedBufferedChannel(1, BufferOverflow.DROP_OLDEST, onUndelivered);
                }
                ThrowHelper.throwIllegalArgumentMessage("CONFLATED capacity cannot be used with non-default onBufferOverflow");
                return null;
            } else if (capacity == 0) {
                // Capacity 0 with SUSPEND stays a zero-capacity BufferedChannel. With a dropping
                // policy it becomes a one-slot channel using that policy, since there must be a
                // slot to drop from.
                return policy == suspend ? new BufferedChannel(0, onUndelivered) : new ConflatedBufferedChannel(1, policy, onUndelivered);
            } else if (capacity != Integer.MAX_VALUE) {
                return policy == suspend ? new BufferedChannel(capacity, onUndelivered) : new ConflatedBufferedChannel(capacity, policy, onUndelivered);
            } else {
                // Integer.MAX_VALUE ignores the overflow policy, because a buffer of that size is
                // never reported as full.
                return new BufferedChannel(Integer.MAX_VALUE, onUndelivered);
            }
        } else if (policy == suspend) {
            // Capacity -2 with SUSPEND takes its size from ChannelSettings.DEFAULT_BUFFER; with
            // any other policy it becomes a one-slot channel with that policy.
            return new BufferedChannel(ChannelSettings.DEFAULT_BUFFER, onUndelivered);
        } else {
            return new ConflatedBufferedChannel(1, policy, onUndelivered);
        }
    }

    public static BufferedChannel createChannelWithDefaults(int capacity, BufferOverflow policy, int mask) {
        // When mask has its 2 bit set, the policy argument is ignored and SUSPEND is used, so mask
        // 2 with DROP_OLDEST still yields SUSPEND. No undelivered-element handler is ever passed.
        return createChannel(capacity, (mask & 2) != 0 ? BufferOverflow.SUSPEND : policy, null);
    }

    // Below API 19 addSuppressed is invoked through reflection when available.
    public static void addSuppressedSafely(Throwable th, Throwable exception) {
        try {
            // Throwable.addSuppressed throws IllegalArgumentException when a throwable would
            // suppress itself, so that case is skipped.
            if (th != exception) {
                Integer apiLevel = ApiLevel.current;
                // A null ApiLevel.current takes the direct call. Below 19, nothing is attached
                // when the reflective method is unavailable.
                if (apiLevel != null && apiLevel.intValue() < 19) {
                    Method addSuppressedMethod = SuppressedMethods.addSuppressedMethod;
                    if (addSuppressedMethod != null) {
                        addSuppressedMethod.invoke(th, exception);
                        return;
                    }
                } else {
                    th.addSuppressed(exception);
                }
            }
        } catch (Throwable undeclared) {
            // Failures from the reflective invoke or from addSuppressed are rethrown unchecked.
            throw rethrowUnchecked(undeclared);
        }
    }

    /**
     * Appends one element the way a join helper does. A non-null routeHook maps the element to a
     * CharSequence. Otherwise null and CharSequence values are appended as they are (null appends
     * "null"), a Character appends its char, and anything else appends its toString().
     */
    public static void appendElement(StringBuilder sb, Object obj, RouteHook routeHook) {
        if (routeHook != null) {
            sb.append((CharSequence) routeHook.invoke(obj));
        } else if (obj == null ? true : obj instanceof CharSequence) {
            sb.append((CharSequence) obj);
        } else if (obj instanceof Character) {
            sb.append(((Character) obj).charValue());
        } else {
            sb.append((CharSequence) obj.toString());
        }
    }

    /**
     * A null first argument equals only null; otherwise the first argument's equals decides, with
     * no identity shortcut.
     */
    public static boolean bothNullOrEqual(Object obj, Object otherValue) {
        if (obj == null) {
            return otherValue == null;
        }
        return obj.equals(otherValue);
    }

    /**
     * Finds the hosting Activity, takes its maximum window bounds, and sends width, height and
     * screen density to the Flutter JNI display-metrics update, with 0 as the first argument.
     * Nothing happens when the context chain holds no Activity.
     */
    public static void applyDisplayMetrics(Context context, FlutterEngineHolder flutterEngine) {
        try {
            Activity activity = findActivity(context);
            if (activity != null) {
                int metricsType = MetricsType.DEFAULT;
                int sdkInt = Build.VERSION.SDK_INT;
                Rect rect;
                // API 30 and up use WindowManager's maximum window metrics. Older versions use the
                // default display's real size, which includes system decoration areas, as a rect
                // anchored at 0,0.
                if (sdkInt >= Build.VERSION_CODES.R) {
                    rect = activity.getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds();
                } else {
                    Object systemService = activity.getSystemService("window");
                    Display defaultDisplay = ((WindowManager) systemService).getDefaultDisplay();
                    Point point = new Point();
                    defaultDisplay.getRealSize(point);
                    rect = new Rect(0, 0, point.x, point.y);
                }
                WindowInsetsCompat insets;
                if (sdkInt >= Build.VERSION_CODES.R) {
                    if (sdkInt < Build.VERSION_CODES.R) {
                        throw new Exception("Incompatible SDK version");
                    }
                    insets = InsetsFactory.INSTANCE.fromContext(activity);
                } else {
                    // The builder picks its implementation by SDK level itself.
                    insets = new WindowInsetsCompat.Builder().build();
                }
                int left = rect.left;
                int top = rect.top;
                int right = rect.right;
                int bottom = rect.bottom;
                // The bounds must be ordered; for example, left 0, top 0, right 1080, bottom 2400
                // passes and sends width 1080 and height 2400. An inverted pair is reported with
                // both values in the message.
                if (left <= right) {
                    if (top <= bottom) {
                        float width = new Rect(left, top, right, bottom).width();
                        float height = new Rect(left, top, right, bottom).height();
                        float density = context.getResources().getDisplayMetrics().density;
                        flutterEngine.flutterJni.updateDisplayMetrics(0, width, height, density);
                        return;
                    }
                    ThrowHelper.throwIllegalArgumentMessage(ResultUtils.describeRange(top, bottom, "top must be less than or equal to bottom, top: ", ", bottom: "));
                    return;
                }
                ThrowHelper.throwIllegalArgumentMessage(ResultUtils.describeRange(left, right, "Left must be less than or equal to right, left: ", ", right: "));
            }
        } catch (Throwable undeclared) {
            // Any failure, including checked ones from the system calls, is rethrown unchecked.
            throw rethrowUnchecked(undeclared);
        }
    }

    /**
     * Throws NullPointerException carrying the given message when obj is null; any other value
     * passes silently.
     */
    public static void requireNonNullWithMessage(Object obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
    }

    // Reads a tombstone protobuf: signal info, abort message, causes and the backtrace of the crashing thread.
    public static Tombstone parseTombstone(InputStream input) throws IOException {
        // The outer reader is given 16777216, which is 16 MiB, where each nested reader below is
        // given the exact length of its own byte array.
        TombstoneReader tombstoneReader = new TombstoneReader(input, 16777216L);
        ArrayList causes = new ArrayList<>();
        ArrayList threads = new ArrayList<>();
        String abortMessage = "";
        SignalInfo signalInfo = null;
        int threadId = 0;
        int processId = 0;
        while (true) {
            Long tag = tombstoneReader.readOptionalVarint();
            // A null tag ends the loop; every other tag is either handled or skipped by wire type,
            // so unknown fields never stop parsing.
            if (tag == null) {
                break;
            }
            long tagValue = tag;
            // A protobuf tag holds the field number above three wire-type bits. Tag 0x52 (82)
            // gives field 10 with wire type 2, length-delimited; wire type 0 is a varint.
            int field = (int) (tagValue >>> 3);
            int wireType = (int) (tagValue & 7L);
            // Field 5 gives the process id and field 6 the crashing thread id. If either appears
            // more than once, the last value wins.
            if (field == 5 && wireType == 0) {
                processId = (int) tombstoneReader.readVarint();
                continue;
            }
            if (field == 6 && wireType == 0) {
                threadId = (int) tombstoneReader.readVarint();
                continue;
            }
            // Signal details form a nested message of at most 65536 bytes, copied out and parsed
            // with its own reader so its field numbers do not clash with the outer ones.
            if (field == 10 && wireType == 2) {
                byte[] signalBytes = tombstoneReader.readBytes(65536);
                TombstoneReader signalReader = new TombstoneReader(new ByteArrayInputStream(signalBytes), signalBytes.length);
                String signalName = "";
                String codeName = "";
                long faultAddress = 0L;
                int signalNumber = 0;
                int code = 0;
                int hasFaultAddress = 0;
                int hasSender = 0;
                int senderUid = 0;
                while (true) {
                    Long signalTag = signalReader.readOptionalVarint();
                    if (signalTag == null) {
                        break;
                    }
                    long signalTagValue = signalTag;
                    int signalField = (int) (signalTagValue >>> 3);
                    int signalWireType = (int) (signalTagValue & 7L);
                    if (signalField == 1 && signalWireType == 0) {
                        signalNumber = (int) signalReader.readVarint();
                    } else if (signalField == 2 && signalWireType == 2) {
                        signalName = signalReader.readString(32);
                    } else if (signalField == 3 && signalWireType == 0) {
                        code = (int) signalReader.readVarint();
                    } else if (signalField == 4 && signalWireType == 2) {
                        codeName = signalReader.readString(32);
                    } else if (signalField == 5 && signalWireType == 0) {
                        // Fields 5 and 8 are presence flags; only when they are non-zero do the
                        // sender uid and fault address become non-null below.
                        hasSender = signalReader.readVarint() != 0L ? 1 : 0;
                    } else if (signalField == 6 && signalWireType == 0) {
                        senderUid = (int) signalReader.readVarint();
                    } else if (signalField == 8 && signalWireType == 0) {
                        hasFaultAddress = signalReader.readVarint() != 0L ? 1 : 0;
                    } else if (signalField == 9 && signalWireType == 0) {
                        faultAddress = signalReader.readVarint();
                    } else {
                        signalReader.skipField(signalWireType);
                    }
                }
                // Names missing from the tombstone are filled in from NativeCrashCapture using the
                // signal number, and the code as well for the code name.
                if (signalName.length() == 0) {
                    signalName = NativeCrashCapture.describeSignal(signalNumber);
                }
                if (codeName.length() == 0) {
                    codeName = NativeCrashCapture.describeCode(signalNumber, code);
                }
                Long faultValue = hasFaultAddress != 0 ? Long.valueOf(faultAddress) : null;
                Integer senderValue = hasSender != 0 ? Integer.valueOf(senderUid) : null;
                signalInfo = new SignalInfo(signalNumber, signalName, code, codeName, faultValue, senderValue);
            } else if (field == 14 && wireType == 2) {
                // The abort message is read as a string with a limit of 512.
                abortMessage = tombstoneReader.readString(512);
            } else if (field == 15 && wireType == 2) {
                // From each cause entry only the first tag-10 field, field 1 length-delimited, is
                // kept as text. An entry without one adds nothing to causes.
                byte[] causeBytes = tombstoneReader.readBytes(65536);
                TombstoneReader causeReader = new TombstoneReader(new ByteArrayInputStream(causeBytes), causeBytes.length);
                String causeText;
                while (true) {
                    Long causeTag = causeReader.readOptionalVarint();
                    if (causeTag == null) {
                        causeText = null;
                        break;
                    }
                    long causeTagValue = causeTag;
                    if (causeTagValue == 10L) {
                        causeText = causeReader.readString(512);
                        break;
                    }
                    causeReader.skipField((int) (causeTagValue & 7L));
                }
                if (causeText != null) {
                    causes.add(causeText);
                }
            } else if (field == 16 && wireType == 2) {
                // Thread entries carry an explicit length. Any entry longer than 524288 bytes is
                // skipped without being buffered.
                long length = tombstoneReader.readVarint();
                if (length <= 524288L) {
                    byte[] threadBytes = tombstoneReader.readExact((int) length);
                    TombstoneReader threadReader = new TombstoneReader(new ByteArrayInputStream(threadBytes), threadBytes.length);
                    int id;
                    while (true) {
                        Long threadTag = threadReader.readOptionalVarint();
                        if (threadTag == null) {
                            id = 0;
                            break;
                        }
                        long threadTagValue = threadTag;
                        // Tag 8 is field 1 as a varint and holds the thread's id; a thread entry
                        // without one gets id 0.
                        if (threadTagValue == 8L) {
                            id = (int) threadReader.readVarint();
                            break;
                        }
                        threadReader.skipField((int) (threadTagValue & 7L));
                    }
                    // Threads are kept when they match the crashing tid, or any thread while no
                    // tid has been seen, so order matters. If field 16 comes before field 6,
                    // unrelated threads may be kept. At most four are held.
                    if ((threadId == 0 || id == threadId) && threads.size() < 4) {
                        threads.add(new CacheKey(Integer.valueOf(id), threadBytes));
                    }
                } else {
                    tombstoneReader.skip(length);
                }
            } else {
                tombstoneReader.skipField(wireType);
            }
        }
        // A tombstone without a signal section yields null, however many other fields were read.
        if (signalInfo == null) {
            return null;
        }
        int size = threads.size();
        int index = 0;
        Object candidate;
        // The kept thread whose id equals threadId is chosen. If none matches, the first kept
        // thread is used, and if none were kept there is no backtrace.
        do {
            if (index >= size) {
                candidate = null;
                break;
            }
            candidate = threads.get(index);
            index++;
        } while (((Number) ((CacheKey) candidate).first).intValue() != threadId);
        CacheKey crashedThread = (CacheKey) candidate;
        if (crashedThread == null) {
            crashedThread = (CacheKey) (threads.isEmpty() ? null : threads.get(0));
        }
        NamedFrames backtrace;
        if (crashedThread != null) {
            byte[] threadBytes = (byte[]) crashedThread.second;
            TombstoneReader threadReader = new TombstoneReader(new ByteArrayInputStream(threadBytes), threadBytes.length);
            byte[] backtraceBytes;
            while (true) {
                Long threadTag = threadReader.readOptionalVarint();
                if (threadTag == null) {
                    // A thread without that field gives empty bytes, and so an empty name and no
                    // frames.
                    backtraceBytes = new byte[0];
                    break;
                }
                long threadTagValue = threadTag;
                // Tag 18 is field 2, length-delimited. That nested message's field 2 supplies the
                // name string, and each of its field-4 entries is one frame.
                if (threadTagValue == 18L) {
                    backtraceBytes = threadReader.readBytes(threadBytes.length);
                    break;
                }
                threadReader.skipField((int) (threadTagValue & 7L));
            }
            TombstoneReader backtraceReader = new TombstoneReader(new ByteArrayInputStream(backtraceBytes), backtraceBytes.length);
            ArrayList frameList = new ArrayList<>();
            String backtraceName = "";
            while (true) {
                Long backtraceTag = backtraceReader.readOptionalVarint();
                if (backtraceTag == null) {
                    break;
                }
                long backtraceTagValue = backtraceTag;
                int backtraceField = (int) (backtraceTagValue >>> 3);
                int backtraceWireType = (int) (backtraceTagValue & 7L);
                if (backtraceField == 2 && backtraceWireType == 2) {
                    backtraceName = backtraceReader.readString(64);
                } else if (backtraceField == 4 && backtraceWireType == 2) {
                    byte[] frameBytes = backtraceReader.readBytes(backtraceBytes.length);
                    TombstoneReader frameReader = new TombstoneReader(new ByteArrayInputStream(frameBytes), frameBytes.length);
                    String fileName = "";
                    String functionName = "";
                    String buildId = "";
                    long pc = 0L;
                    long functionOffset = 0L;
                    while (true) {
                        Long frameTag = frameReader.readOptionalVarint();
                        if (frameTag == null) {
                            break;
                        }
                        long frameTagValue = frameTag;
                        int frameField = (int) (frameTagValue >>> 3);
                        int frameWireType = (int) (frameTagValue & 7L);
                        // Frame fields used: 1 is the pc, 4 the function name, 5 the offset into
                        // the function, 6 the file path and 8 the build id. All other fields are
                        // skipped.
                        if (frameField == 1 && frameWireType == 0) {
                            pc = frameReader.readVarint();
                        } else if (frameField == 4 && frameWireType == 2) {
                            functionName = frameReader.readString(512);
                        } else if (frameField == 5 && frameWireType == 0) {
                            functionOffset = frameReader.readVarint();
                        } else if (frameField == 6 && frameWireType == 2) {
                            fileName = frameReader.readString(512);
                        } else if (frameField == 8 && frameWireType == 2) {
                            buildId = frameReader.readString(128);
                        } else {
                            frameReader.skipField(frameWireType);
                        }
                    }
                    // Keeps only the base names of the archive and of the entry after '!'.
                    String archive = StringUtils.substringBefore(fileName, '!', fileName);
                    String entry = StringUtils.substringAfter(fileName, '!', "");
                    String module = StringUtils.substringAfterLast(archive, '/', archive);
                    // Example: a path "/data/app/x/base.apk!lib/arm64/libfoo.so" becomes
                    // "base.apk!libfoo.so", while "/system/lib64/libc.so" has no entry and becomes
                    // "libc.so".
                    if (entry.length() != 0) {
                        module = ResultUtils.concat(module, "!", StringUtils.substringAfterLast(entry, '/', entry));
                    }
                    StackFrame frame = new StackFrame(pc, module, functionName, functionOffset, buildId);
                    // Only the first 48 frames are kept; later frames are still parsed so the
                    // reader stays in step, then dropped.
                    if (frameList.size() < 48) {
                        frameList.add(frame);
                    }
                } else {
                    backtraceReader.skipField(backtraceWireType);
                }
            }
            backtrace = new NamedFrames(backtraceName, frameList);
        } else {
            backtrace = null;
        }
        int signalNumber = signalInfo.number;
        String signalName = signalInfo.name;
        int code = signalInfo.code;
        String codeName = signalInfo.codeName;
        Long faultAddress = signalInfo.faultAddress;
        Integer senderUid = signalInfo.senderUid;
        String name;
        if (backtrace != null) {
            name = (String) backtrace.name;
        } else {
            name = null;
        }
        // With no backtrace, the thread name becomes "" and the frame list an empty list, so
        // Tombstone never receives null for either.
        String threadName = name == null ? "" : name;
        List foundFrames;
        if (backtrace != null) {
            foundFrames = (ArrayList) backtrace.frames;
        } else {
            foundFrames = null;
        }
        List frames = foundFrames == null ? kotlin.collections.EmptyList.INSTANCE : foundFrames;
        return new Tombstone(signalNumber, signalName, code, codeName, faultAddress, senderUid, abortMessage, causes, threadName, threadId, processId, frames);
    }

    /**
     * Structural equality. Byte, int and long arrays use Arrays.equals. Double and float arrays,
     * and boxed Double and Float, compare through equalsDouble and equalsFloat, so -0.0 matches
     * 0.0 and NaN matches NaN. Object arrays and Lists compare element by element, recursively.
     * Maps match each key with a linear deepEquals search, and everything else uses equals.
     * Mismatched kinds or lengths give false.
     */
    public static boolean deepEquals(Object obj, Object otherValue) {
        if (obj == otherValue) {
            return true;
        }
        if (obj == null || otherValue == null) {
            return false;
        }
        if ((obj instanceof byte[]) && (otherValue instanceof byte[])) {
            return Arrays.equals((byte[]) obj, (byte[]) otherValue);
        }
        if ((obj instanceof int[]) && (otherValue instanceof int[])) {
            return Arrays.equals((int[]) obj, (int[]) otherValue);
        }
        if ((obj instanceof long[]) && (otherValue instanceof long[])) {
            return Arrays.equals((long[]) obj, (long[]) otherValue);
        }
        if ((obj instanceof double[]) && (otherValue instanceof double[])) {
            double[] doubles = (double[]) obj;
            double[] otherDoubles = (double[]) otherValue;
            if (doubles.length == otherDoubles.length) {
                int length = doubles.length;
                for (int i = 0; i < length; i++) {
                    if (!equalsDouble(doubles[i], otherDoubles[i])) {
                        return false;
                    }
                }
                return true;
            }
        } else if ((obj instanceof float[]) && (otherValue instanceof float[])) {
            float[] floats = (float[]) obj;
            float[] otherFloats = (float[]) otherValue;
            if (floats.length == otherFloats.length) {
                int arrayLength = floats.length;
                for (int elementIndex = 0; elementIndex < arrayLength; elementIndex++) {
                    if (!equalsFloat(floats[elementIndex], otherFloats[elementIndex])) {
                        return false;
                    }
                }
                return true;
            }
        } else if ((obj instanceof Object[]) && (otherValue instanceof Object[])) {
            Object[] objects = (Object[]) obj;
            Object[] otherObjects = (Object[]) otherValue;
            if (objects.length == otherObjects.length) {
                int arrayLength = objects.length;
                for (int elementIndex = 0; elementIndex < arrayLength; elementIndex++) {
                    if (!deepEquals(objects[elementIndex], otherObjects[elementIndex])) {
                        return false;
                    }
                }
                return true;
            }
        } else if ((obj instanceof List) && (otherValue instanceof List)) {
            List list = (List) obj;
            List otherList = (List) otherValue;
            if (list.size() == otherList.size()) {
                Iterator it = list.iterator();
                Iterator otherIterator = otherList.iterator();
                // The sizes are already equal, so both iterators run out together and every pair
                // is compared.
                while (it.hasNext() && otherIterator.hasNext()) {
                    if (!deepEquals(it.next(), otherIterator.next())) {
                        return false;
                    }
                }
                return true;
            }
        } else if ((obj instanceof Map) && (otherValue instanceof Map)) {
            Map map = (Map) obj;
            Map otherMap = (Map) otherValue;
            // Each key is looked up by scanning the other map's entries with deepEquals, not by
            // hashing, so array keys with equal content still match. The cost grows with the
            // product of the two sizes.
            if (map.size() == otherMap.size()) {
                for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                    Object key = entry.getKey();
                    Iterator candidateIterator = otherMap.entrySet().iterator();
                    Map.Entry otherEntry;
                    while (true) {
                        if (!candidateIterator.hasNext()) {
                            return false;
                        }
                        otherEntry = (Map.Entry) candidateIterator.next();
                        if (deepEquals(key, otherEntry.getKey())) {
                            break;
                        }
                    }
                    if (!deepEquals(entry.getValue(), otherEntry.getValue())) {
                        return false;
                    }
                }
                return true;
            }
        } else if ((obj instanceof Double) && (otherValue instanceof Double)) {
            return equalsDouble(((Number) obj).doubleValue(), ((Number) otherValue).doubleValue());
        } else {
            if ((obj instanceof Float) && (otherValue instanceof Float)) {
                return equalsFloat(((Number) obj).floatValue(), ((Number) otherValue).floatValue());
            }
            return obj.equals(otherValue);
        }
        return false;
    }

    /**
     * Hash consistent with deepEquals: -0.0 is normalised to 0.0 before taking bits, and
     * doubleToLongBits and floatToIntBits give all NaNs one pattern, so values deepEquals treats
     * as equal also hash alike. Arrays and Lists use the 31-multiplier polynomial starting at 1;
     * for example, double[]{-0.0} gives 31 * 1 + 0 = 31.
     */
    public static int deepHashCode(Object obj) {
        if (obj == null) {
            return 0;
        }
        if (obj instanceof byte[]) {
            return Arrays.hashCode((byte[]) obj);
        }
        if (obj instanceof int[]) {
            return Arrays.hashCode((int[]) obj);
        }
        if (obj instanceof long[]) {
            return Arrays.hashCode((long[]) obj);
        }
        if (obj instanceof double[]) {
            double[] doubles = (double[]) obj;
            int length = doubles.length;
            int i = 1;
            int elementIndex = 0;
            while (elementIndex < length) {
                double d = doubles[elementIndex];
                if (d == 0.0d) {
                    d = 0.0d;
                }
                long doubleToLongBits = Double.doubleToLongBits(d);
                elementIndex++;
                // The 64-bit pattern is folded into an int by XOR of its high and low halves, the
                // same folding Double.hashCode uses.
                i = (i * 31) + ((int) (doubleToLongBits ^ (doubleToLongBits >>> 32)));
            }
            return i;
        } else if (obj instanceof float[]) {
            float[] floats = (float[]) obj;
            int arrayLength = floats.length;
            int combinedHash = 1;
            int elementIndex = 0;
            while (elementIndex < arrayLength) {
                float f = floats[elementIndex];
                if (f == 0.0f) {
                    f = 0.0f;
                }
                combinedHash = (combinedHash * 31) + Float.floatToIntBits(f);
                elementIndex++;
            }
            return combinedHash;
        } else if (obj instanceof Object[]) {
            int combinedHash = 1;
            for (Object arrayElement : (Object[]) obj) {
                combinedHash = (combinedHash * 31) + deepHashCode(arrayElement);
            }
            return combinedHash;
        } else if (obj instanceof List) {
            int combinedHash = 1;
            for (Object listElement : (Iterable) obj) {
                combinedHash = (combinedHash * 31) + deepHashCode(listElement);
            }
            return combinedHash;
        } else if (obj instanceof Map) {
            // Map entries are summed, with each entry's key hash times 31 XOR its value hash, so
            // iteration order does not change the result.
            int combinedHash = 0;
            for (Map.Entry entry : (Set<Map.Entry>) ((Map) obj).entrySet()) {
                combinedHash += deepHashCode(entry.getValue()) ^ (deepHashCode(entry.getKey()) * 31);
            }
            return combinedHash;
        } else if (obj instanceof Double) {
            double doubleValue = ((Number) obj).doubleValue();
            long valueBits = Double.doubleToLongBits(doubleValue != 0.0d ? doubleValue : 0.0d);
            return (int) (valueBits ^ (valueBits >>> 32));
        } else if (!(obj instanceof Float)) {
            return obj.hashCode();
        } else {
            float floatValue = ((Number) obj).floatValue();
            return Float.floatToIntBits(floatValue != 0.0f ? floatValue : 0.0f);
        }
    }

    // Treats 0.0 and -0.0 as equal, and NaN as equal to NaN.
    public static boolean equalsDouble(double d, double otherValue) {
        if (d == 0.0d) {
            d = 0.0d;
        }
        if (otherValue == 0.0d) {
            otherValue = 0.0d;
        }
        return d == otherValue || (Double.isNaN(d) && Double.isNaN(otherValue));
    }

    /**
     * Identity is checked first, then obj.equals; a null obj equals only a null otherValue.
     */
    public static boolean equalsNullSafe(Object obj, Object otherValue) {
        return obj == otherValue || (obj != null && obj.equals(otherValue));
    }

    /**
     * Float counterpart of equalsDouble. For example, (NaN, NaN) gives true where == gives false,
     * and (-0.0f, 0.0f) gives true.
     */
    public static boolean equalsFloat(float f, float otherValue) {
        if (f == 0.0f) {
            f = 0.0f;
        }
        if (otherValue == 0.0f) {
            otherValue = 0.0f;
        }
        return f == otherValue || (Float.isNaN(f) && Float.isNaN(otherValue));
    }

    /**
     * Unwraps the ContextWrapper chain recursively until an Activity is found. It returns null for
     * a null context or when the chain ends in a context that is neither an Activity nor a
     * wrapper.
     */
    public static Activity findActivity(Context context) {
        if (context == null) {
            return null;
        }
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (!(context instanceof ContextWrapper)) {
            return null;
        }
        Context baseContext = ((ContextWrapper) context).getBaseContext();
        return findActivity(baseContext);
    }

    /**
     * Maps a primitive Class to its wrapper, for example int to Integer and void to Void, and
     * returns non-primitive classes unchanged. The switch on the name's hash only narrows the
     * choice, and equals confirms each name before a wrapper is returned.
     */
    public static final Class boxedClassOf(ClassReference typeRef) {
        Class cls = typeRef.jClass;
        if (cls.isPrimitive()) {
            String name = cls.getName();
            switch (name.hashCode()) {
                case -1325958191:
                    if (name.equals("double")) {
                        return Double.class;
                    }
                    break;
                case 104431:
                    if (name.equals("int")) {
                        return Integer.class;
                    }
                    break;
                case 3039496:
                    if (name.equals("byte")) {
                        return Byte.class;
                    }
                    break;
                case 3052374:
                    if (name.equals("char")) {
                        return Character.class;
                    }
                    break;
                case 3327612:
                    if (name.equals("long")) {
                        return Long.class;
                    }
                    break;
                case 3625364:
                    if (name.equals("void")) {
                        return Void.class;
                    }
                    break;
                case 64711720:
                    if (name.equals("boolean")) {
                        return Boolean.class;
                    }
                    break;
                case 97526364:
                    if (name.equals("float")) {
                        return Float.class;
                    }
                    break;
                case 109413500:
                    if (name.equals("short")) {
                        return Short.class;
                    }
                    break;
            }
        }
        return cls;
    }

    /**
     * On API 34 and up the typed BundleCompat lookup is used. Earlier versions use the untyped
     * getParcelable and return its value only if it is an instance of clazz, so a missing key or a
     * wrong type gives null.
     */
    public static Object getParcelableCompat(Bundle bundle, String key, Class clazz) {
        Object parcelable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            parcelable = BundleCompat.getParcelable(bundle, key, clazz);
        } else {
            parcelable = bundle.getParcelable(key);
            if (!clazz.isInstance(parcelable)) {
                return null;
            }
        }
        return parcelable;
    }

    /**
     * Reads four attributes through StyleableAttrs.OPTIONS, at indexes 0, 9, 8 and 10 of that
     * array, with defaults 1, 1, false and false. These indexes must keep matching the attribute
     * order in that array. The TypedArray is recycled before returning.
     */
    public static StyleOptions parseStyleOptions(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        StyleOptions styleOptions = new StyleOptions();
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, StyleableAttrs.OPTIONS, defStyleAttr, defStyleRes);
        styleOptions.primaryMode = obtainStyledAttributes.getInt(0, 1);
        styleOptions.secondaryMode = obtainStyledAttributes.getInt(9, 1);
        styleOptions.primaryFlag = obtainStyledAttributes.getBoolean(8, false);
        styleOptions.secondaryFlag = obtainStyledAttributes.getBoolean(10, false);
        obtainStyledAttributes.recycle();
        return styleOptions;
    }

    /**
     * Returns the nested Bundle stored under key. When it is absent or not a Bundle, it reports
     * through throwIllegalArgumentMessage with the key quoted in the message.
     */
    public static final Bundle getRequiredBundle(String key, Bundle bundle) {
        Bundle savedBundle = bundle.getBundle(key);
        if (savedBundle != null) {
            return savedBundle;
        }
        ThrowHelper.throwIllegalArgumentMessage(ResultUtils.concat("No valid saved state was found for the key '", key, "'. It may be missing, null, or not of the expected type. This can occur if the value was saved with a different type or if the saved state was modified unexpectedly."));
        return null;
    }

    /**
     * Hands the exception to each registered ServiceFactory handler in list order. It then
     * attaches a ContextDiagnostic for the failed context as a suppressed exception and passes the
     * exception to the current thread's uncaught-exception handler.
     */
    public static final void handleUncaughtException(CoroutineContext failedContext, Throwable exception) {
        for (ServiceFactory ctor : (List<ServiceFactory>) ServiceRegistry.providers) {
            try {
                ctor.handleException(exception);
            } catch (Throwable th) {
                // A handler that rethrows the same exception reports it as it is. A different
                // throwable is wrapped in a RuntimeException with the original attached as
                // suppressed, and the loop then moves on to the next provider.
                if (exception == th) {
                    th = exception;
                } else {
                    RuntimeException runtimeException = new RuntimeException("Exception while trying to handle coroutine exception", th);
                    addSuppressedSafely(runtimeException, exception);
                    th = runtimeException;
                }
                Thread currentThread = Thread.currentThread();
                Thread.UncaughtExceptionHandler uncaughtExceptionHandler = currentThread.getUncaughtExceptionHandler();
                try {
                    uncaughtExceptionHandler.uncaughtException(currentThread, th);
                } catch (Throwable ignored) {
                }
            }
        }
        try {
            addSuppressedSafely(exception, new ContextDiagnostic(failedContext));
        } catch (Throwable ignored) {
        }
        Thread reportingThread = Thread.currentThread();
        Thread.UncaughtExceptionHandler finalHandler = reportingThread.getUncaughtExceptionHandler();
        try {
            finalHandler.uncaughtException(reportingThread, exception);
        } catch (Throwable ignored) {
        }
    }

    // Maps a single-bit type flag (1..512) to its bit position.
    public static int typeToIndex(int i) {
        if (i == 1) {
            return 0;
        }
        if (i == 2) {
            return 1;
        }
        if (i == 4) {
            return 2;
        }
        if (i == 8) {
            return 3;
        }
        if (i == 16) {
            return 4;
        }
        if (i == 32) {
            return 5;
        }
        if (i == 64) {
            return 6;
        }
        if (i == 128) {
            return 7;
        }
        if (i == 256) {
            return 8;
        }
        if (i == 512) {
            return 9;
        }
        // Zero, values that are not a single bit such as 3, and values above 512 are all rejected
        // with the offending type in the message.
        ThrowHelper.throwIllegalArgumentMessage(ResultUtils.concatWithInt("type needs to be >= FIRST and <= LAST, type=", i));
        return 0;
    }

    /**
     * Loads the app's own manifest meta-data, with flag 128 being PackageManager.GET_META_DATA. It
     * returns an AppMetaData holding an API key, a settings string and the native library
     * directory. Each string comes from its first key, falling back to a second key, and is null
     * when the app has no meta-data.
     */
    public static AppMetaData readAppMetaData(Context context) {
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128);
        } catch (PackageManager.NameNotFoundException e) {
            // The app is looking up its own package, and any NameNotFoundException is wrapped in
            // an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
        BaseBundle bundle = applicationInfo.metaData;
        String apiKeyName = MetaDataKeys.OBFUSCATED_API_KEY.key;
        String testApiKeyName = MetaDataKeys.INTERNAL_OBFUSCATED_TEST_API_KEY.key;
        String settings = null;
        String apiKey;
        if (bundle == null) {
            apiKey = null;
        } else {
            apiKey = bundle.getString(apiKeyName, null);
            if (apiKey == null) {
                apiKey = bundle.getString(testApiKeyName);
            }
        }
        BaseBundle transactionsMeta = applicationInfo.metaData;
        String finishTransactionsName = MetaDataKeys.FINISH_TRANSACTIONS.key;
        if (transactionsMeta != null) {
            transactionsMeta.getString(finishTransactionsName, null);
        }
        BaseBundle observerMeta = applicationInfo.metaData;
        String observerModeName = MetaDataKeys.OBSERVER_MODE.key;
        if (observerMeta != null) {
            observerMeta.getString(observerModeName, null);
        }
        BaseBundle settingsMeta = applicationInfo.metaData;
        String dangerousSettingsName = MetaDataKeys.DANGEROUS_SETTINGS.key;
        String forceServerErrorsName = MetaDataKeys.FORCE_SERVER_ERRORS.key;
        if (settingsMeta != null) {
            settings = settingsMeta.getString(dangerousSettingsName, null);
            if (settings == null) {
                settings = settingsMeta.getString(forceServerErrorsName);
            }
        }
        String nativeLibraryDir = applicationInfo.nativeLibraryDir;
        return new AppMetaData(apiKey, settings, nativeLibraryDir);
    }

    /**
     * Compare-and-set under the future's monitor: listeners are replaced with
     * ListenerNode.SENTINEL only while they are still the expected node. Otherwise it returns
     * false and changes nothing.
     */
    public boolean casState(FutureState future, ListenerNode expected) {
        ListenerNode sentinel = ListenerNode.SENTINEL;
        synchronized (future) {
            if (future.listeners != expected) {
                return false;
            }
            future.listeners = sentinel;
        }
        return true;
    }

    /**
     * Same monitor-based compare-and-set for the value field; the comparison is by reference, not
     * equals.
     */
    public boolean casValue(FutureState future, Object expected, Object update) {
        synchronized (future) {
            if (future.value != expected) {
                return false;
            }
            future.value = update;
        }
        return true;
    }

    /**
     * Same monitor-based compare-and-set for the head of the waiter list.
     */
    public boolean casNext(FutureState future, WaiterNode expected, WaiterNode update) {
        synchronized (future) {
            if (future.waiters != expected) {
                return false;
            }
            future.waiters = update;
        }
        return true;
    }

    public void setNextLink(WaiterNode waiter, WaiterNode next) {
        // A plain field write with no lock, unlike the cas methods, which synchronize on the
        // future.
        waiter.next = next;
    }

    public void setOwnerThread(WaiterNode waiter, Thread thread) {
        waiter.thread = thread;
    }

    public SharedHelpers(int i) {
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any throwable, checked or not, leaves here
        // unchanged. The RuntimeException return type only lets callers write "throw
        // rethrowUnchecked(...)".
        throw (T) thrown;
    }
}

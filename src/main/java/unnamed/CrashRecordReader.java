/*
 * A two-argument function reference that opens a file by path read-only, reads a CrashRecord at
 * the given offset through NativeCrashCapture.readElfCoreNotes, and closes the file before
 * returning the record.
 */
package unnamed;

import java.io.RandomAccessFile;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

import st.nexoro.vpn.NativeCrashCapture;

public final class CrashRecordReader extends FunctionReferenceImpl implements Function2 {
    public CrashRecordReader(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        super(arity, receiver, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object path, Object offset) {
        try {
            String filePath = (String) path;
            // The offset may be any Number and is narrowed with longValue.
            long position = ((Number) offset).longValue();
            RandomAccessFile file = new RandomAccessFile(filePath, "r");
            CrashRecord record;
            try {
                record = NativeCrashCapture.readElfCoreNotes(file, position);
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    // On a read failure, the same throwable is rethrown while closeFinally closes
                    // the file and receives that throwable.
                    ParcelWriter.closeFinally(file, e);
                }
            }
            file.close();
            return record;
        } catch (Throwable thrown) {
            // Every throwable, checked ones included, is rethrown unchanged even though invoke
            // declares none.
            throw sneakyThrow(thrown);
        }
    }

    // lets checked I/O exceptions pass through a method that declares none
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

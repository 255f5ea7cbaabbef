/*
 * Turns crash records left by the previous process into reports at startup, then arms the native
 * fatal-signal handler again. install reads the signal record and the panic file from the
 * no-backup native-crash directory, passes them to CrashReporter, and deletes each file after one
 * attempt. buildSignalReport parses the key/value record, resolves each pc against the listed file
 * mappings, picks the top frame and hashes the signal name with the top frame's location into a
 * fingerprint. The other helpers read an APK's stored entries, find an ELF file's build id and
 * load segments, and format addresses, signal names and signal codes.
 */
package st.nexoro.vpn;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import unnamed.ApkEntry;
import unnamed.ByteArrays;
import unnamed.CacheKey;
import unnamed.CrashPayload;
import unnamed.CrashRecord;
import unnamed.CrashReporter;
import unnamed.ElfRange;
import unnamed.NativeFrame;
import unnamed.NativeFrameResolver;
import unnamed.NativeSymbol;
import unnamed.SharedHelpers;
import unnamed.ValueMapper;

/**
 * Native crash capture. The signal handler of the nexoro_crash library writes a record of a fatal
 * signal into native-crash/ and the process dies; at the next start install turns that record (and
 * a Rust panic message the native side left) into a crash report, then arms the handler again.
 */
public final class NativeCrashCapture {
    /**
     * Every member shown is static, so this instance carries no state.
     */
    public static final NativeCrashCapture INSTANCE = new NativeCrashCapture();

    private NativeCrashCapture() {
    }

    /**
     * Record written on a fatal signal, one "key value" per line: signal, code, fault (hex), pid,
     * tid, thread, time (ms), then "pc <hex>" per frame (innermost first) and "map <line of
     * /proc/self/maps>" per mapping.
     */
    static final String RECORD_FILE = "native-record.txt";

    /** Panic text the native side leaves for buildRustPanicReport. */
    static final String PANIC_FILE = "rust-panic.txt";

    /** Installs the fatal-signal handler; true when it is armed. Records go to directory/RECORD_FILE. */
    private static native boolean nativeInstall(String directory);

    public static void install(Context context) {
        // Lives under the no-backup files directory, the same directory passed to nativeInstall.
        File directory = new File(context.getNoBackupFilesDir(), "native-crash");
        // The pair's first element is passed as the app version and its second as the build.
        CacheKey version = CrashReporter.getAppVersion(context);
        File record = new File(directory, RECORD_FILE);
        if (record.isFile()) {
            try {
                CrashReporter.INSTANCE.safeWriteReport(context,
                        buildSignalReport(SharedHelpers.readText(record), (String) version.first, (String) version.second));
            } catch (Throwable e) {
                Log.w("ExampleCrash", "native crash record was not read", e);
            }
            // Deleted whether or not the report was written, so a bad record is tried once and not
            // on every start.
            record.delete();
        }
        File panic = new File(directory, PANIC_FILE);
        if (panic.isFile()) {
            try {
                CrashReporter.INSTANCE.safeWriteReport(context, CrashReporter.buildRustPanicReport(
                        SharedHelpers.readText(panic), panic.lastModified(), (String) version.first, (String) version.second));
            } catch (Throwable e) {
                Log.w("ExampleCrash", "rust panic record was not read", e);
            }
            panic.delete();
        }
        // The library is loaded once, with DartPhase's natives.
        if (!(Boolean) DartPhase.nativeAvailable.get() || !(directory.isDirectory() || directory.mkdirs())) {
            return;
        }
        try {
            // A false result is only logged, and a Throwable such as UnsatisfiedLinkError is
            // caught as well, so install never throws from here.
            if (!nativeInstall(directory.getAbsolutePath())) {
                Log.w("ExampleCrash", "native crash handler was not installed");
            }
        } catch (Throwable e) {
            Log.w("ExampleCrash", "native crash handler unavailable", e);
        }
    }

    /**
     * Lines without a space and unknown keys are skipped, and missing fields keep their defaults
     * (0 or ""). A malformed number throws NumberFormatException, which install catches.
     */
    static CrashPayload buildSignalReport(String text, String appVersion, String appBuild) throws Exception {
        int signal = 0;
        int code = 0;
        long fault = 0L;
        int pid = 0;
        long time = 0L;
        String thread = "";
        List<Long> pcs = new ArrayList<>();
        ArrayList<ElfRange> mappings = new ArrayList<>();
        for (String line : text.split("\n")) {
            int space = line.indexOf(' ');
            if (space < 0) continue;
            String key = line.substring(0, space);
            String value = line.substring(space + 1).trim();
            switch (key) {
                case "signal": signal = Integer.parseInt(value); break;
                case "code": code = Integer.parseInt(value); break;
                // Parsed as unsigned hex, with an optional "0x", so high addresses such as
                // 0xffffffff00000000 fit in a long.
                case "fault": fault = Long.parseUnsignedLong(stripHex(value), 16); break;
                case "pid": pid = Integer.parseInt(value); break;
                case "time": time = Long.parseLong(value); break;
                case "thread": thread = value; break;
                case "pc": pcs.add(Long.parseUnsignedLong(stripHex(value), 16)); break;
                case "map": {
                    ElfRange range = parseMapping(value);
                    if (range != null) mappings.add(range);
                    break;
                }
                default: break;
            }
        }
        // Only mappings backed by a file path are given to the resolver; parseMapping drops
        // anonymous ones.
        NativeFrameResolver resolver = new NativeFrameResolver(mappings, true);
        StringBuilder stack = new StringBuilder();
        NativeSymbol top = null;
        for (int i = 0; i < pcs.size(); i++) {
            long pc = pcs.get(i);
            NativeSymbol symbol = resolver.resolveFrame(pc);
            // The first resolved frame becomes top, and it is replaced once by the first in-app
            // frame if it is not in-app itself. For frames [libc, appA, appB] where the apps are
            // in-app, top ends as appA.
            if (symbol != null && (top == null || (!top.inApp && symbol.inApp))) top = symbol;
            // When the stack text reaches its limit, the loop stops, so later frames are neither
            // printed nor considered for top.
            if (!CrashReporter.appendWithinLimit(stack, new NativeFrame("pc", symbol, pc).format(i))) break;
        }
        String signalName = describeSignal(signal);
        String location = top == null ? "unknown" : top.name + "+" + toHexAddress(top.address);
        // Only the signal name and the location are hashed, so the pid, time, fault address and
        // the rest of the stack do not change the fingerprint.
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(("native|" + signalName + "|" + location).getBytes(StandardCharsets.UTF_8));
        String fingerprint = "native_crash_".concat(ByteArrays.joinToString(hash, "", new ValueMapper((byte) 12), 30));
        // Signal 11 with code 1 and fault 0x10 gives "SEGV_MAPERR fault addr 0x10".
        String message = describeCode(signal, code) + " fault addr " + toHexAddress(fault);
        // Fields are cut to fixed lengths: thread 80, message 240, version 40, build 12.
        return new CrashPayload("native_crash", time, truncate(thread, 80), signalName, truncate(message, 240),
                stack.toString(), fingerprint, truncate(appVersion, 40), truncate(appBuild, 12), pid);
    }

    private static String truncate(String text, int max) {
        // Cuts to the first max characters; shorter text is returned unchanged.
        return text.length() <= max ? text : text.substring(0, max);
    }

    private static String stripHex(String value) {
        return value.startsWith("0x") ? value.substring(2) : value;
    }

    /** "start-end perms offset dev inode path"; anonymous mappings (no path) are left out. */
    static ElfRange parseMapping(String line) {
        // The split stops at six parts, so a path containing spaces stays whole. "7f00-7f10 r-xp
        // 00001000 fd:01 123 /system/lib64/libc.so" gives start 0x7f00, end 0x7f10, offset 0x1000
        // and that path.
        String[] parts = line.trim().split("\\s+", 6);
        // Entries such as "[stack]", and lines with no path at all, fail this test and return
        // null.
        if (parts.length < 6 || !parts[5].startsWith("/")) return null;
        int dash = parts[0].indexOf('-');
        if (dash < 0) return null;
        return new ElfRange(Long.parseUnsignedLong(parts[0].substring(0, dash), 16),
                Long.parseUnsignedLong(parts[0].substring(dash + 1), 16),
                Long.parseUnsignedLong(parts[2], 16), parts[5]);
    }

    /** The stored entries of an APK (zip central directory), with where each entry's bytes start. */
    public static List<ApkEntry> readApkIndex(String path) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            long size = file.length();
            // The end record is 22 bytes followed by a comment of at most 65535 bytes, so the last
            // 65557 bytes hold it wherever it starts; smaller files are read whole.
            int tailLength = (int) Math.min(size, 65557L);
            byte[] tail = new byte[tailLength];
            file.seek(size - tailLength);
            file.readFully(tail);
            ByteBuffer end = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);
            int record = -1;
            // Scans backward from the last offset where the 22-byte record still fits, so the
            // signature nearest the end wins.
            for (int i = tailLength - 22; i >= 0; i--) {
                if (end.getInt(i) == 0x06054b50) {
                    record = i;
                    break;
                }
            }
            if (record < 0) throw new IOException("no zip end record");
            // Within the end record, +10 holds the entry count, +12 the directory size and +16 the
            // directory offset.
            int count = end.getShort(record + 10) & 0xffff;
            byte[] directory = new byte[end.getInt(record + 12)];
            file.seek(end.getInt(record + 16) & 0xffffffffL);
            file.readFully(directory);
            ByteBuffer central = ByteBuffer.wrap(directory).order(ByteOrder.LITTLE_ENDIAN);
            byte[] local = new byte[30];
            ByteBuffer localHeader = ByteBuffer.wrap(local).order(ByteOrder.LITTLE_ENDIAN);
            List<ApkEntry> entries = new ArrayList<>();
            int at = 0;
            for (int i = 0; i < count; i++) {
                if (central.getInt(at) != 0x02014b50) throw new IOException("bad zip central directory");
                int nameLength = central.getShort(at + 28) & 0xffff;
                // The 46-byte fixed header is followed by the name, extra and comment, whose
                // lengths sit at +28, +30 and +32.
                int skip = nameLength + (central.getShort(at + 30) & 0xffff) + (central.getShort(at + 32) & 0xffff);
                // Only stored entries can be mapped straight from the APK.
                if ((central.getShort(at + 10) & 0xffff) == 0) {
                    long headerOffset = central.getInt(at + 42) & 0xffffffffL;
                    file.seek(headerOffset);
                    file.readFully(local);
                    // Data begins after the 30-byte local header plus the local name and extra
                    // lengths (at 26 and 28), which can differ from the central copy. A header at
                    // 1000 with name 20 and extra 4 puts the data at 1054.
                    long data = headerOffset + 30 + (localHeader.getShort(26) & 0xffff) + (localHeader.getShort(28) & 0xffff);
                    // The name starts at +46, and +20 is the compressed size, which for a stored
                    // entry equals the data length.
                    entries.add(new ApkEntry(new String(directory, at + 46, nameLength, StandardCharsets.UTF_8), data,
                            central.getInt(at + 20) & 0xffffffffL));
                }
                // Advances past the fixed header and its variable fields, whether or not the entry
                // was kept.
                at += 46 + skip;
            }
            return entries;
        }
    }

    /** The build id note and PT_LOAD segments of the ELF file that starts at base in file. */
    public static CrashRecord readElfCoreNotes(RandomAccessFile file, long base) throws IOException {
        // 64 bytes covers the largest header form, the 64-bit ELF header.
        byte[] header = new byte[64];
        file.seek(base);
        file.readFully(header);
        if (header[0] != 0x7f || header[1] != 'E' || header[2] != 'L' || header[3] != 'F') {
            throw new IOException("not an ELF file");
        }
        // Byte 4 (class) is 2 for 64-bit, and byte 5 (data) is 2 for big-endian; any other value
        // is read as 32-bit and little-endian.
        boolean wide = header[4] == 2;
        ByteOrder order = header[5] == 2 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        ByteBuffer elf = ByteBuffer.wrap(header).order(order);
        // The program header table offset is at 32 in the 64-bit form and at 28 in the 32-bit
        // form; its entry size and count follow at 54/56 or 42/44.
        long tableOffset = wide ? elf.getLong(32) : elf.getInt(28) & 0xffffffffL;
        int entrySize = elf.getShort(wide ? 54 : 42) & 0xffff;
        int entryCount = elf.getShort(wide ? 56 : 44) & 0xffff;
        byte[] table = new byte[entrySize * entryCount];
        file.seek(base + tableOffset);
        file.readFully(table);
        ByteBuffer headers = ByteBuffer.wrap(table).order(order);
        List<long[]> segments = new ArrayList<>();
        String buildId = null;
        for (int i = 0; i < entryCount; i++) {
            int at = i * entrySize;
            int type = headers.getInt(at);
            // These read p_offset, p_vaddr and p_filesz, at offsets 8/16/32 in the 64-bit form and
            // 4/8/16 in the 32-bit form.
            long offset = wide ? headers.getLong(at + 8) : headers.getInt(at + 4) & 0xffffffffL;
            long address = wide ? headers.getLong(at + 16) : headers.getInt(at + 8) & 0xffffffffL;
            long length = wide ? headers.getLong(at + 32) : headers.getInt(at + 16) & 0xffffffffL;
            // Type 1 is PT_LOAD and type 4 is PT_NOTE; note segments of at most 64 KiB are
            // searched until one yields a build id.
            if (type == 1) {
                segments.add(new long[]{offset, address, length});
            } else if (type == 4 && buildId == null && length <= 65536) {
                byte[] notes = new byte[(int) length];
                file.seek(base + offset);
                file.readFully(notes);
                buildId = findBuildId(ByteBuffer.wrap(notes).order(order));
            }
        }
        // Each segment is stored as {file offset, virtual address, file size}, in table order.
        return new CrashRecord(buildId, segments);
    }

    // Notes are namesz, descsz, type, then name and desc each padded to 4 bytes; NT_GNU_BUILD_ID is 3.
    private static String findBuildId(ByteBuffer notes) {
        int at = 0;
        while (at + 12 <= notes.limit()) {
            int nameSize = notes.getInt(at);
            int descSize = notes.getInt(at + 4);
            int type = notes.getInt(at + 8);
            // The name is padded to 4 bytes, so a 4-byte "GNU\0" name puts the desc at at+16.
            int desc = at + 12 + ((nameSize + 3) & ~3);
            // Negative sizes, or a desc running past the buffer, end the search with null.
            if (nameSize < 0 || descSize < 0 || desc + descSize > notes.limit()) return null;
            if (type == 3 && nameSize == 4 && notes.get(at + 12) == 'G' && notes.get(at + 13) == 'N' && notes.get(at + 14) == 'U') {
                byte[] id = new byte[descSize];
                for (int i = 0; i < descSize; i++) id[i] = notes.get(desc + i);
                return ByteArrays.joinToString(id, "", new ValueMapper((byte) 9), 30);
            }
            // The next note starts after the desc, padded to 4 bytes.
            at = desc + ((descSize + 3) & ~3);
        }
        return null;
    }

    public static String toHexAddress(long value) {
        // No padding: 4096 gives "0x1000".
        return "0x" + Long.toHexString(value);
    }

    public static String formatLong(long value) {
        // Sixteen zero-padded lowercase digits with no prefix: 4096 gives "0000000000001000".
        return String.format("%016x", value);
    }

    public static String describeSignal(int signal) {
        switch (signal) {
            case 1: return "SIGHUP";
            case 2: return "SIGINT";
            case 3: return "SIGQUIT";
            case 4: return "SIGILL";
            case 5: return "SIGTRAP";
            case 6: return "SIGABRT";
            case 7: return "SIGBUS";
            case 8: return "SIGFPE";
            case 9: return "SIGKILL";
            case 11: return "SIGSEGV";
            case 13: return "SIGPIPE";
            case 15: return "SIGTERM";
            case 16: return "SIGSTKFLT";
            case 31: return "SIGSYS";
            // Numbers not listed become "SIG" plus the number, so 10 gives "SIG10".
            default: return "SIG" + signal;
        }
    }

    public static String describeCode(int signal, int code) {
        // These general codes are checked first, whatever the signal; a code of 0x80 always reads
        // as SI_KERNEL.
        switch (code) {
            case 0: return "SI_USER";
            case 0x80: return "SI_KERNEL";
            case -1: return "SI_QUEUE";
            case -6: return "SI_TKILL";
            default: break;
        }
        String[] names;
        switch (signal) {
            case 11: names = new String[]{"SEGV_MAPERR", "SEGV_ACCERR", "SEGV_BNDERR", "SEGV_PKUERR", "SEGV_ACCADI", "SEGV_ADIDERR", "SEGV_ADIPERR", "SEGV_MTEAERR", "SEGV_MTESERR"}; break;
            case 7: names = new String[]{"BUS_ADRALN", "BUS_ADRERR", "BUS_OBJERR", "BUS_MCEERR_AR", "BUS_MCEERR_AO"}; break;
            case 8: names = new String[]{"FPE_INTDIV", "FPE_INTOVF", "FPE_FLTDIV", "FPE_FLTOVF", "FPE_FLTUND", "FPE_FLTRES", "FPE_FLTINV", "FPE_FLTSUB"}; break;
            case 4: names = new String[]{"ILL_ILLOPC", "ILL_ILLOPN", "ILL_ILLADR", "ILL_ILLTRP", "ILL_PRVOPC", "ILL_PRVREG", "ILL_COPROC", "ILL_BADSTK"}; break;
            case 5: names = new String[]{"TRAP_BRKPT", "TRAP_TRACE", "TRAP_BRANCH", "TRAP_HWBKPT"}; break;
            default: names = new String[0]; break;
        }
        // Positive codes index the signal's table from 1: signal 7 with code 2 gives BUS_ADRERR,
        // while signal 13 with code 3 gives "code 3".
        return code >= 1 && code <= names.length ? names[code - 1] : "code " + code;
    }
}

/*
 * Resolves native crash addresses to symbols. It finds the memory mapping that holds the address,
 * turns the address into a file offset, and for APK mappings finds the APK entry at that offset.
 * ELF details and APK indexes come from NativeCrashCapture readers and are cached per path and
 * offset. A second constructor reuses the same fields to route Play services connection outcomes
 * to a ConnectionManager.
 */
package unnamed;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import unnamed.ResultUtils.Result;

import st.nexoro.vpn.NativeCrashCapture;

/**
 * Maps a native crash address to a NativeSymbol naming the library or APK entry, with its build id
 * when ELF info can be read.
 */
public final class NativeFrameResolver implements FrameResolver {
    public final Object apkIndexReader;
    public Object apkEntryCache;
    public final Object elfInfoCache;
    public final Object mappings;
    public Object elfInfoReader;
    public boolean useApkIndex;

    /**
     * Mapping order matters, because resolveFrame uses the first mapping that contains an address.
     */
    public NativeFrameResolver(ArrayList mappings, boolean useApkIndex) {
        NativeCrashCapture capture = NativeCrashCapture.INSTANCE;
        this.apkIndexReader = new ApkIndexReference(1, capture, NativeCrashCapture.class, "readApkIndex", "readApkIndex$app(Ljava/lang/String;)Ljava/util/List;", 0, (byte) 3);
        this.elfInfoReader = new CrashRecordReader(2, capture, NativeCrashCapture.class, "readElfCoreNotes", "readElfCoreNotes$app(Ljava/lang/String;J)Lunnamed/CrashRecord;", 0);
        this.mappings = mappings;
        this.useApkIndex = useApkIndex;
        this.apkEntryCache = new HashMap<>();
        this.elfInfoCache = new HashMap<>();
    }

    /**
     * This constructor puts the manager, client and key into the fields and leaves the readers and
     * APK cache null, so resolveFrame and loadElfInfo do not apply to such an instance.
     */
    public NativeFrameResolver(ConnectionManager manager, ClientHandle client, ClientKey key) {
        this.elfInfoCache = manager;
        this.elfInfoReader = null;
        this.apkEntryCache = null;
        this.useApkIndex = false;
        this.mappings = client;
        this.apkIndexReader = key;
    }

    // Failed lookups are cached as null and retried on the next call.
    public CrashRecord loadElfInfo(long bias, String path) {
        HashMap cache = (HashMap) this.elfInfoCache;
        CacheKey key = new CacheKey(path, (Long) bias);
        Object cached = cache.get(key);
        if (cached == null) {
            Object result;
            try {
                // The reader gets the path and bias, and any exception it throws is caught and
                // turned into a cached null.
                result = Result.constructor_impl((CrashRecord) ((Function2) this.elfInfoReader).invoke(path, bias));
            } catch (Throwable t) {
                result = ResultUtils.createFailure(t);
            }
            cached = (CrashRecord) (Result.isFailure_impl(result) ? null : result);
            cache.put(key, cached);
        }
        return (CrashRecord) cached;
    }

    /**
     * Returns null when no mapping covers the address. Ranges are half-open: start inclusive, end
     * exclusive.
     */
    public NativeSymbol resolveFrame(long offset) {
        Iterator iterator = ((ArrayList) this.mappings).iterator();
        ElfRange mapping = null;
        while (iterator.hasNext()) {
            ElfRange candidate = (ElfRange) iterator.next();
            if (offset >= candidate.start && offset < candidate.end) {
                mapping = candidate;
                break;
            }
        }
        if (mapping == null) {
            return null;
        }
        // Converts the address into an offset in the mapped file. Example: start 0x7000, bias
        // 0x1000 and offset 0x7250 give 0x1250.
        long elfFileOffset = mapping.bias + (offset - mapping.start);
        String path = mapping.path;
        String name = StringUtils.substringAfterLast(path, '/', path);
        // Paths under /data/app/ or /mnt/expand/ count as app code.
        boolean inApp = path.startsWith("/data/app/") || path.startsWith("/mnt/expand/");
        if (name.endsWith(".apk")) {
            ApkEntry match = null;
            if (this.useApkIndex) {
                HashMap cache = (HashMap) this.apkEntryCache;
                Object cached = cache.get(path);
                if (cached == null) {
                    Object result;
                    try {
                        result = Result.constructor_impl((List) ((Function1) this.apkIndexReader).invoke(path));
                    } catch (Throwable t) {
                        result = ResultUtils.createFailure(t);
                    }
                    // A failed index read is cached as an empty list, so unlike ELF info it is not
                    // retried for that path.
                    cached = (List) (Result.isFailure_impl(result) ? kotlin.collections.EmptyList.INSTANCE : result);
                    cache.put(path, cached);
                }
                Iterator entries = ((Iterable) cached).iterator();
                while (entries.hasNext()) {
                    ApkEntry entry = (ApkEntry) entries.next();
                    if (elfFileOffset >= entry.offset && elfFileOffset < entry.offset + entry.length) {
                        match = entry;
                        break;
                    }
                }
            }
            // With no index or no covering entry, the name is the APK name, a plus sign and the
            // bias formatted by toHexAddress. The address is relative to the mapping start, and
            // there is no symbol.
            if (match == null) {
                return new NativeSymbol(ResultUtils.concat(name, "+", NativeCrashCapture.toHexAddress(mapping.bias)), offset - mapping.start, "", inApp);
            }
            long pageBase = match.offset;
            String entryName = StringUtils.substringAfterLast(match.name, '/', match.name);
            // ELF info is keyed by the entry's start offset within the APK, and the address is
            // made relative to that entry before it is resolved.
            CrashRecord info = loadElfInfo(pageBase, path);
            long entryOffset = elfFileOffset - pageBase;
            long symbolAddress = info == null ? entryOffset : info.resolve(entryOffset);
            String symbolName = info == null ? null : info.symbol;
            if (symbolName == null) {
                symbolName = "";
            }
            // Named as APK, an exclamation mark and the entry, using only the last path segment of
            // each.
            return new NativeSymbol(ResultUtils.concat(name, "!", entryName), symbolAddress, symbolName, inApp);
        }
        // App libraries are read for ELF info only when the APK index is in use; other libraries
        // are always read at bias 0.
        CrashRecord info = inApp && !this.useApkIndex ? null : loadElfInfo(0L, path);
        long symbolAddress = info == null ? elfFileOffset : info.resolve(elfFileOffset);
        String symbolName = info == null ? null : info.symbol;
        if (symbolName == null) {
            symbolName = "";
        }
        return new NativeSymbol(name, symbolAddress, symbolName, inApp);
    }

    /**
     * Does nothing when the manager holds no connection for this key.
     */
    public void dispatchConnectionOutcome(ConnectionResult outcome) {
        ManagedConnection connection = (ManagedConnection) ((ConnectionManager) this.elfInfoCache).connections.get((ClientKey) this.apkIndexReader);
        if (connection != null) {
            connection.onFailure(outcome);
        }
    }

    /**
     * Posts the work to the manager's handler instead of running it on the calling thread.
     */
    @Override
    public void onConnectionOutcome(ConnectionResult outcome) {
        ((ConnectionManager) this.elfInfoCache).handler.post(new ConnectionTask(this, outcome, (byte) 5, false));
    }
}

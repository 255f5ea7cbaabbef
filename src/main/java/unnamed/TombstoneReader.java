/*
 * Reads length-limited protobuf-style fields from an InputStream, counting consumed bytes in
 * position against limit. Varints, strings, byte fields and skipped fields all go through this
 * bounds check. The no-argument constructor instead sets up two LinkedHashMaps, where limit serves
 * as a version and position as a change counter for update and snapshot. Which methods work
 * depends on the constructor, because input and buffer are cast to the type each method expects.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class TombstoneReader {
    /**
     * This holds an InputStream, a LinkedHashMap or a SourceHandle, depending on the constructor.
     * Calling a method meant for another form throws ClassCastException.
     */
    public final Object input;
    public Object buffer;
    public long limit;
    public long position;

    public TombstoneReader() {
        this.input = new LinkedHashMap<>();
        this.buffer = new LinkedHashMap<>();
    }

    public TombstoneReader(InputStream inputStream, long limit) {
        this.input = inputStream;
        this.limit = limit;
        // Scratch space for skip; discarded bytes are read through it in chunks of at most 8192.
        this.buffer = new byte[8192];
    }

    public TombstoneReader(SourceHandle handle) {
        PendingIntentCancelFunction cancel = PendingIntentCancelFunction.INSTANCE;
        this.input = handle;
    }

    public synchronized void reset() {
        // Bumping the version makes every later update call that carries the old version receive a
        // stale snapshot.
        this.limit += 1L;
        ((LinkedHashMap) this.input).clear();
        ((LinkedHashMap) this.buffer).clear();
        this.position += 1L;
    }

    public byte[] readExact(int length) throws IOException {
        if (length >= 0) {
            long current = this.position;
            long size = length;
            // Example: position 10, limit 12 and length 4 give 14 > 12, so the read throws "field
            // past the end" without touching the stream.
            if (current + size <= this.limit) {
                byte[] bytes = new byte[length];
                int offset = 0;
                // The loop is needed because a single read may return fewer bytes than requested;
                // a return of 0 or less is treated as truncation.
                while (offset < length) {
                    int read = ((InputStream) this.input).read(bytes, offset, length - offset);
                    if (read <= 0) {
                        throw new IOException("truncated tombstone");
                    }
                    offset += read;
                }
                this.position += size;
                return bytes;
            }
        }
        throw new IOException("field past the end");
    }

    public Long readOptionalVarint() throws IOException {
        int first;
        if (this.position >= this.limit) {
            first = -1;
        } else {
            first = ((InputStream) this.input).read();
            if (first >= 0) {
                this.position++;
            }
        }
        // A clean end, either at limit or at stream end, gives null here, where readVarint throws.
        if (first < 0) {
            return null;
        }
        return Long.valueOf(continueVarint(first));
    }

    public NetworkUpdate staleSnapshot(long version) {
        // The flag is false and the counter 0; only whether entries are held is reported.
        return new NetworkUpdate(version, false, !((LinkedHashMap) this.input).isEmpty(), 0L);
    }

    public NetworkUpdate update(long version, Object key, boolean present) {
        synchronized (this) {
            if (this.limit != version) {
                return staleSnapshot(version);
            }
            ((LinkedHashMap) this.buffer).remove(key);
            LinkedHashMap entries = (LinkedHashMap) this.input;
            if (present) {
                // The counter moves only when membership changes. Adding a new key adds 1,
                // re-adding a present key adds nothing, and removing an absent key adds nothing.
                if (entries.put(key, new Object()) == null) {
                    this.position += 1L;
                }
            } else if (entries.remove(key) != null) {
                this.position += 1L;
            }
            return snapshot();
        }
    }

    public NetworkUpdate snapshot() {
        return new NetworkUpdate(this.limit, true, !((LinkedHashMap) this.input).isEmpty(), this.position);
    }

    public long readVarint() throws IOException {
        int first;
        if (this.position >= this.limit) {
            first = -1;
        } else {
            first = ((InputStream) this.input).read();
            if (first >= 0) {
                this.position++;
            }
        }
        if (first < 0) {
            throw new IOException("truncated tombstone");
        }
        return continueVarint(first);
    }

    /**
     * Each byte adds its low 7 bits at a shift 7 higher than the byte before, and a set high bit
     * means more bytes follow. Example: 0xAC, 0x02 gives 44 | (2 << 7) = 300.
     */
    public long continueVarint(int current) throws IOException {
        long value = current & 127;
        int shift = 7;
        while ((current & 128) != 0) {
            // Shifts 7 to 63 cover bytes 2 to 10; an eleventh byte reaches shift 70 and is
            // rejected.
            if (shift > 63) {
                throw new IOException("malformed varint");
            }
            if (this.position >= this.limit) {
                current = -1;
            } else {
                current = ((InputStream) this.input).read();
                if (current >= 0) {
                    this.position++;
                }
            }
            if (current < 0) {
                throw new IOException("truncated tombstone");
            }
            value |= (long) (current & 127) << shift;
            shift += 7;
        }
        return value;
    }

    public void skip(long count) throws IOException {
        // A negative count or one that passes limit fails before any byte is read.
        if (count < 0L || this.position + count > this.limit) {
            throw new IOException("field past the end");
        }
        int read;
        for (long remaining = count; remaining > 0L; remaining -= read) {
            byte[] scratch = (byte[]) this.buffer;
            read = ((InputStream) this.input).read(scratch, 0, (int) Math.min(remaining, scratch.length));
            if (read <= 0) {
                throw new IOException("truncated tombstone");
            }
        }
        // position is advanced once, after every chunk has been consumed.
        this.position += count;
    }

    public void skipField(int wireType) throws IOException {
        // Wire types are 0 for a varint, 1 for 8 fixed bytes, 2 for a length-prefixed field and 5
        // for 4 fixed bytes; any other type throws.
        if (wireType == 0) {
            readVarint();
            return;
        }
        if (wireType == 1) {
            skip(8L);
            return;
        }
        if (wireType == 2) {
            skip(readVarint());
            return;
        }
        if (wireType == 5) {
            skip(4L);
            return;
        }
        throw new IOException(ResultUtils.format("unsupported wire type ", wireType));
    }

    public String readString(int maxChars) throws IOException {
        long length = readVarint();
        // At most four UTF-8 bytes per character are read, and the rest is skipped so the stream
        // lands on the next field. Example: maxChars 2 with length 20 reads 8 bytes, skips 12 and
        // truncates the text to 2 characters.
        int byteCount = (int) Math.min(length, maxChars * 4);
        String text = new String(readExact(byteCount), kotlin.text.Charsets.UTF_8);
        long consumed = byteCount;
        if (length > consumed) {
            skip(length - consumed);
        }
        return StringUtils.truncate(text, maxChars);
    }

    public byte[] readBytes(int maxLength) throws IOException {
        long length = readVarint();
        // A field longer than maxLength is skipped whole and returns an empty array, which callers
        // cannot tell apart from an empty field.
        if (length <= maxLength) {
            return readExact((int) length);
        }
        skip(length);
        return new byte[0];
    }

    /**
     * The pairs are copied under the lock, in insertion order, so callers get a list that later
     * updates do not change.
     */
    public synchronized ArrayList entries() {
        LinkedHashMap map = (LinkedHashMap) this.input;
        ArrayList list = new ArrayList<>(map.size());
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            list.add(new CacheKey(entry.getKey(), entry.getValue()));
        }
        return list;
    }

    public synchronized void release() {
        Object pending = this.buffer;
        if (pending == null) {
            return;
        }
        // buffer is cleared first, so a second release returns early and the cancel function runs
        // at most once per buffer.
        this.buffer = null;
        this.limit = 0L;
        this.position = 0L;
        PendingIntentCancelFunction.INSTANCE.invoke(pending);
    }
}

package unnamed;

import java.nio.ByteBuffer;

/** A table in the emoji metadata's flatbuffer: its buffer and the table's position in it. */
public final class EmojiTable {
    public final ByteBuffer buffer;
    public final int position;

    public EmojiTable(ByteBuffer buffer, int position) {
        this.buffer = buffer;
        this.position = position;
    }

    /** Where the field at vtableOffset sits, relative to the table; 0 when the field is absent. */
    public int offset(int vtableOffset) {
        int vtable = position - buffer.getInt(position);
        return vtableOffset < buffer.getShort(vtable) ? buffer.getShort(vtable + vtableOffset) : 0;
    }
}

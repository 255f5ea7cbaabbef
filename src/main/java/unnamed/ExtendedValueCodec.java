/*
 * Message codec whose type byte decides whether two extra value classes are supported. An instance
 * of type 1 writes an ExtendedValueTriple as tag 129 followed by a list of two booleans and a map,
 * and an ExtendedValuePair as tag 130 followed by a one-item list. Reading these tags back is
 * enabled for every non-zero type. All other values, and every value when the type is 0, go to the
 * standard codec.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

public final class ExtendedValueCodec extends StandardMessageCodec {
    /**
     * Type 0, so this shared instance adds no extra value classes.
     */
    public static final ExtendedValueCodec DEFAULT_INSTANCE = new ExtendedValueCodec((byte) 0);
    public final byte type;

    public ExtendedValueCodec(byte type) {
        super();
        this.type = type;
    }

    @Override
    public final Object readValueOfType(byte type, ByteBuffer buffer) {
        byte codecType = this.type;
        buffer.getClass();
        Object value;
        switch(codecType) {
            case 0:
                value = super.readValueOfType(type, buffer);
                break;
            default:
                List list;
                Object decoded;
                // Bytes read back signed, so tag 129 written below arrives as -127 and 130 as
                // -126.
                if (type == -127) {
                    decoded = this.readValue(buffer);
                    // A payload that is not a list decodes to null rather than failing.
                    list = decoded instanceof List ? (List) decoded : null;
                    value = null;
                    if (list != null) {
                        // The list must hold at least three items: two Booleans then a Map; a
                        // shorter list or a null item throws.
                        Object first = list.get(0);
                        first.getClass();
                        boolean firstFlag = (Boolean) first;
                        Object second = list.get(1);
                        second.getClass();
                        boolean secondFlag = (Boolean) second;
                        Object map = list.get(2);
                        map.getClass();
                        value = new ExtendedValueTriple(firstFlag, secondFlag, (Map) map);
                    }
                } else if (type == -126) {
                    decoded = this.readValue(buffer);
                    list = decoded instanceof List ? (List) decoded : null;
                    value = null;
                    if (list != null) {
                        Object first = list.get(0);
                        first.getClass();
                        // Only the first item is used, and it must be a non-null Boolean.
                        value = new ExtendedValuePair((Boolean) first);
                    }
                } else {
                    value = super.readValueOfType(type, buffer);
                }
        }

        return value;
    }

    @Override
    public void writeValue(ByteArrayOutputStream stream, Object value) {
        switch(this.type) {
            case 1:
                if (value instanceof ExtendedValueTriple) {
                    stream.write(129);
                    ExtendedValueTriple triple = (ExtendedValueTriple) value;
                    // The fields are written as a nested list, so they go through the standard
                    // list encoding after the tag byte.
                    this.writeValue(stream, ListUtils.listOf(new Object[]{triple.first, triple.second, triple.values}));
                } else if (value instanceof ExtendedValuePair) {
                    stream.write(130);
                    this.writeValue(stream, java.util.Collections.singletonList(((ExtendedValuePair)value).value));
                } else {
                    super.writeValue(stream, value);
                }
                break;
            default:
                super.writeValue(stream, value);
        }

    }

    /**
     * Returns null for a null message; otherwise calls the base writeValue directly, so the
     * top-level value bypasses this class's tagging branch.
     */
    public byte[] encodeMessage(Object message) {
        byte[] encoded;
        if (message == null) {
            encoded = null;
        } else {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            super.writeValue(stream, message);
            byte[] bytes = stream.toByteArray();
            bytes.getClass();
            encoded = bytes;
        }

        return encoded;
    }
}

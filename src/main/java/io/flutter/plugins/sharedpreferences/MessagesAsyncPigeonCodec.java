/*
 * Encodes and decodes three plugin types on top of the standard message codec by giving each one a
 * tag byte: 129 for StringListLookupResultType, 130 for SharedPreferencesPigeonOptions and 131 for
 * StringListResult. Writing puts the tag first and then the value, either as a raw Long or as a
 * field list. Reading takes the tag and rebuilds the value from the next nested value, and any
 * other tag or type goes to the superclass.
 */
package io.flutter.plugins.sharedpreferences;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

import unnamed.StandardMessageCodec;

/**
 * Message codec for the shared preferences pigeon types.
 */
public abstract class MessagesAsyncPigeonCodec extends StandardMessageCodec {

    @Override
    public final Object readValueOfType(byte type, ByteBuffer buffer) {
        switch (type) {
        case (byte) 129:
            Object enumError_code = readValue(buffer);
            // The enum travels as its raw int widened to Long, so a null payload yields null, and
            // the Long is narrowed back to an int before the lookup.
            return enumError_code == null ? null : StringListLookupResultType.Companion.ofRaw(((Long) enumError_code).intValue());
        case (byte) 130:
            Object sharedPreferencesPigeonOptions = readValue(buffer);
            List<Object> sharedPreferencesPigeonOptions_list = sharedPreferencesPigeonOptions instanceof List ? (List<Object>) sharedPreferencesPigeonOptions : null;
            if (sharedPreferencesPigeonOptions_list == null) {
                return null;
            }
            return new SharedPreferencesPigeonOptions(
                    (String) sharedPreferencesPigeonOptions_list.get(0),
                    (Boolean) sharedPreferencesPigeonOptions_list.get(1));
        case (byte) 131:
            Object stringListResult = readValue(buffer);
            List<Object> stringListResult_list = stringListResult instanceof List ? (List<Object>) stringListResult : null;
            if (stringListResult_list == null) {
                return null;
            }
            // Element 1 is already an enum here because the nested readValue decoded it through
            // tag 129.
            return new StringListResult(
                    (String) stringListResult_list.get(0),
                    (StringListLookupResultType) stringListResult_list.get(1));
        default:
            return super.readValueOfType(type, buffer);
        }
    }
    @Override
    public final void writeValue(ByteArrayOutputStream stream, Object value) {
        if (value instanceof StringListLookupResultType) {
            stream.write(129);
            writeValue(stream, (long) ((StringListLookupResultType) value).getRaw());
        } else if (value instanceof SharedPreferencesPigeonOptions) {
            stream.write(130);
            writeValue(stream, ((SharedPreferencesPigeonOptions) value).toList());
        } else if (value instanceof StringListResult) {
            stream.write(131);
            writeValue(stream, ((StringListResult) value).toList());
        } else {
            super.writeValue(stream, value);
        }
    }
}

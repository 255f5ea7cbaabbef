/*
 * Maps a MIME type to a clipboard format: only "text/plain" yields PLAIN_TEXT, and any other
 * string, null included, throws NoSuchFieldException.
 */
package unnamed;

public enum ClipboardContentFormat {
    PLAIN_TEXT;

    public static ClipboardContentFormat fromMimeType(String mimeType) throws NoSuchFieldException {
        for (ClipboardContentFormat value : values()) {
            if (("text/plain").equals(mimeType)) {
                return value;
            }
        }
        throw new NoSuchFieldException("No such ClipboardContentFormat: " + mimeType);
    }
}

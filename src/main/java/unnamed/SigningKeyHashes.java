/*
 * Holds a fixed set of two Android APK signing-key hash strings, built with ParcelWriter.setOf.
 */
package unnamed;

import java.util.Set;

public abstract class SigningKeyHashes {
    public static final Set signingKeyHashes = ParcelWriter.setOf(new String[]{"android:apk-key-hash:jZI2ZEjf5Rfc80WA6TWLKJcATMWID5z6qm8wYw-JKx4", "android:apk-key-hash:tM7oVrB_a9caQIYDYTVJ0Jxg2P3Kz04wbDxqdrkH2yE"});
}

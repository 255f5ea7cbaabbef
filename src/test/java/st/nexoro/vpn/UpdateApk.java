package st.nexoro.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.SigningInfo;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import org.robolectric.RuntimeEnvironment;

/**
 * APKs for the update job's runs and tests, made here rather than fetched: aapt packs a manifest with the package
 * name and version code, and the APK is signed with APK Signature Scheme v2 (what the platform reads the signer
 * from) by a key that the JDK's keytool makes.
 */
final class UpdateApk {
    private UpdateApk() {
    }

    /** A key and self-signed certificate, made by keytool in dir once. */
    static KeyStore.PrivateKeyEntry key(File dir, String name) throws Exception {
        File store = new File(dir, name + ".p12");
        if (!store.exists()) run("keytool", "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "update",
                "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + name, "-validity", "30");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "update".toCharArray());
        }
        return (KeyStore.PrivateKeyEntry) keys.getEntry(name, new KeyStore.PasswordProtection("update".toCharArray()));
    }

    /** An APK of that package and version code, signed by key. */
    static File make(File dir, String packageName, long versionCode, KeyStore.PrivateKeyEntry key) throws Exception {
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"" + versionCode + "\"><application/></manifest>");
        File apk = File.createTempFile(packageName + "-" + versionCode + "-", ".apk", dir);
        run("aapt", "package", "-f", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", apk.getPath());
        Files.write(apk.toPath(), signV2(Files.readAllBytes(apk.toPath()), key));
        return apk;
    }

    /** The installed app's signer (Robolectric's installed app has none; a device's always has one). */
    static void signInstalledApp(KeyStore.PrivateKeyEntry key) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SigningInfo signer = new SigningInfo();
        shadowOf(signer).setSignatures(new android.content.pm.Signature[]{new android.content.pm.Signature(key.getCertificate().getEncoded())});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signer;
    }

    static String sha256(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    // The v2 signing block goes between the entries and the central directory; the digest covers the entries, the
    // central directory and the end record (whose directory offset then points past the block). aapt writes no
    // zip comment, so the end record is the last 22 bytes. 0x0103 is RSASSA-PKCS1-v1_5 with SHA-256.
    private static byte[] signV2(byte[] zip, KeyStore.PrivateKeyEntry key) throws Exception {
        int end = zip.length - 22;
        ByteBuffer eocd = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        int directory = eocd.getInt(end + 16);
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        int count = 0;
        for (int[] section : new int[][]{{0, directory}, {directory, end}, {end, zip.length}}) {
            for (int at = section[0]; at < section[1]; at += 1 << 20, count++) {
                int length = Math.min(1 << 20, section[1] - at);
                MessageDigest chunk = MessageDigest.getInstance("SHA-256");
                chunk.update((byte) 0xa5);
                chunk.update(le(length, 4));
                chunk.update(zip, at, length);
                chunks.write(chunk.digest());
            }
        }
        MessageDigest top = MessageDigest.getInstance("SHA-256");
        top.update((byte) 0x5a);
        top.update(le(count, 4));
        byte[] digest = top.digest(chunks.toByteArray());
        X509Certificate cert = (X509Certificate) key.getCertificate();
        byte[] signedData = cat(lp(lp(cat(le(0x0103, 4), lp(digest)))), lp(lp(cert.getEncoded())), lp(new byte[0]));
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initSign(key.getPrivateKey());
        rsa.update(signedData);
        byte[] signer = cat(lp(signedData), lp(lp(cat(le(0x0103, 4), lp(rsa.sign())))), lp(cert.getPublicKey().getEncoded()));
        byte[] pair = cat(le(0x7109871a, 4), lp(lp(signer)));
        byte[] size = le(8 + pair.length + 8 + 16, 8);
        byte[] block = cat(size, le(pair.length, 8), pair, size, "APK Sig Block 42".getBytes("US-ASCII"));
        byte[] out = cat(Arrays.copyOf(zip, directory), block, Arrays.copyOfRange(zip, directory, zip.length));
        ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).putInt(out.length - 22 + 16, directory + block.length);
        return out;
    }

    private static byte[] le(long value, int bytes) {
        byte[] out = new byte[bytes];
        for (int i = 0; i < bytes; i++) out[i] = (byte) (value >>> (8 * i));
        return out;
    }

    private static byte[] lp(byte[] value) throws Exception {
        return cat(le(value.length, 4), value);
    }

    private static byte[] cat(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part);
        return out.toByteArray();
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + ": " + output);
    }
}

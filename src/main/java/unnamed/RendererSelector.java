/*
 * Chooses between the SKIA and IMPELLER renderer types for the running device and returns the type
 * with a short reason string. selectRenderer first reuses a choice kept in private preferences if
 * it was stored for the same build fingerprint. Otherwise it gathers device facts: the GL vendor
 * and renderer from probeGlInfo, the vendor partition's Android version, signs of an emulator, and
 * the highest declared Vulkan version. It then tries an ordered list of rules against these facts
 * and the board and Adreno tables. The new choice is logged and stored before it is returned,
 * while devices below API 29 get IMPELLER with no probing or caching.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import unnamed.ResultUtils.Result;

public abstract class RendererSelector {
    /**
     * Build.BOARD values that go straight to Skia; they are checked after the emulator, Huawei and
     * MediaTek rules.
     */
    public static final Set<String> SOC_BOARDS = ParcelWriter.setOf(new String[]{"exynos7870", "exynos7880", "exynos7872", "exynos7884", "exynos7885", "exynos7904", "exynos8890", "exynos8895", "exynos9609", "exynos9610", "exynos9611", "exynos9810", "exynos9820", "exynos9825", "rk30sdk"});
    /**
     * Adreno model strings, as captured by group 1 of ADRENO_PATTERN, that select Skia. A model
     * outside the set, such as 660, falls through to the later GPU name checks.
     */
    public static final Set<String> ADRENO_MODELS = ParcelWriter.setOf(new String[]{"504", "505", "506", "508", "509", "510", "512", "530", "540", "605", "608", "610", "612", "613", "615", "616", "618", "619L", "619", "620", "630", "640", "642L", "642", "643L", "644", "650"});
    /**
     * Captures the token after "Adreno (TM) " in the GL renderer string, for example 619L from
     * "Adreno (TM) 619L".
     */
    public static final PatternHolder ADRENO_PATTERN = new PatternHolder("Adreno \\(TM\\) ([0-9A-Z]+)");

    /**
     * A cache hit returns at once, without logging and without rewriting the stored value.
     */
    public static RendererChoice selectRenderer(Context context) {
        int sdk = Build.VERSION.SDK_INT;
        RendererType impeller = RendererType.IMPELLER;
        // Below API 29 this returns before the cache is read or written. The partition lookup
        // further down relies on this, because getFingerprintedPartitions exists only from API 29.
        if (sdk < Build.VERSION_CODES.Q) {
            return new RendererChoice(impeller, "engine-skia-api");
        }
        // The key ties a stored choice to the exact system build, so any change of
        // Build.FINGERPRINT, or of the fixed prefix, forces a fresh selection.
        String buildKey = ResultUtils.concat("7140|", Build.FINGERPRINT);
        SharedPreferences prefs = context.getSharedPreferences("flutter_renderer", Context.MODE_PRIVATE);
        // The value holds three newline-separated parts in the order they are written at the end
        // of this method: build key, RendererType name, reason.
        String cached = prefs.getString("choice", null);
        List cachedParts;
        if (cached != null) {
            cachedParts = StringUtils.split(cached, new char[]{'\n'}, 0);
        } else {
            cachedParts = null;
        }
        // Reuse the stored choice when it was made for the same build
        if (cachedParts != null && cachedParts.size() == 3 && SharedHelpers.bothNullOrEqual(cachedParts.get(0), buildKey)) {
            // Maps the stored type name back to a RendererType; a name that matches no constant
            // leaves cachedType null, and a full detection follows.
            IndexedIterator entries = new IndexedIterator(RendererType.entries, (byte) 0);
            RendererType cachedType = null;
            while (entries.hasNext()) {
                RendererType type = (RendererType) entries.next();
                if (SharedHelpers.bothNullOrEqual(type.name(), cachedParts.get(1))) {
                    cachedType = type;
                    break;
                }
            }
            if (cachedType != null) {
                return new RendererChoice(cachedType, (String) cachedParts.get(2));
            }
        }
        Build.Partition vendorPartition = null;
        // Looks up the vendor partition's fingerprint so that a vendor image older than the system
        // image can be found below.
        for (Build.Partition partition : Build.getFingerprintedPartitions()) {
            if (SharedHelpers.bothNullOrEqual(partition.getName(), "vendor")) {
                vendorPartition = partition;
                break;
            }
        }
        String vendorFingerprint;
        if (vendorPartition != null) {
            vendorFingerprint = vendorPartition.getFingerprint();
        } else {
            vendorFingerprint = null;
        }
        Object glResult;
        try {
            // The EGL probe runs under a catch-all. A thrown error and a null return both leave
            // glInfo null, so the GPU name checks later see null or an empty string.
            glResult = Result.constructor_impl(probeGlInfo());
        } catch (Throwable e) {
            glResult = ResultUtils.createFailure(e);
        }
        CacheKey glInfo = (CacheKey) (Result.isFailure_impl(glResult) ? null : glResult);
        int sdkInt = Build.VERSION.SDK_INT;
        String socManufacturer;
        if (sdkInt >= Build.VERSION_CODES.S) {
            // SOC_MANUFACTURER exists only from API 31, so earlier versions use an empty string
            // and the MediaTek test then rests on the hardware name alone.
            socManufacturer = Build.SOC_MANUFACTURER;
        } else {
            socManufacturer = "";
        }
        Integer vendorSdk;
        if (vendorFingerprint != null) {
            String release = Build.VERSION.RELEASE;
            // Example: a vendor fingerprint "a/b/c:11/X/1:user/keys" gives afterColon
            // "11/X/1:user/keys", vendorVersion "11" and major 11.
            String afterColon = StringUtils.substringAfter(vendorFingerprint, ':', "");
            String vendorVersion = StringUtils.substringBefore(afterColon, '/', afterColon);
            Integer vendorMajor = NumberParsing.toIntOrNull(StringUtils.substringBefore(vendorVersion, '.', vendorVersion));
            if (vendorMajor != null) {
                int major = vendorMajor;
                Integer releaseMajor = NumberParsing.toIntOrNull(StringUtils.substringBefore(release, '.', release));
                // If the majors differ, the vendor level is estimated: 11 becomes 30 and 13
                // becomes 33. If they match, the running SDK level is used.
                if (releaseMajor == null || major != releaseMajor.intValue()) {
                    // Approximate the vendor API level from its Android major version
                    if (major > 12) {
                        major += 20;
                    } else {
                        major += 19;
                    }
                    vendorSdk = major;
                } else {
                    vendorSdk = sdkInt;
                }
            } else {
                // An unparsable vendor version leaves vendorSdk null, and the MediaTek rule then
                // falls back to the running SDK level.
                vendorSdk = null;
            }
        } else {
            vendorSdk = null;
        }
        Object pipeResult;
        try {
            // A missing file and a failed check both count as no pipe.
            pipeResult = Result.constructor_impl(new File("/dev/qemu_pipe").exists());
        } catch (Throwable e) {
            pipeResult = ResultUtils.createFailure(e);
        }
        boolean hasQemuPipe = (Boolean) (Result.isFailure_impl(pipeResult) ? Boolean.FALSE : pipeResult);
        PackageManager packageManager = context.getPackageManager();
        // Vulkan 1.3 and 1.1
        Iterator iterator = ByteArrays.toList(new Integer[]{4206592, 4198400}).iterator();
        Integer supportedVulkan = null;
        // The higher version is tried first and the first match is kept. hasSystemFeature with a
        // version is true when the declared version is at least that value, so a 1.3 device
        // records 4206592 and a device with neither records 0.
        while (iterator.hasNext()) {
            Integer version = (Integer) iterator.next();
            if (packageManager.hasSystemFeature("android.hardware.vulkan.version", version.intValue())) {
                supportedVulkan = version;
                break;
            }
        }
        int vulkanVersion;
        if (supportedVulkan != null) {
            vulkanVersion = supportedVulkan;
        } else {
            vulkanVersion = 0;
        }
        String glVendor;
        if (glInfo != null) {
            glVendor = (String) glInfo.first;
        } else {
            glVendor = null;
        }
        String glRenderer;
        if (glInfo != null) {
            glRenderer = (String) glInfo.second;
        } else {
            glRenderer = null;
        }
        RendererChoice choice;
        if (sdkInt < Build.VERSION_CODES.Q) {
            choice = new RendererChoice(impeller, "engine-skia-api");
        } else if (StringUtils.contains(glVendor == null ? "" : glVendor, "Vivante", true)) {
            choice = new RendererChoice(impeller, "engine-skia-vivante");
        } else {
            Set emulatorHardware = ParcelWriter.setOf(new String[]{"goldfish", "ranchu", "qemu"});
            String hardware = Build.HARDWARE;
            // An emulator is recognized by its hardware name, by a model containing "gphone", or
            // by the qemu pipe file being present.
            if (emulatorHardware.contains(hardware) || StringUtils.contains(Build.MODEL, "gphone", false) || hasQemuPipe) {
                choice = skiaRenderer("emulator");
            } else {
                String manufacturer = Build.MANUFACTURER;
                if (manufacturer != null && manufacturer.equalsIgnoreCase("HUAWEI")) {
                    choice = skiaRenderer("huawei");
                } else {
                    int effectiveSdk = vendorSdk != null ? vendorSdk.intValue() : sdkInt;
                    // MediaTek is matched by SoC manufacturer, ignoring case, or by a hardware
                    // name that starts with mt in any case. For example, hardware MT6765 with
                    // vendorSdk 30 gives mediatek-vendor-30, while a level of 32 or more skips
                    // this rule.
                    if (effectiveSdk < 32 && (socManufacturer.equalsIgnoreCase("Mediatek") || hardware.regionMatches(true, 0, "mt", 0, 2))) {
                        choice = skiaRenderer("mediatek-vendor-" + effectiveSdk);
                    } else {
                        String board = Build.BOARD;
                        if (SOC_BOARDS.contains(board)) {
                            choice = skiaRenderer("board-" + board);
                        } else if (vulkanVersion < 4198400) {
                            choice = skiaRenderer("no-vulkan-1.1");
                        } else {
                            String renderer;
                            if (glRenderer == null) {
                                renderer = "";
                            } else {
                                renderer = glRenderer;
                            }
                            // find(0) resets the matcher and searches from the start, so the
                            // Adreno token may appear anywhere in the renderer string.
                            Matcher matcher = ADRENO_PATTERN.pattern.matcher(renderer);
                            CodecPayload match;
                            if (!matcher.find(0)) {
                                match = null;
                            } else {
                                match = new CodecPayload(matcher, renderer);
                            }
                            String adrenoModel;
                            if (match != null) {
                                adrenoModel = (String) kotlin.collections.CollectionsKt.getOrNull(match.groupValues(), 1);
                            } else {
                                adrenoModel = null;
                            }
                            // For example, "Adreno (TM) 640" gives adreno-640; an unlisted model
                            // or a non-Adreno GPU goes on to the next checks.
                            if (adrenoModel != null && ADRENO_MODELS.contains(adrenoModel)) {
                                choice = skiaRenderer("adreno-".concat(adrenoModel));
                            } else if (StringUtils.contains(renderer, "Maleoon", true)) {
                                choice = skiaRenderer("maleoon");
                            } else if (StringUtils.contains(renderer, "Xclipse", true) && vulkanVersion < 4206592) {
                                choice = skiaRenderer("xclipse-vulkan-1.1");
                            } else if (StringUtils.contains(renderer, "PowerVR", true) && !StringUtils.contains(renderer, "CXT", false)
                                    && !StringUtils.contains(renderer, "DXT", false)) {
                                choice = skiaRenderer("powervr");
                            } else {
                                choice = new RendererChoice(impeller, "vulkan");
                            }
                        }
                    }
                }
            }
        }
        // checkRadix validates the radix before Integer.toString, so 4198400 logs as 0x401000 and
        // 0 as 0x0.
        kotlin.text.CharsKt.checkRadix(16);
        String vulkanHex = Integer.toString(vulkanVersion, 16);
        Log.i("ExampleRenderer", "GPU " + glVendor + " / " + glRenderer + ", vulkan=0x" + vulkanHex);
        SharedPreferences.Editor editor = prefs.edit();
        String typeName = choice.type.name();
        String reason = choice.reason;
        // Each newly computed choice is stored under the current build key. apply updates the
        // in-memory preferences at once and writes to disk asynchronously.
        editor.putString("choice", new StringBuilder(buildKey).append("\n").append(typeName).append("\n").append(reason).toString());
        editor.apply();
        return choice;
    }

    /**
     * Builds a throwaway EGL context on a 1x1 pbuffer only to read two GL strings into a CacheKey.
     * Any failed step returns null, and once the try block is entered, the finally block unbinds
     * and destroys what was created.
     */
    public static CacheKey probeGlInfo() {
        EGLDisplay display = EGL14.eglGetDisplay(0);
        if (SharedHelpers.bothNullOrEqual(display, EGL14.EGL_NO_DISPLAY)) {
            return null;
        }
        int[] version = new int[2];
        // Major and minor versions are written into version[0] and version[1]; neither is read
        // afterwards.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            return null;
        }
        // ES 2 renderable, pbuffer surface
        int[] configAttribs = {12352, 4, 12339, 1, 12344};
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for at most one config; a successful call that finds no match is caught by the
        // numConfigs check below.
        if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0)) {
            return null;
        }
        EGLConfig config = configs[0];
        if (config == null || numConfigs[0] < 1) {
            return null;
        }
        // If context creation fails, the method returns before the try block, so the finally
        // cleanup runs only once a context exists.
        EGLContext context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, new int[]{12440, 2, 12344}, 0);
        if (SharedHelpers.bothNullOrEqual(context, EGL14.EGL_NO_CONTEXT)) {
            return null;
        }
        // 1x1 pbuffer
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, config, new int[]{12375, 1, 12374, 1, 12344}, 0);
        CacheKey cacheKey = null;
        try {
            if (SharedHelpers.bothNullOrEqual(surface, EGL14.EGL_NO_SURFACE)) {
                return null;
            }
            // GL strings can be read only while the context is current on this thread; if binding
            // fails, the result stays null.
            if (EGL14.eglMakeCurrent(display, surface, surface, context)) {
                cacheKey = new CacheKey(GLES20.glGetString(7936), GLES20.glGetString(7937));
            }
            return cacheKey;
        } finally {
            // Unbinding comes first so that the surface and context are no longer current when
            // destroyed. The surface is destroyed only if it was created, the context always is,
            // and releaseThread drops this thread's EGL state.
            EGLSurface noSurface = EGL14.EGL_NO_SURFACE;
            EGL14.eglMakeCurrent(display, noSurface, noSurface, EGL14.EGL_NO_CONTEXT);
            if (!SharedHelpers.bothNullOrEqual(surface, EGL14.EGL_NO_SURFACE)) {
                EGL14.eglDestroySurface(display, surface);
            }
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
        }
    }

    /**
     * Shorthand for a SKIA choice with the given reason, used by every rule in selectRenderer that
     * picks Skia.
     */
    public static RendererChoice skiaRenderer(String reason) {
        return new RendererChoice(RendererType.SKIA, reason);
    }
}

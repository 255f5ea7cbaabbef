/*
 * Gathers one-line static forwarders to Android framework calls, so each platform API is reached
 * through a single method. Each forwarder passes its argument straight to the platform call and
 * returns that call's result, if any. The two empty methods do nothing.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.ColorSpace;

import java.util.Locale;

import st.nexoro.vpn.MainActivity;

/** Static wrappers around Android platform calls. */
public abstract class AndroidWrappers {
    /** Intentionally empty. */
    public static void noOpFirst() {}

    /** Intentionally empty. */
    public static void noOpSecond() {}

    public static ColorSpace getSrgbColorSpace() {
        // Returns the platform's shared instance for the named sRGB color space rather than
        // building a new one.
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static void setImportantForAutofill(android.view.View x) {
        x.setImportantForAutofill(1);
    }

    public static void startForegroundService(MainActivity activity, Intent intent) {
        activity.startForegroundService(intent);
    }

    public static void setSessionInstallReason(PackageInstaller.SessionParams params) {
        params.setInstallReason(4);
    }

    public static Locale.LanguageRange createLanguageRange(String range) {
        return new Locale.LanguageRange(range);
    }
}

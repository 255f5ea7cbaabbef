package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** The apps kept out of the tunnel (split tunnelling), stored in "nexoro_excluded_apps". */
public final class ExcludedApps {
    /**
     * Apps kept out of the tunnel unless the user declined them ("declined_defaults"). The first
     * commit names no such app, so the list is empty.
     */
    public static final Set<String> DEFAULTS = Collections.emptySet();

    private static final Pattern PACKAGE_NAME = Pattern.compile("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+$");

    private ExcludedApps() {
    }

    /** The excludedApps answer for what is stored. */
    public static Map load(Context context) {
        ArrayList installedDefaults = new ArrayList();
        for (String name : DEFAULTS) {
            if (isInstalled(context, name)) {
                installedDefaults.add(name);
            }
        }
        Set declined = context.getSharedPreferences("nexoro_excluded_apps", Context.MODE_PRIVATE).getStringSet("declined_defaults", null);
        return describe(packages(context), declined == null ? Collections.emptySet() : declined, installedDefaults,
                context.getPackageName());
    }

    /** Well-formed package names other than ownPackage, trimmed, once each, in the given order. */
    public static List sanitize(List requested, String ownPackage) {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (Object item : requested) {
            if (item instanceof String) {
                String name = ((String) item).trim();
                if (PACKAGE_NAME.matcher(name).matches() && !name.equals(ownPackage)) {
                    names.add(name);
                }
            }
        }
        return new ArrayList<>(names);
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** {packages, declinedDefaults, defaults (the installed ones)}, without the app's own package. */
    public static Map describe(List packages, Set declinedDefaults, List installedDefaults, String ownPackage) {
        ArrayList kept = new ArrayList(packages);
        kept.remove(ownPackage);
        Map description = new LinkedHashMap();
        description.put("packages", kept);
        description.put("declinedDefaults", new ArrayList(declinedDefaults));
        description.put("defaults", new ArrayList(installedDefaults));
        return description;
    }

    /** The stored excluded packages for the next tunnel build, without the app's own package. */
    public static List<String> packages(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("nexoro_excluded_apps", Context.MODE_PRIVATE);
        Set<String> stored = preferences.getStringSet("packages", null);
        ArrayList<String> packages = new ArrayList<>();
        if (stored == null) {
            // Nothing set yet: the installed defaults the user has not declined.
            Set<String> declined = preferences.getStringSet("declined_defaults", Collections.emptySet());
            for (String name : DEFAULTS) {
                if (!declined.contains(name) && isInstalled(context, name)) {
                    packages.add(name);
                }
            }
        }
        if (stored != null) {
            for (String name : stored) {
                if (name != null && !name.isBlank() && !name.equals(context.getPackageName())) {
                    packages.add(name);
                }
            }
        }
        return packages;
    }
}

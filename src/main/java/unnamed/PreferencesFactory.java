package unnamed;

import android.content.SharedPreferences;

import io.flutter.plugins.sharedpreferences.SharedPreferencesPigeonOptions;

/** Gives the SharedPreferences file that the async shared_preferences options name. */
public interface PreferencesFactory {
    SharedPreferences preferencesFor(SharedPreferencesPigeonOptions options);
}

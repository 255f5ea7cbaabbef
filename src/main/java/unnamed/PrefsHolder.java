package unnamed;

import android.content.SharedPreferences;

/** Holds the SharedPreferences that the legacy shared_preferences API reads and writes. */
public interface PrefsHolder {
    SharedPreferences getPreferences();
}

package unnamed;

import android.content.Context;

import androidx.credentials.CredentialProvider;
import androidx.credentials.CredentialProviderFactory;

/**
 * The credential provider androidx.credentials would pick (its factory is Kotlin-internal, so it is
 * reached from Java): the framework one from API 34 when present, else the one the manifest names.
 */
public final class ProviderLookup {
    private ProviderLookup() {
    }

    public static CredentialProvider bestAvailable(Context context) {
        return new CredentialProviderFactory(context).getBestAvailableProvider(true);
    }
}

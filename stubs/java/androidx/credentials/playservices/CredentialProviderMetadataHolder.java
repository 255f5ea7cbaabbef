// Stand-in for the Play services credential provider (credentials-play-services-auth): the
// manifest service that names CredentialProviderPlayServicesImpl to CredentialProviderFactory.
package androidx.credentials.playservices;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class CredentialProviderMetadataHolder extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

package unnamed;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * A launcher registered with HostActivity.registerForResult (AndroidX's ActivityResultLauncher):
 * launch asks its contract for an answer known at once, else starts the contract's intent, or
 * requests its permissions, under this launcher's request code; the result reaches the callback.
 */
public final class PermissionLauncher {
    public final HostActivity activity;
    public final int requestCode;
    public final ServiceBase contract;
    public final LaunchResultCallback callback;

    public PermissionLauncher(HostActivity activity, int requestCode, ServiceBase contract, LaunchResultCallback callback) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.contract = contract;
        this.callback = callback;
    }

    public void launch(Object input) {
        NetworkStateStore known = contract.getSynchronousResult(activity, input);
        if (known != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(known.value));
            return;
        }
        Intent intent = contract.createIntent(activity, input);
        if ("androidx.activity.result.contract.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            activity.requestPermissions(intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS"), requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public void deliver(int resultCode, Intent data) {
        callback.onResult(contract.parseResult(data, resultCode));
    }
}

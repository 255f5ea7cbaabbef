package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

/**
 * The Flutter host activity (Flutter's FlutterFragmentActivity). On create it finds or adds the
 * Flutter fragment ("flutter_fragment"), whose delegate builds the engine and hands it to
 * configureEngine; on destroy the delegate hands it to cleanUpEngine before it goes. Activity
 * results go to the launchers made by registerForResult, or else to the engine's plugins.
 */
public abstract class HostActivity extends LifecycleActivity {
    /** The activity's fragment controller; host is its FragmentHostRef. */
    public static final class Fragments {
        public final Object host;

        public Fragments(Object host) {
            this.host = host;
        }
    }

    public FlutterFragmentRef flutterFragment;
    public final Fragments fragments = new Fragments(new FragmentHostRef());
    private final HashMap<Integer, PermissionLauncher> launchers = new HashMap<>();
    // Request codes start above the 16-bit codes that plugins use.
    private int nextRequestCode = 0x10000;

    /** The activity's lifecycle (AndroidX's getLifecycle). */
    @Override
    public Source getSource() {
        return lifecycleRegistry;
    }

    public void configureEngine(FlutterEngineHolder engine) {
    }

    public void cleanUpEngine(FlutterEngineHolder engine) {
    }

    public PermissionLauncher registerForResult(LaunchResultCallback callback, ServiceBase contract) {
        PermissionLauncher launcher = new PermissionLauncher(this, nextRequestCode++, contract, callback);
        launchers.put(launcher.requestCode, launcher);
        return launcher;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManagerCore manager = ((FragmentHostRef) fragments.host).fragmentManager;
        FlutterFragmentRef fragment = (FlutterFragmentRef) manager.findFragmentByTag("flutter_fragment");
        if (fragment == null) {
            fragment = new FlutterFragmentRef();
            manager.add(fragment, "flutter_fragment");
        }
        flutterFragment = fragment;
        fragment.delegate.attach(this);
    }

    @Override
    public void onDestroy() {
        FlutterFragmentRef fragment = flutterFragment;
        if (fragment != null) {
            fragment.delegate.detach(this);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PermissionLauncher launcher = launchers.get(requestCode);
        if (launcher != null) {
            launcher.deliver(resultCode, data);
            return;
        }
        FlutterFragmentRef fragment = flutterFragment;
        Object binding = fragment != null && fragment.delegate.engine != null ? fragment.delegate.engine.plugins.receiver : null;
        if (!(binding instanceof ActivityBinding && ((ActivityBinding) binding).onActivityResult(requestCode, resultCode, data))) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionLauncher launcher = launchers.get(requestCode);
        if (launcher == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        Intent data = new Intent()
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissions)
                .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", grantResults);
        launcher.deliver(Activity.RESULT_OK, data);
    }
}

/*
 * Implements four activity-result contracts selected by the kind byte given at construction: 0
 * asks for several permissions, 1 for one permission, 2 launches a caller-built Intent, and any
 * other value launches an IntentSender request. Each of the three overrides switches on the same
 * kind. createIntent builds the launch Intent, getSynchronousResult may answer without launching,
 * and parseResult turns the returned Intent and result code into the caller's output type. Inputs
 * are cast without checks, so an input that does not match the kind throws ClassCastException.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ActivityResultContractAdapter extends ServiceBase {
    /**
     * Chooses the contract and stays fixed for the adapter's life; every override branches on it.
     */
    public final byte kind;

    public ActivityResultContractAdapter(byte kind) {
        this.kind = kind;
    }

    @Override // unnamed.ServiceBase
    public final Intent createIntent(Context context, Object input) {
        switch (this.kind) {
            case 0:
                String[] permissions = (String[]) input;
                // The getClass() call throws NullPointerException on a null array before the
                // Intent is built; the other getClass() calls guard their values the same way.
                permissions.getClass();
                Intent permissionsIntent = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissions);
                permissionsIntent.getClass();
                return permissionsIntent;
            case 1:
                String permission = (String) input;
                permission.getClass();
                // Wraps the single permission in a one-element array so it uses the same
                // REQUEST_PERMISSIONS action and extra as kind 0.
                String[] permissionArray = new String[]{permission};
                Intent permissionIntent = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissionArray);
                permissionIntent.getClass();
                return permissionIntent;
            case 2:
                Intent options = (Intent) input;
                options.getClass();
                // The caller's Intent is returned as is, not copied, so later changes to it affect
                // the launch.
                return options;
            default:
                SenderRequest request = (SenderRequest) input;
                Intent intentSenderIntent = new Intent("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST");
                Intent fillInIntent = request.fillInIntent;
                if (fillInIntent != null) {
                    // The activity options bundle rides in the fill-in Intent; it is moved onto
                    // the outgoing Intent and removed from the fill-in, which changes the caller's
                    // Intent object.
                    Bundle bundleExtra = fillInIntent.getBundleExtra("androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE");
                    if (bundleExtra != null) {
                        intentSenderIntent.putExtra("androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE", bundleExtra);
                        fillInIntent.removeExtra("androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE");
                        // When the fragment flag is also set, the request is rebuilt with the same
                        // sender, mask and values but no fill-in Intent.
                        if (fillInIntent.getBooleanExtra("androidx.fragment.extra.ACTIVITY_OPTIONS_BUNDLE", false)) {
                            IntentSender intentSender = request.intentSender;
                            int flagsValues = request.flagsValues;
                            int flagsMask = request.flagsMask;
                            request = new SenderRequest(intentSender, null, flagsMask, flagsValues);
                        }
                    }
                }
                intentSenderIntent.putExtra("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST", request);
                // Level 2 matches Log.VERBOSE, the level used by the log call below.
                if (FragmentLogging.isLoggable(2)) {
                    Log.v("FragmentManager", "CreateIntent created the following intent: " + intentSenderIntent);
                }
                return intentSenderIntent;
        }
    }

    @Override // unnamed.ServiceBase
    public NetworkStateStore getSynchronousResult(Context context, Object input) {
        NetworkStateStore networkStateStore = null;
        switch (this.kind) {
            case 0:
                String[] permissions = (String[]) input;
                permissions.getClass();
                // A null return means at least one permission is missing and the request must be
                // launched; a result of 0 from checkPermission counts as granted.
                if (permissions.length != 0) {
                    for (String permission : permissions) {
                        if (ViewHost.checkPermission(context, permission) != 0) {
                            return networkStateStore;
                        }
                    }
                    // Sizes the map for the permission count, with a floor of 16.
                    int capacity = JsonUtils.mapCapacity(permissions.length);
                    if (capacity < 16) {
                        capacity = 16;
                    }
                    Map<String, Boolean> grants = new LinkedHashMap<>(capacity);
                    for (String permission : permissions) {
                        grants.put(permission, Boolean.TRUE);
                    }
                    // Every permission is already granted, so each maps to TRUE without launching;
                    // duplicate names collapse to one key.
                    return new NetworkStateStore(grants);
                }
                // An empty array answers at once with an empty map.
                return new NetworkStateStore(kotlin.collections.MapsKt.emptyMap());
            case 1:
                String singlePermission = (String) input;
                singlePermission.getClass();
                // A granted permission gives TRUE at once; otherwise null, so the request is
                // launched.
                return ViewHost.checkPermission(context, singlePermission) == 0 ? new NetworkStateStore(Boolean.TRUE) : networkStateStore;
            default:
                // Kinds 2 and above defer to the base class.
                return super.getSynchronousResult(context, input);
        }
    }

    @Override // unnamed.ServiceBase
    public final Object parseResult(Intent intent, int resultCode) {
        switch (this.kind) {
            case 0:
                // -1 is Activity.RESULT_OK; a cancelled result, a null Intent or a missing extra
                // yields an empty map.
                if (resultCode == -1 && intent != null) {
                    String[] stringArrayExtra = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
                    int[] intArrayExtra = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
                    if (intArrayExtra != null && stringArrayExtra != null) {
                        List<Boolean> grantResults = new ArrayList<>(intArrayExtra.length);
                        for (int grantResult : intArrayExtra) {
                            // A grant value of 0 becomes true and any other value false.
                            grantResults.add(Boolean.valueOf(grantResult == 0));
                        }
                        List<String> permissions = new ArrayList<>();
                        int length = stringArrayExtra.length;
                        for (int index = 0; index < length; index++) {
                            String name = stringArrayExtra[index];
                            // Null names are dropped before pairing.
                            if (name != null) {
                                permissions.add(name);
                            }
                        }
                        Iterator<String> it = permissions.iterator();
                        Iterator<Boolean> grantIterator = grantResults.iterator();
                        ArrayList pairs = new ArrayList<>(Math.min(ListUtils.sizeOrDefault(permissions), ListUtils.sizeOrDefault(grantResults)));
                        // Names and grants are zipped until the shorter list ends: names [A, B, C]
                        // with results [0, -1] give A to true and B to false, and C is left out.
                        while (it.hasNext() && grantIterator.hasNext()) {
                            Object next = it.next();
                            Object grantValue = grantIterator.next();
                            pairs.add(new CacheKey(next, grantValue));
                        }
                        return JsonUtils.toMap(pairs);
                    }
                }
                return kotlin.collections.MapsKt.emptyMap();
            case 1:
                Boolean granted;
                if (intent != null && resultCode == -1) {
                    boolean anyGranted = false;
                    int[] grantArray = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
                    if (grantArray != null) {
                        // True if any grant result is 0; an absent or empty array gives false.
                        for (int grantResult : grantArray) {
                            if (grantResult == 0) {
                                anyGranted = true;
                                break;
                            }
                        }
                    }
                    granted = anyGranted;
                } else {
                    granted = Boolean.FALSE;
                }
                return granted;
            case 2:
                // Both intent-based kinds wrap the raw Intent and result code unchanged.
                return new IntentResult(intent, resultCode);
            default:
                return new IntentResult(intent, resultCode);
        }
    }
}

package st.nexoro.vpn;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import unnamed.ResultUtils.Result;
import kotlin.Unit;

import unnamed.ResultUtils;

/**
 * An invisible activity that performs the VPN action routed here by
 * [NexoroTileService]. Flow: show the consent dialog if needed, start the
 * restore service, and finish – no UI at all. On failure it opens the app so
 * the user can act manually.
 */
public final class NexoroTileActionActivity extends Activity {
  private static final int REQUEST_VPN_CONSENT = 1;

  @Override public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // On recreation the consent request is already in flight, so nothing is started again.
    if (savedInstanceState != null) return;
    Object result;
    try {
      // prepare returns null when consent is already granted; otherwise it returns the consent
      // dialog intent.
      result = Result.constructor_impl(VpnService.prepare(this));
    } catch (Throwable ex) {
      result = ResultUtils.createFailure(ex);
    }

    Throwable e = Result.exceptionOrNull_impl(result);
    if (e != null) {
      Log.w("NexoroTileAction", "VPN consent check failed", e);
      openApp();
      return;
    }
    final Intent consent = (Intent) result;
    // With consent already granted, the restore starts at once and the activity finishes.
    if (consent == null) {
      startRestore();
      finish();
      return;
    }
    try {
      startActivityForResult(consent, REQUEST_VPN_CONSENT);
      result = Result.constructor_impl(Unit.INSTANCE);
    } catch (Throwable ex) {
      result = ResultUtils.createFailure(ex);
    }

    e = Result.exceptionOrNull_impl(result);
    if (e != null) {
      Log.e("NexoroTileAction", "consent dialog could not be shown", e);
      // openApp also finishes this activity.
      openApp();
    }

    // Otherwise the result decides: see [onActivityResult]. finish() is called
    // then, not here, so the activity survives the dialog.
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_VPN_CONSENT) {
        // Any result, for any request code, ends with finish() below.
        if (resultCode == RESULT_OK) startRestore();

        // On denial the activity just finishes.
    }
    finish();
}

  /**
   * From O on, a foreground service start is required. A failed start opens the app, which also
   * finishes this activity.
   */
  public final void startRestore() {
    Intent intent = new Intent(this, NexoroVpnService.class)
        .setAction("st.nexoro.vpn.RESTORE");
    Object result;
    try {
      result = Result.constructor_impl(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          ? startForegroundService(intent) : startService(intent));
    } catch (Throwable ex) {
      result = ResultUtils.createFailure(ex);
    }

    Throwable e = Result.exceptionOrNull_impl(result);

    if (e != null) {
      // The tunnel could not be started – open the app instead
      Log.e("NexoroTileAction", "tile could not start the tunnel", e);
      openApp();
    }
  }

  public final void openApp() {
    Object result;
    try {
      startActivity(
          new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      result = Result.constructor_impl(Unit.INSTANCE);
    } catch (Throwable ex) {
      result = ResultUtils.createFailure(ex);
    }

    Throwable e = Result.exceptionOrNull_impl(result);

    if (e != null) Log.e("NexoroTileAction", "could not open the app", e);

    finish();
  }
}

/*
 * Restarts the VPN service with the restore action after boot or after an app update. It does so
 * only when auto reconnect is enabled and VPN consent is already granted, and any failure is
 * logged, not thrown.
 */
package st.nexoro.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import unnamed.ResultUtils.Result;
import kotlin.Unit;

import unnamed.CompatHelper;
import unnamed.ResultUtils;
import unnamed.NexoroVpnHelper;

public final class NexoroVpnRestoreReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    if (intent == null) return;
    String action = intent.getAction();
    if (action == null || !(action.equals("android.intent.action.BOOT_COMPLETED")
        || action.equals("android.intent.action.MY_PACKAGE_REPLACED"))) return;

    if (!NexoroVpnHelper.shouldAutoReconnect(context)) return;

    Object result;
    try {
      // A non-null intent from prepare means consent is needed, which a broadcast receiver cannot
      // ask for, so it only logs and returns.
      if (VpnService.prepare(context) != null) {
          Log.i("NexoroRestore", "automatic VPN restore requires user consent");
          return;
      }

      Intent next = new Intent(context, NexoroVpnService.class)
              .setAction("st.nexoro.vpn.RESTORE");

      // From Android O, a start from the background must be a foreground service start.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
          CompatHelper.startForegroundServiceCompat(context, next);
      else
          context.startService(next);

      result = Result.constructor_impl(Unit.INSTANCE);
    } catch (Throwable e) {
      result = ResultUtils.createFailure(e);
    }

    Throwable error = Result.exceptionOrNull_impl(result);
    if (error != null)
        Log.w("NexoroRestore", "automatic VPN restore was rejected", error);
  }
}

/*
 * Keeps a quick settings tile in step with the VPN service status and turns a tap into one of
 * three actions. While the system listens, refreshTile copies the service's static status, the
 * title and the subtitle into the tile. onClick stops a running tunnel, launches the hidden action
 * activity when a configuration is pending, or otherwise opens the app. Every launch goes through
 * the collapse call, and failures are logged instead of thrown.
 */
package st.nexoro.vpn;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import unnamed.ResultUtils.Result;
import kotlin.Unit;

import unnamed.ResultUtils;
import unnamed.WidgetAction;
import unnamed.LaunchMode;
import unnamed.ParcelWriter;
import unnamed.NexoroVpnHelper;
import unnamed.ThrowHelper;
import unnamed.ConnectedState;

/**
 * Quick settings tile that shows the VPN state and starts or stops the
 * tunnel, opening the app where it cannot act by itself.
 */
public final class NexoroTileService extends TileService {
  /**
   * Set only between onStartListening and onStopListening; refreshTile does nothing while it is
   * false.
   */
  public boolean listening;

  @Override public void onStartListening() {
    super.onStartListening();
    listening = true;
    refreshTile(null);
  }

  @Override public void onStopListening() {
    listening = false;
    super.onStopListening();
  }

  @Override public void onTileAdded() {
    super.onTileAdded();
    ParcelWriter.requestTileUpdate(this);
  }

  @Override public void onClick() {
    super.onClick();

    Object prepared;
    try {
      prepared = Result.constructor_impl(VpnService.prepare(this));
    } catch (Throwable ex) {
      prepared = ResultUtils.createFailure(ex);
    }
    Throwable error = Result.exceptionOrNull_impl(prepared);
    if (error != null) {
      Log.w("NexoroTile", "VPN consent check failed", error);
      prepared = null;
    }
    final boolean consented = prepared == null;
    boolean running = NexoroVpnService.currentStatus instanceof ConnectedState;
    boolean pendingConfig = NexoroVpnHelper.hasPendingConfig(this);
    // A running tunnel always maps to STOP; otherwise RESTORE needs both granted consent and a
    // pending configuration.
    WidgetAction action = running ? WidgetAction.STOP
        : consented && pendingConfig ? WidgetAction.RESTORE : WidgetAction.OPEN_APP;

    switch (action) {
        case STOP:
            // With always-on VPN enabled, the tile opens the system VPN settings rather than
            // asking the service to stop. If the stop request is not accepted, the app is opened.
            if (NexoroVpnHelper.isAlwaysOnEnabled(this)) {
                final Intent intent = new Intent(Settings.ACTION_VPN_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityCollapsed(intent);
            } else {
                boolean askedService = NexoroVpnHelper.requestStop(this);
                if (!askedService) {
                    openApp();
                }
            }
            // The tile is shown inactive right away, without waiting for the service to report its
            // new status.
            refreshTile(false);
            break;

        case OPEN_APP:
        case RESTORE:
            // The launch choice checks only the pending configuration. So an OPEN_APP action
            // reached because consent is still needed also goes to the hidden activity when a
            // configuration exists, and that activity shows the consent dialog.
            LaunchMode launch = NexoroVpnHelper.hasPendingConfig(this) ? LaunchMode.HIDDEN_ACTIVITY : LaunchMode.OPEN_APP;

            switch (launch) {
                case OPEN_APP:
                    openApp();
                    break;

                case HIDDEN_ACTIVITY:
                    final Intent intent = new Intent(this, NexoroTileActionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Object result;
                    try {
                        // On API 34 and newer, the collapse call is given a PendingIntent wrapping
                        // the intent; older releases take the Intent directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            startActivityAndCollapse(PendingIntent.getActivity(this, 1, intent,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                        } else {
                            startActivityAndCollapse(intent);
                        }
                        result = Result.constructor_impl(Unit.INSTANCE);
                    } catch (Throwable ex) {
                        result = ResultUtils.createFailure(ex);
                    }

                    Throwable e = Result.exceptionOrNull_impl(result);
                    if (e != null) {
                        // The activity could not be started – open the app instead
                        Log.e("NexoroTile", "tile could not start the tunnel", e);
                        openApp();
                    }
                    break;

                default: ThrowHelper.throwDefaultException();
            }
            break;

        default: ThrowHelper.throwDefaultException();
    }
  }

  public final void openApp() {
    final Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivityCollapsed(intent);
  }

  public final void startActivityCollapsed(Intent intent) {
    Object result;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startActivityAndCollapse(PendingIntent.getActivity(this, REQUEST_CODE, intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
      } else {
        startActivityAndCollapse(intent);
      }
      result = Result.constructor_impl(Unit.INSTANCE);
    } catch (Throwable ex) {
      result = ResultUtils.createFailure(ex);
    }

    Throwable e = Result.exceptionOrNull_impl(result);
    if (e != null)
        Log.e("NexoroTile", "tile could not open "
            + (intent.getComponent() == null ? intent.getAction() : intent.getComponent()), e);
  }

  public final void refreshTile(Boolean connected) {
    Tile tile = getQsTile();
    if (!listening || tile == null) return;
    boolean connectedNow = connected == null
        ? NexoroVpnService.currentStatus instanceof ConnectedState : connected.booleanValue();
    tile.setState(connectedNow ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);

    tile.setLabel(NexoroVpnHelper.getNotificationTitle(this));

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        tile.setSubtitle((connectedNow ? NexoroVpnHelper.buildNotificationState(this).status : null));

    Object result;
    try {
      tile.updateTile();
      result = Result.constructor_impl(Unit.INSTANCE);
    } catch (Throwable ex) {
      result = ResultUtils.createFailure(ex);
    }

    Throwable e = Result.exceptionOrNull_impl(result);

    if (e != null) Log.w("NexoroTile", "tile update failed", e);
  }

  public static final int REQUEST_CODE = 0;
}

/*
 * Android compatibility helpers for notifications, broadcast receivers, file moves and the VPN
 * keep-alive job. restoreVpnService is the main path: it checks VPN consent through
 * VpnService.prepare and stops the keep-alive via cancelKeepAlive once consent is gone. Otherwise
 * it tries to start the VPN service with a restore action. If that start throws, it posts a
 * notification whose tap and action button retry the same start. The small setters put
 * Notification.Builder options to zero or null values.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import unnamed.ResultUtils.Result;
import androidx.core.app.NotificationCompat;

import kotlin.Unit;

import st.nexoro.vpn.NexoroVpnService;
import st.nexoro.vpn.VpnKeepAliveJob;

public abstract class CompatHelper {
    public static void cancelKeepAlive(Context context) {
        // The job cancel and the notification cancel sit in separate try blocks, so a failure in
        // one is logged without skipping the other.
        try {
            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            if (jobScheduler != null) {
                jobScheduler.cancel(1314390017);
            }
        } catch (Throwable th) {
            ResultUtils.logFailure(th);
        }
        try {
            // Clears notification id 1002, the same id restoreVpnService posts, so stopping the
            // keep-alive also removes a pending reconnect prompt.
            new NotificationHelper(context).manager.cancel(null, 1002);
        } catch (Throwable notificationFailure) {
            ResultUtils.logFailure(notificationFailure);
        }
    }

    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        Notification.Builder builder = new Notification.Builder(context, channelId);
        return builder;
    }

    public static Icon createAdaptiveIcon(Bitmap bitmap) {
        Icon icon = Icon.createWithAdaptiveBitmap(bitmap);
        return icon;
    }

    public static boolean moveFile(File source, File dest) {
        try {
            Path sourcePath = source.toPath();
            Path destPath = dest.toPath();
            // REPLACE_EXISTING lets the move overwrite a file already at dest instead of failing.
            StandardCopyOption option = StandardCopyOption.REPLACE_EXISTING;
            Files.move(sourcePath, destPath, option);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static Intent registerReceiverCompat(ContextWrapper wrapper, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        // With bit 4 set, the receiver is registered through the four-argument overload guarded by
        // ViewHost.exportPermission and the flags are not passed on. Otherwise the flags overload
        // is called with 0 instead of the given flags.
        if ((flags & 4) != 0) {
            String permission = ViewHost.exportPermission(wrapper);
            Intent intent = wrapper.registerReceiver(receiver, filter, permission, null);
            return intent;
        }
        Intent intent = wrapper.registerReceiver(receiver, filter, null, null, 0);
        return intent;
    }

    public static Intent registerReceiverFlags(ContextWrapper wrapper, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        // Passes the flags through unchanged, unlike registerReceiverCompat.
        Intent intent = wrapper.registerReceiver(receiver, filter, null, null, flags);
        return intent;
    }

    public static void restoreVpnService(VpnKeepAliveJob job) {
        Object prepareResult;
        try {
            // VpnService.prepare returns null when the app already holds VPN consent and an Intent
            // when the user must grant it.
            prepareResult = Result.constructor_impl(VpnService.prepare(job));
        } catch (Throwable e) {
            prepareResult = ResultUtils.toFailure(e);
        }
        // A failed prepare is mapped to null, so an exception there is treated like present
        // consent and the restore is still attempted.
        if (Result.isFailure_impl(prepareResult)) {
            prepareResult = null;
        }
        // A consent intent means the user has withdrawn the VPN permission
        if (prepareResult != null) {
            Log.i("NexoroKeepAlive", "VPN consent is gone; stopping the keep-alive job");
            cancelKeepAlive(job);
            return;
        }
        // The same restore intent serves the immediate start below and the PendingIntent built if
        // that start fails.
        Intent intent = new Intent(job, NexoroVpnService.class).setAction("st.nexoro.vpn.RESTORE");

        Object startResult;
        try {
            // From Android O the service is started as a foreground service; older releases use
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CompatHelper.startForegroundServiceCompat(job, intent);
            } else {
                job.startService(intent);
            }
            startResult = Result.constructor_impl(Unit.INSTANCE);
        } catch (Throwable e) {
            startResult = ResultUtils.toFailure(e);
        }

        if (Result.isSuccess_impl(startResult)) {
            Log.i("NexoroKeepAlive", "VPN restored after the process was gone");
        }

        // A non-null exception means the start threw, and the user is then asked through a
        // notification instead.
        Throwable exception = Result.exceptionOrNull_impl(startResult);
        if (exception != null) {
            Log.w("NexoroKeepAlive", "background restore was not allowed; asking the user", exception);
            int sdkVersion = Build.VERSION.SDK_INT;
            // Posts only below Android 13 or when POST_NOTIFICATIONS is granted
            // (checkSelfPermission returns 0 for granted); otherwise nothing further happens.
            if (sdkVersion < Build.VERSION_CODES.TIRAMISU || ViewHost.checkSelfPermission(job, "android.permission.POST_NOTIFICATIONS") == 0) {
                if (sdkVersion >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager = job.getSystemService(NotificationManager.class);
                    if (notificationManager != null) {
                        AndroidWrappers.noOpSecond();
                        String title = NexoroVpnHelper.getNotificationTitle(job);
                        int importance = NotificationManager.IMPORTANCE_DEFAULT;
                        // On Android O and later the channel must exist before posting; creating
                        // an existing channel id again does not duplicate it.
                        NotificationChannel channel = new NotificationChannel("nexoro_vpn_restore", title, importance);
                        notificationManager.createNotificationChannel(channel);
                    }
                }

                PendingIntent pendingIntent;
                int updateCurrentFlags = 201326592;
                if (sdkVersion >= Build.VERSION_CODES.O) {
                    // Tapping the notification or its action re-sends the same restore intent, as
                    // a foreground-service start on O and later.
                    pendingIntent = PendingIntent.getForegroundService(job, 0, intent, updateCurrentFlags);
                } else {
                    pendingIntent = PendingIntent.getService(job, 0, intent, updateCurrentFlags);
                }

                SharedPreferences settings = job.getSharedPreferences("nexoro_vpn_state", Context.MODE_PRIVATE);
                String offText = settings.getString("notification_disconnected", null);
                String offStringValue;
                // Stored texts fall back to the built-in English strings when missing or blank, so
                // a stored "   " shows "VPN is off".
                if (offText != null) {
                    if (StringUtils.isBlank(offText)) {
                        offText = null;
                    }
                    if (offText != null) {
                        offStringValue = offText;
                    } else {
                        offStringValue = "VPN is off";
                    }
                } else {
                    offStringValue = "VPN is off";
                }

                String connectText = settings.getString("notification_restart", null);
                String actionStringValue;
                if (connectText != null) {
                    if (StringUtils.isBlank(connectText)) {
                        connectText = null;
                    }
                    if (connectText != null) {
                        actionStringValue = connectText;
                    } else {
                        actionStringValue = "Connect";
                    }
                } else {
                    actionStringValue = "Connect";
                }

                NotificationCompat.Builder builder = new NotificationCompat.Builder(job, "nexoro_vpn_restore");
                builder.setSmallIcon(2131230843);
                String appTitle = NexoroVpnHelper.getNotificationTitle(job);
                builder.setContentTitle(appTitle);
                builder.setContentText(offStringValue);
                builder.setContentIntent(pendingIntent);
                builder.addAction(0, actionStringValue, pendingIntent);
                // Auto-cancel removes the notification once the user taps it.
                builder.setAutoCancel(true);
                Notification notification = builder.build();
                try {
                    new NotificationHelper(job).notify(1002, notification);
                } catch (Throwable e) {
                    ResultUtils.logFailure(e);
                }
            }
        }
    }

    public static void clearBadgeIcon(Notification.Builder builder) {
        builder.setBadgeIconType(0);
    }

    public static void clearGroupAlert(Notification.Builder builder) {
        builder.setGroupAlertBehavior(0);
    }

    public static void clearSettingsText(Notification.Builder builder) {
        builder.setSettingsText(null);
    }

    public static void clearShortcutId(Notification.Builder builder) {
        builder.setShortcutId(null);
    }

    public static void clearTimeout(Notification.Builder builder) {
        builder.setTimeoutAfter(0L);
    }

    public static void startForegroundServiceCompat(Context context, Intent intent) {
        // Requires Android O or later; restoreVpnService calls it only behind that version check.
        context.startForegroundService(intent);
    }
}

/*
 * Builds the home-screen widget's RemoteViews from the same notification state the service shows,
 * pushes them to every placed widget, and launches the main activity on request. A tap on the
 * widget only sends a broadcast to the toggle receiver; openApp is a separate path that starts the
 * activity and logs a failure instead of throwing.
 */
package unnamed;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;

import st.nexoro.vpn.MainActivity;
import st.nexoro.vpn.NexoroWidgetProvider;
import st.nexoro.vpn.NexoroWidgetToggleReceiver;
import st.nexoro.vpn.R;

/**
 * The home screen widget: its views drawn from the notification copy, its refresh, and the app
 * launch it falls back to.
 */
public final class WidgetHelper {
    private WidgetHelper() {
    }

    /** The widget shows the notification's title and status; a tap sends WIDGET_TOGGLE. */
    public static RemoteViews buildWidgetViews(Context context) {
        NotificationContent content = NexoroVpnHelper.buildNotificationState(context);
        WidgetCopy copy = new WidgetCopy(content.title, content.status, content.state);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        views.setTextViewText(R.id.widget_title, copy.title);
        views.setTextViewText(R.id.widget_state, copy.state);
        // Any tone other than the three listed in toneColor falls back to grey.
        views.setTextColor(R.id.widget_state, toneColor(copy.tone));
        Intent toggle = new Intent(context, NexoroWidgetToggleReceiver.class).setAction("st.nexoro.vpn.WIDGET_TOGGLE");
        // Reusing the provider's request code with FLAG_UPDATE_CURRENT makes each rebuild update
        // the same pending intent; FLAG_IMMUTABLE is required for pending intents on newer Android
        // versions.
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getBroadcast(context, NexoroWidgetProvider.DEFAULT_CODE,
                toggle, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }

    private static int toneColor(SignalState tone) {
        switch (tone) {
            case ON:
                return Color.rgb(0x2e, 0x7d, 0x32);
            case BUSY:
                return Color.rgb(0xf9, 0xa8, 0x25);
            case ALERT:
                return Color.rgb(0xc6, 0x28, 0x28);
            default:
                return Color.GRAY;
        }
    }

    /** Redraws every placed widget. */
    public static void refreshWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, NexoroWidgetProvider.class));
        // With no placed widgets the views are never built, so the notification state is not
        // computed for nothing.
        if (ids.length > 0) manager.updateAppWidget(ids, buildWidgetViews(context));
    }

    public static void openApp(Context context) {
        try {
            // NEW_TASK is needed because the context here may not be an activity, and starting an
            // activity from such a context without it throws.
            context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable failure) {
            Log.e("NexoroWidget", "widget could not open the app", failure);
        }
    }
}

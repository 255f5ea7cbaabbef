/*
 * On each widget update, replaces the views of every requested widget id with a fresh set from
 * WidgetHelper.buildWidgetViews; an empty id array updates nothing.
 */
package st.nexoro.vpn;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import unnamed.WidgetHelper;

public final class NexoroWidgetProvider extends AppWidgetProvider {
    public static final int DEFAULT_CODE = 0;

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) manager.updateAppWidget(id, WidgetHelper.buildWidgetViews(context));
    }
}

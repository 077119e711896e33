/*
 * Sets up the today widget's list: the rows come from TodayWidgetService, the empty view shows
 * when there are none, and a row click starts MainActivity. Later data changes reach the list
 * through ScheduleRepo.refresh, which asks the host to reload it.
 */
package app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import ltd.ccin.juanwa.MainActivity;
import ltd.ccin.juanwa.R;

/**
 * 今日课表小组件: a list of today's rows from TodayWidgetService; a row click opens the app.
 */
public final class TodayWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_today);
        views.setRemoteAdapter(R.id.today_list, new Intent(context, TodayWidgetService.class));
        views.setEmptyView(R.id.today_list, R.id.today_empty);
        // Mutable so the host can merge each row's fill-in intent into this one template, which
        // serves every row.
        views.setPendingIntentTemplate(R.id.today_list, PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        manager.updateAppWidget(appWidgetIds, views);
    }
}

/*
 * Draws the remain widget from the summary JSON kept under "remain_json" in the "juanwa_widget"
 * preferences. Two paths lead here. The launcher's update reaches draw through onUpdate, and
 * ScheduleRepo.refresh calls draw directly after the data changes. Either way the store is read
 * fresh under Sentinel.LOCK, the same lock ScheduleRepo.slotsFor holds while it reads.
 */
package app.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import app.sync.Sentinel;

import ltd.ccin.juanwa.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 余量小组件: the stored remain summary, its total text and three counts.
 */
public final class RemainWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        draw(context, manager, appWidgetIds);
    }

    /**
     * Public and static so a redraw needs no update broadcast. One RemoteViews is built and pushed
     * to every id given, so all remain widgets show the same summary. A cardCount of 3, for
     * example, becomes "课卡 3 张".
     */
    public static void draw(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        RemainSummary summary = load(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_remain);
        views.setTextViewText(R.id.remain_total, summary.totalText);
        views.setTextViewText(R.id.remain_cards, context.getString(R.string.remain_cards, summary.cardCount));
        views.setTextViewText(R.id.remain_low, context.getString(R.string.remain_low, summary.lowCount));
        views.setTextViewText(R.id.remain_unlimited,
                context.getString(R.string.remain_unlimited, summary.unlimitedCount));
        manager.updateAppWidget(appWidgetIds, views);
    }

    /**
     * The stored remain_json; nothing stored, JSON that does not parse or a missing field reads as
     * 0 or "".
     */
    private static RemainSummary load(Context context) {
        // Held only while the preferences are read and parsed; the views are built after it is
        // released.
        synchronized (Sentinel.LOCK) {
            JSONObject o;
            try {
                o = new JSONObject(context.getSharedPreferences("juanwa_widget", Context.MODE_PRIVATE).getString("remain_json", "{}"));
            } catch (JSONException e) {
                o = new JSONObject();
            }
            return new RemainSummary(o.optInt("cardCount"), o.optInt("lowCount"), o.optInt("unlimitedCount"),
                    o.optString("totalText"));
        }
    }
}

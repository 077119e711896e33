/*
 * Reads the schedule the widget channel stores under "schedule_json" and tells both widgets to
 * redraw. slotsFor parses the day's array and turns each entry into a WidgetSlot through read. It
 * keeps the entries that come back as OkResult, then sorts them, all under Sentinel.LOCK like
 * RemainWidgetProvider.load. refresh only triggers redraws: the today list reloads through its
 * factory and the remain widget is redrawn in place.
 */
package repo;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import app.sync.Sentinel;
import app.widget.RemainWidgetProvider;
import app.widget.SlotFilter;
import app.widget.TodayWidgetProvider;
import app.widget.WidgetSlot;

import items.ResultItem;

import results.OkResult;

import store.ScheduleStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ltd.ccin.juanwa.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The widgets' view of what the widget channel stores in the "juanwa_widget" preferences.
 */
public final class ScheduleRepo {

    private ScheduleRepo() {}

    /**
     * Makes both home-screen widgets redraw from the stored JSON.
     */
    public static void refresh(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Notifying today_list makes the host call the list factory's onDataSetChanged, so the
        // rows are read anew.
        manager.notifyAppWidgetViewDataChanged(
                manager.getAppWidgetIds(new ComponentName(context, TodayWidgetProvider.class)), R.id.today_list);
        RemainWidgetProvider.draw(context, manager,
                manager.getAppWidgetIds(new ComponentName(context, RemainWidgetProvider.class)));
    }

    /**
     * The rows stored for weekday dow (0 = Sunday): valid starts first by start minute, then the
     * rest, ties in stored order. Entries that are not slot objects are dropped.
     */
    public static List<WidgetSlot> slotsFor(Context context, int dow) {
        synchronized (Sentinel.LOCK) {
            String json = context.getSharedPreferences("juanwa_widget", Context.MODE_PRIVATE).getString("schedule_json", null);
            JSONArray day;
            try {
                // A missing key or a value that is not an array gives null, so an absent day, no
                // stored JSON and unparsable JSON all end at EMPTY.
                day = json == null ? null : new JSONObject(json).optJSONArray(String.valueOf(dow));
            } catch (JSONException e) {
                day = null;
            }
            if (day == null) {
                return ScheduleStore.EMPTY;
            }
            SlotFilter readable = new SlotFilter(2);
            List<WidgetSlot> slots = new ArrayList<>();
            for (int i = 0; i < day.length(); i++) {
                // Plain ResultItems, made for entries that are not objects, are not kept, so
                // entries such as 7 or "text" are dropped.
                OkResult ok = (OkResult) readable.apply(read(day.opt(i)));
                if (ok != null) {
                    slots.add((WidgetSlot) ok.value);
                }
            }
            SlotFilter invalidStart = new SlotFilter(0);
            SlotFilter startMinute = new SlotFilter(1);
            // false sorts before true, so valid starts come first. List.sort is stable, so equal
            // keys keep their stored order. Stored 14:00 then 08:30 come out with 08:30 first.
            slots.sort(Comparator.comparing((WidgetSlot s) -> (Boolean) invalidStart.apply(s))
                    .thenComparing(s -> (Integer) startMinute.apply(s)));
            // Nothing kept means the shared EMPTY list, never a new empty one.
            return slots.isEmpty() ? ScheduleStore.EMPTY : slots;
        }
    }

    private static ResultItem read(Object entry) {
        if (!(entry instanceof JSONObject)) {
            return new ResultItem();
        }
        JSONObject o = (JSONObject) entry;
        // optString gives "" for a missing field, so an entry with only a start still makes a
        // WidgetSlot.
        return new OkResult(new WidgetSlot(o.optString("start"), o.optString("end"), o.optString("time"),
                o.optString("name"), o.optString("sub"), o.optString("color"), o.optString("source")));
    }
}

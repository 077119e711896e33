/*
 * Supplies the rows of a home-screen collection widget that lists today's schedule slots.
 * onDataSetChanged loads the current weekday's slots from ScheduleRepo into the slots field, and
 * getCount and getViewAt read that field, so the rows reflect the last reload. Each row shows
 * start and end time, name, a subtitle and a coloured dot. Bad times, empty subtitles and
 * unparseable colours fall back to fixed values.
 */
package app.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import repo.ScheduleRepo;

import store.ScheduleStore;

import java.util.Calendar;
import java.util.List;

import ltd.ccin.juanwa.R;

/**
 * 今日课表小组件 - 行数据工厂。
 */
public final class TodayWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    public final Context context;
    /**
     * Starts as ScheduleStore.EMPTY, so getCount works before the first reload.
     */
    public List<WidgetSlot> slots = ScheduleStore.EMPTY;

    public TodayWidgetFactory(Context ctx) {
        this.context = ctx;
    }

    @Override
    public void onCreate() {}

    @Override
    public void onDataSetChanged() {
        // 周日=0..周六=6
        int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        // Calendar.DAY_OF_WEEK is 1 for Sunday, so Wednesday's 4 becomes 3 here; the whole list is
        // replaced, and later positions index the new list.
        slots = ScheduleRepo.slotsFor(context, dow);
    }

    @Override
    public void onDestroy() {}

    @Override
    public int getCount() {
        return slots.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        WidgetSlot s = slots.get(position);
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_today_row);

        // 时间：parseMinutes 能判合法则展示，否则降级
        if (WidgetSlot.parseMinutes(s.start) != null) {
            rv.setTextViewText(R.id.row_start, s.start);
            rv.setTextViewText(R.id.row_end, s.end.isEmpty() ? " " : s.end);
        } else {
            rv.setTextViewText(R.id.row_start, "--:--");
            rv.setTextViewText(R.id.row_end, " ");
        }
        rv.setTextViewText(R.id.row_name, s.name);

        String subtitle = s.sub;
        if (subtitle.isEmpty()) {
            // Any source other than "self", including an empty one, gets the second label.
            subtitle = s.source.equals("self") ? "自记课程" : "机构课程";
        }
        rv.setTextViewText(R.id.row_sub, subtitle);

        // 课程色点着色（解析失败用默认蓝）
        int color;
        try {
            // An empty color uses the default directly; a malformed one makes parseColor throw
            // IllegalArgumentException, which the catch maps to the same default.
            color = Color.parseColor(s.color.isEmpty() ? "#2E5BFF" : s.color);
        } catch (Exception e) {
            color = Color.parseColor("#2E5BFF");
        }
        rv.setInt(R.id.row_dot, "setColorFilter", color);

        // 点击行 -> 填充意图
        rv.setOnClickFillInIntent(R.id.row_root, new Intent());
        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // IDs are positions, so after a reload the same ID can point to a different slot; hence
        // hasStableIds is false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}

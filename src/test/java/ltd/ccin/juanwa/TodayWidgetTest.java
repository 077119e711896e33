/*
 * Drives the today widget end to end: schedules are stored through the widget channel, a widget is
 * added through Home, and its laid-out rows are read back. today counts the week with Sunday as 0,
 * matching the keys ScheduleRepo.slotsFor looks up. Each schedule also fills the next day, so rows
 * read from the wrong day would show up.
 */
package ltd.ccin.juanwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import repo.ScheduleRepo;
import store.ScheduleStore;

@RunWith(RobolectricTestRunner.class)
public class TodayWidgetTest {

    private MainActivity activity;
    private int today;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(MainActivity.class);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so Monday gives key 1.
        today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
    }

    /** Stores these slots for today and one slot for another day, through the widget channel. */
    private Reply storeToday(String slots) throws InterruptedException {
        // Sent as a JSON string; when today is 6 the other day is key 0, since (6 + 1) % 7 wraps
        // around.
        String schedule = "{\"" + today + "\":" + slots + ",\"" + (today + 1) % 7 + "\":[{\"start\":\"07:00\",\"name\":\"别的日子\"}]}";
        return Reply.call(activity, "widget", "updateScheduleData", schedule);
    }

    private static String row(ListView list, int position) {
        return Home.texts(list.getChildAt(position), R.id.row_start, R.id.row_end, R.id.row_name, R.id.row_sub);
    }

    private static PorterDuffColorFilter dot(ListView list, int position) {
        return (PorterDuffColorFilter) ((ImageView) list.getChildAt(position).findViewById(R.id.row_dot)).getColorFilter();
    }

    @Test
    public void showsTodaysStoredRowsAndOpensTheAppOnAClick() throws Exception {
        assertEquals("success true", storeToday("[{\"start\":\"14:00\",\"end\":\"15:00\",\"name\":\"数学\",\"sub\":\"王老师\","
                + "\"color\":\"#FF0000\",\"source\":\"org\"},{\"start\":\"08:30\",\"end\":\"09:15\",\"name\":\"语文\","
                + "\"sub\":\"一楼\",\"color\":\"#00FF00\",\"source\":\"org\"}]").toString());

        ListView list = Home.addTodayWidget(activity);
        assertEquals(2, list.getCount());
        // 08:30 was stored second yet is shown first, so the rows are ordered by start time.
        assertEquals("08:30 | 09:15 | 语文 | 一楼", row(list, 0));
        assertEquals("14:00 | 15:00 | 数学 | 王老师", row(list, 1));
        // The dot is tinted with the stored #00FF00 in SRC_ATOP mode.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP), dot(list, 0));

        // The click goes through the template set in TodayWidgetProvider, which is why
        // MainActivity is started.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void emptyArgumentKeepsTheScheduleAndClearEmptiesIt() throws Exception {
        storeToday("[{\"start\":\"08:30\",\"name\":\"语文\"}]");
        assertEquals("success true", Reply.call(activity, "widget", "updateScheduleData", "").toString());
        // A non-string argument like 42 also replies success and leaves the stored schedule in
        // place.
        assertEquals("success true", Reply.call(activity, "widget", "updateScheduleData", 42).toString());
        assertEquals(1, Home.addTodayWidget(activity).getCount());

        assertEquals("success true", Reply.call(activity, "widget", "clearScheduleData", null).toString());
        ListView list = Home.addTodayWidget(activity);
        assertEquals(0, list.getCount());
        // The empty view sits beside the list, so it is found through the list's parent.
        assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.today_empty).getVisibility());
    }

    @Test
    public void aRowKeepsItsIdWhenTheIdsAreDeclaredStable() throws Exception {
        storeToday("[{\"start\":\"08:00\",\"name\":\"语文\"},{\"start\":\"09:00\",\"name\":\"数学\"}]");
        long chinese = Home.addTodayWidget(activity).getItemIdAtPosition(0);

        storeToday("[{\"start\":\"07:00\",\"name\":\"早读\"},{\"start\":\"08:00\",\"name\":\"语文\"},"
                + "{\"start\":\"09:00\",\"name\":\"数学\"}]");
        ListView list = Home.addTodayWidget(activity);
        // The 07:00 row moves 语文 from position 0 to 1. With no end and no source, the row shows a
        // one-space end and 机构课程.
        assertEquals("08:00 |   | 语文 | 机构课程", row(list, 1));
        // A host reuses a row's view by its id when the ids are stable.
        assertTrue(!list.getAdapter().hasStableIds() || list.getItemIdAtPosition(1) == chinese);
    }

    @Test
    public void rowRules() throws Exception {
        // "9:05" and "09:05" are valid and come first, in stored order. "later" and "24:00" are
        // invalid and follow, shown as "--:--". 7 and "text" are not objects and are dropped,
        // which leaves 4 rows.
        storeToday("[{\"start\":\"later\",\"end\":\"10:00\",\"name\":\"坏时间\",\"source\":\"self\"},"
                + "{\"start\":\"9:05\",\"name\":\"自记\",\"color\":\"not-a-colour\",\"source\":\"self\"},"
                + "7,\"text\","
                + "{\"start\":\"09:05\",\"name\":\"机构\",\"source\":\"\"},"
                + "{\"start\":\"24:00\",\"name\":\"也坏\"}]");

        ListView list = Home.addTodayWidget(activity);
        assertEquals(4, list.getCount());
        // source "self" shows 自记课程, while an empty or missing source shows 机构课程.
        assertEquals("9:05 |   | 自记 | 自记课程", row(list, 0));
        assertEquals("09:05 |   | 机构 | 机构课程", row(list, 1));
        assertEquals("--:-- |   | 坏时间 | 自记课程", row(list, 2));
        assertEquals("--:-- |   | 也坏 | 机构课程", row(list, 3));
        // An unparsable colour and a missing colour both end with the same tint, 0xFF2E5BFF.
        assertEquals(new PorterDuffColorFilter(0xFF2E5BFF, PorterDuff.Mode.SRC_ATOP), dot(list, 0));
        assertEquals(new PorterDuffColorFilter(0xFF2E5BFF, PorterDuff.Mode.SRC_ATOP), dot(list, 1));

        // Truncated JSON fails to parse, so slotsFor hands back the shared EMPTY list itself.
        Reply.call(activity, "widget", "updateScheduleData", "{\"" + today + "\": [");
        assertSame(ScheduleStore.EMPTY, ScheduleRepo.slotsFor(activity, today));
    }
}

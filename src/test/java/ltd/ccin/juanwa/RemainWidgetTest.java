/*
 * Checks what the remain widget shows as the widget channel stores, keeps and clears the summary.
 */
package ltd.ccin.juanwa;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemainWidgetTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    private static String shown(View widget) {
        return Home.texts(widget, R.id.remain_total, R.id.remain_cards, R.id.remain_low, R.id.remain_unlimited);
    }

    @Test
    public void showsTheStoredSummaryAtOnceAndEmptyAfterClear() throws Exception {
        View widget = Home.addRemainWidget(activity);
        // Before anything is stored, the total is "" and each count is 0.
        assertEquals(" | 课卡 0 张 | 余量不足 0 张 | 不限次 0 张", shown(widget));

        assertEquals("success true", Reply.call(activity, "widget", "updateRemainData",
                "{\"cardCount\":3,\"lowCount\":1,\"unlimitedCount\":2,\"totalText\":\"剩余 24 课时\"}").toString());
        // The widget already on screen changes with no update from the launcher, so
        // updateRemainData redraws it.
        assertEquals("剩余 24 课时 | 课卡 3 张 | 余量不足 1 张 | 不限次 2 张", shown(widget));

        assertEquals("success true", Reply.call(activity, "widget", "updateRemainData", "").toString());
        // An empty argument still replies success but stores nothing, so a new widget shows the
        // earlier summary.
        assertEquals("剩余 24 课时 | 课卡 3 张 | 余量不足 1 张 | 不限次 2 张", shown(Home.addRemainWidget(activity)));

        Reply.call(activity, "widget", "clearScheduleData", null);
        // clearScheduleData also empties the remain summary and redraws the widget already on
        // screen.
        assertEquals(" | 课卡 0 张 | 余量不足 0 张 | 不限次 0 张", shown(widget));
    }

    @Test
    public void aMissingFieldReadsAsZeroOrEmpty() throws Exception {
        Reply.call(activity, "widget", "updateRemainData", "{\"lowCount\":4}");
        // cardCount and unlimitedCount are absent and read as 0, and totalText reads as "".
        assertEquals(" | 课卡 0 张 | 余量不足 4 张 | 不限次 0 张", shown(Home.addRemainWidget(activity)));
    }
}

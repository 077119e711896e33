/*
 * Checks that both channels are registered. Each answers its own methods and replies
 * notImplemented to the other channel's, such as getApkDir on the widget channel.
 */
package ltd.ccin.juanwa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAndBothChannelsAnswer() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("success true", Reply.call(activity, "widget", "clearScheduleData", null).toString());
        // The version is read from the manifest: versionName 1.2.3 and versionCode 45.
        assertEquals("success {versionName=1.2.3, versionCode=45}",
                Reply.call(activity, "upgrade", "getVersionInfo", null).toString());
        assertEquals("notImplemented", Reply.call(activity, "widget", "getApkDir", null).toString());
        assertEquals("notImplemented", Reply.call(activity, "upgrade", "updateRemainData", "{}").toString());
    }
}

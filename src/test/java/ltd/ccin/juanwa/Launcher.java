/*
 * Test entry point for trying the channels by hand. Each line of the calls file is split into at
 * most three words, so the JSON arguments may hold spaces. Blank lines and lines starting with "#"
 * are skipped. Both widgets are added only after every call has run, so they show the final stored
 * state.
 */
package ltd.ccin.juanwa;

import android.view.View;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity under Robolectric and plays the Flutter engine's part. It reads
 * the calls file that -Dcalls names (one call a line: "widget|upgrade METHOD [JSON arguments]"),
 * sends each through the handler that MainActivity registered and prints its reply, then adds a
 * today widget and a remain widget as a launcher would and prints what they show.
 * Run from the project folder: mvn -q test -Dtest=Launcher -Dcalls=sample-calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "sample-calls.txt")))) {
            // A line such as 'upgrade fileMd5 {"path": "/a b.apk"}' splits into channel, method
            // and the JSON kept whole.
            String[] call = line.trim().split("\\s+", 3);
            if (call[0].isEmpty() || call[0].startsWith("#")) {
                continue;
            }
            // A JSON object becomes a map, as MethodCall.argument needs. A quoted JSON text stays
            // a string, which is how the widget tests pass their data.
            Object arguments = call.length < 3 ? null : plain(new JSONTokener(call[2]).nextValue());
            System.out.println(call[0] + " " + call[1] + " -> " + Reply.call(activity, call[0], call[1], arguments));
        }
        ListView today = Home.addTodayWidget(activity);
        System.out.println("today widget: " + today.getCount() + " rows");
        // Only rows placed inside Home's fixed-size layout are children, so only those are
        // printed.
        for (int i = 0; i < today.getChildCount(); i++) {
            System.out.println("  " + Home.texts(today.getChildAt(i), R.id.row_start, R.id.row_end, R.id.row_name,
                    R.id.row_sub));
        }
        View remain = Home.addRemainWidget(activity);
        System.out.println("remain widget: " + Home.texts(remain, R.id.remain_total, R.id.remain_cards,
                R.id.remain_low, R.id.remain_unlimited));
    }

    /** A JSON object as the map that the engine's codec hands over; other values as they are. */
    private static Object plain(Object json) throws JSONException {
        if (!(json instanceof JSONObject)) {
            // JSON null becomes Java null; strings, numbers and arrays pass through, so nested
            // arrays stay JSONArray.
            return json == JSONObject.NULL ? null : json;
        }
        JSONObject object = (JSONObject) json;
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, plain(object.get(key)));
        }
        return map;
    }
}

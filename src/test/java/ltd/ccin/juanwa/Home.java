/*
 * Test helper that stands in for the launcher. addTodayWidget creates the widget, which runs
 * TodayWidgetProvider.onUpdate. It then binds TodayWidgetService for real and drives the factory
 * through its binder, with call turning each RemoteException into an unchecked one. The list is
 * laid out at a fixed size so its rows exist as child views for texts to read. addRemainWidget
 * needs no binding, since the remain widget's views are complete after onUpdate.
 */
package ltd.ccin.juanwa;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.widget.RemainWidgetProvider;
import app.widget.TodayWidgetProvider;
import app.widget.TodayWidgetService;

import java.util.StringJoiner;

import com.android.internal.widget.IRemoteViewsFactory;

import org.robolectric.Robolectric;

/**
 * Plays the launcher's home screen, on Robolectric's AppWidgetManager: it adds the app's widgets
 * and, for the today widget, fills the list through the binder of the widget's RemoteViewsService
 * as a host does.
 */
public final class Home {

    private Home() {}

    /** Adds a today widget; its list holds the rows that the service's factory gives now. */
    public static ListView addTodayWidget(Context context) throws RemoteException {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Creating the widget runs the provider's onUpdate before the view is fetched.
        int id = shadowOf(manager).createWidget(TodayWidgetProvider.class, R.layout.widget_today);
        ListView list = shadowOf(manager).getViewFor(id).findViewById(R.id.today_list);
        Intent service = new Intent(context, TodayWidgetService.class);
        IRemoteViewsFactory rows = IRemoteViewsFactory.Stub.asInterface(
                Robolectric.setupService(TodayWidgetService.class).onBind(service));
        // Loads the rows once, before any count or view is asked for, as a host does after
        // binding. Rows stored later are not seen by this list.
        rows.onDataSetChanged();
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return call(rows::getCount);
            }

            @Override
            public Object getItem(int position) {
                // The list works by position, so only counts, ids and views are asked of the
                // factory.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return call(() -> rows.getItemId(position));
            }

            @Override
            public boolean hasStableIds() {
                return call(rows::hasStableIds);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each row's RemoteViews is inflated into the list here, as a host would.
                return call(() -> rows.getViewAt(position)).apply(parent.getContext(), parent);
            }
        });
        // Without a measure and layout pass a ListView creates no child views, and getChildAt
        // would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // Lets go of the factory, as a host does when it unbinds: the service keeps factories in a
        // static map, which would hand the next test's widget this one's.
        rows.onDestroy(service);
        return list;
    }

    private interface RemoteCall<T> {
        T run() throws RemoteException;
    }

    /**
     * Adapter methods cannot throw checked exceptions, so a failing remote call becomes an
     * IllegalStateException and fails the test.
     */
    private static <T> T call(RemoteCall<T> remote) {
        try {
            return remote.run();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds a remain widget and gives the view it shows. */
    public static View addRemainWidget(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        return shadowOf(manager).getViewFor(shadowOf(manager).createWidget(RemainWidgetProvider.class,
                R.layout.widget_remain));
    }

    /** The texts that the views of these ids show, joined by " | ". */
    public static String texts(View view, int... ids) {
        StringJoiner shown = new StringJoiner(" | ");
        for (int id : ids) {
            shown.add(((TextView) view.findViewById(id)).getText());
        }
        return shown.toString();
    }
}

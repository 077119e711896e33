/*
 * Hands the launcher a TodayWidgetFactory, built on the application context, each time the list
 * binds.
 */
package app.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Serves the today widget's list rows to the launcher.
 */
public final class TodayWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TodayWidgetFactory(getApplicationContext());
    }
}

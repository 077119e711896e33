/*
 * Holds the one shared empty day list, which is immutable; tests compare against it by identity.
 */
package store;

import app.widget.WidgetSlot;

import java.util.Collections;
import java.util.List;

public final class ScheduleStore {

    private ScheduleStore() {}

    /** The rows of a day with nothing to show. */
    public static final List<WidgetSlot> EMPTY = Collections.emptyList();
}

/*
 * The readable form of a ResultItem; callers check for this type and take value.
 */
package results;

import items.ResultItem;

/**
 * An entry that was read: its value.
 */
public final class OkResult extends ResultItem {

    public final Object value;

    public OkResult(Object value) {
        this.value = value;
    }
}

/*
 * Carries a background result to the UI thread, where run hands it to the channel's Result.
 */
package channel;

import util.CleanupStats;

/**
 * Posted to the UI thread to reply a background result. Kind 1 replies the value as is (the MD5
 * string); kind 2 replies the number of APKs that the CleanupStats value counted.
 */
public final class ReplyTask implements Runnable {

    public final int kind;
    public final Result callback;
    public final Object value;

    public ReplyTask(int kind, Result callback, Object value) {
        this.kind = kind;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 2:
                // Kind 2 needs value to be a CleanupStats, and only its count is replied, e.g. 3
                // after three deletions.
                callback.success(((CleanupStats) value).count);
                break;
            default:
                callback.success(value);
                break;
        }
    }
}

/*
 * Reports a background failure to the channel Result on whichever thread runs it: kind 0 as
 * MD5_FAIL and any other kind as CLEANUP_FAIL, each with the exception message and null details.
 */
package app.upgrade;

import channel.Result;

public final class FailureNotifier implements Runnable {

    public final int kind;
    public final Result callback;
    public final Exception error;

    public FailureNotifier(Result callback, Exception error, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                callback.error("MD5_FAIL", error.getMessage(), null);
                break;
            default:
                callback.error("CLEANUP_FAIL", error.getMessage(), null);
                break;
        }
    }
}

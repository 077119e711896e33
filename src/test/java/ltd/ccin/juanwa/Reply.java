/*
 * Test-side Result that records whichever reply arrives and formats it for assertions. call picks
 * the handler by channel suffix, then polls. A ReplyTask posted to the main looper runs only when
 * Robolectric idles that looper.
 */
package ltd.ccin.juanwa;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import channel.Result;

import invocation.MethodCall;

/**
 * Plays the Flutter engine's side of one call: sends it through the handler that MainActivity
 * registered for the channel and keeps the reply, waiting for one that comes from the background.
 */
public final class Reply implements Result {

    public String kind;
    public Object value;
    public String code;
    public String message;

    public static Reply call(MainActivity activity, String channel, String method, Object arguments)
            throws InterruptedException {
        Reply reply = new Reply();
        activity.channels.get("ltd.ccin.juanwa/" + channel).handleMethodCall(new MethodCall(method, arguments), reply);
        // At most 1000 rounds of 5 ms, about five seconds. A handler that never replies leaves
        // kind null, and toString gives "no reply".
        for (int i = 0; i < 1000 && reply.kind == null; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply;
    }

    @Override
    public void success(Object result) {
        kind = "success";
        value = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        kind = "error";
        code = errorCode;
        message = errorMessage;
    }

    @Override
    public void notImplemented() {
        kind = "notImplemented";
    }

    @Override
    public String toString() {
        // The assertions compare against these forms, e.g. "success true" or "error NO_FILE: "
        // followed by the message.
        return kind == null ? "no reply"
                : kind.equals("success") ? "success " + value
                : kind.equals("error") ? "error " + code + ": " + message
                : kind;
    }
}

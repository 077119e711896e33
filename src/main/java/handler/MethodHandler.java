/*
 * The receiving end of one platform channel; each call is answered through the Result passed with
 * it.
 */
package handler;

import channel.Result;

import invocation.MethodCall;

/**
 * Answers the calls that arrive on one platform channel.
 */
public interface MethodHandler {

    void handleMethodCall(MethodCall call, Result result);
}

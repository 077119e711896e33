/*
 * The three ways a platform-channel call is answered: a value, an error with code and message, or
 * no such method.
 */
package channel;

/**
 * The reply to one platform-channel call. Exactly one of the three methods is called per call.
 */
public interface Result {

    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}

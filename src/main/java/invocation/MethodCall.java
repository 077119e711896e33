/*
 * Holds one platform-channel call as received, with a keyed lookup into map arguments.
 */
package invocation;

import java.util.Map;

/**
 * One platform-channel call: the method name and its arguments, as the Flutter engine sent them.
 */
public final class MethodCall {

    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The argument of that name, when the arguments are a map; null when there are none.
     */
    public Object argument(String key) {
        // Arguments that are neither null nor a Map fail this cast with a ClassCastException, so
        // it suits only calls whose arguments are a map.
        return arguments == null ? null : ((Map<?, ?>) arguments).get(key);
    }
}

/*
 * Stand-in for the Flutter engine's method call: a method name and its arguments, read by key when
 * they are a map.
 */
package calls;

import java.util.Map;

public class ChannelCall {
    public final String method;
    public final Object arguments;

    public ChannelCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }
}

/*
 * Stand-in for the Flutter engine's binary messenger (the engine isn't served here). It routes a
 * method call sent on a channel name to the handler bound there and hands back the reply; a name
 * with no handler answers not-implemented, as the engine does.
 */
package messaging;

import calls.CallHandler;
import calls.ChannelCall;
import results.MethodResult;

import java.util.HashMap;
import java.util.Map;

public class Messenger {
    private final Map<String, CallHandler> handlers = new HashMap<>();

    public void setHandler(String channel, CallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public void send(String channel, ChannelCall call, MethodResult result) {
        CallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}

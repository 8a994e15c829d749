/*
 * Stand-in for the Flutter engine's method call handler type.
 */
package calls;

import results.MethodResult;

public interface CallHandler {
    void onMethodCall(ChannelCall call, MethodResult result);
}

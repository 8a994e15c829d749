/*
 * Stand-in for a Flutter method channel: binds a handler to a channel name on a messenger.
 */
package channels;

import calls.CallHandler;
import messaging.Messenger;

public class ChannelBinding {
    public final Messenger messenger;
    public final String name;
    public final int codec;

    public ChannelBinding(Messenger messenger, String name, int codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void setMethodCallHandler(CallHandler handler) {
        messenger.setHandler(name, handler);
    }
}

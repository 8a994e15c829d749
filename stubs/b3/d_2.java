/*
 * Stand-in for ExoPlayer's audio sink listener (not served here): told when a released
 * AudioTrack's event dispatcher may go.
 */
package b3;

public interface d_2 {
    void a(C0.d_2 eventDispatcher);
}

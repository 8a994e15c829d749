/*
 * Stand-in for ExoPlayer's audio event dispatcher (not served here): a token handed back to the
 * listener once its AudioTrack is released.
 */
package C0;

public class d_2 {
}
